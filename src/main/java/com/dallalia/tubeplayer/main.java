/*
 * Runs the main player screen: it binds to the playback service in onStart, listens for its status
 * broadcasts, and mirrors that state into the title, time texts, waveform view, FFT visualizer,
 * transport buttons and an artwork background. Every service call goes through mService, which is
 * null until onServiceConnected and again after onStop, so handlers check it first. Local files
 * are scanned into a CheapSoundFile on a background thread and attached to the waveform through
 * mHandler; streamed items reuse MusicUtils.THESOUNDFILE instead. A 100 ms timer keeps the tab
 * buttons' colors in step with the ViewPager, and dragging on the waveform seeks the service when
 * the touch ends.
 */
package com.dallalia.tubeplayer;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.audiofx.Visualizer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dallalia.tubeplayer.Demuxer.youtube;
import com.dallalia.tubeplayer.soundfile.CheapSoundFile;
import com.dallalia.tubeplayer.views.VisualizerView;
import com.dallalia.tubeplayer.views.VisualizerViewSpectrum;
import com.dallalia.tubeplayer.views.WaveformView;
import com.tjeannin.apprate.AppRate;
import com.un4seen.bass.BASS;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.List;
import java.util.Vector;

public class main extends FragmentActivity implements
		WaveformView.WaveformListener {

	private static final float VISUALIZER_HEIGHT_DIP = 40f;
	private String TAG = "Main";
	private WaveformView mWaveformView;
	private TextView mTextTitle;
	private TextView mCaption;
	private TextView mElapsed;
	private TextView mDuration;
	/**
	 * Screen density from onCreate, passed to recomputeHeights so waveform heights scale with the
	 * display.
	 */
	private float mDensity;
	private File mFile;
	private String mDstFilename;
	private ProgressDialog mProgressDialog;
	private CheapSoundFile mSoundFile;
	private Context mContext;
	/**
	 * Set from the waveform's maxPos each time a sound file is attached.
	 */
	private int mMaxPos;

	private VisualizerView mVisualizerView;
	private VisualizerViewSpectrum mVisualizerViewSpectrum;

	/**
	 * Token from MusicUtils.bindToService in onStart; onStop hands it back to unbindFromService.
	 */
	private MusicUtils.ServiceToken mToken;
	/**
	 * Remote playback interface; null before the connection and after onStop or a disconnect,
	 * which is why almost every handler tests it before a remote call.
	 */
	private Iplayersrv mService = null;

	boolean mCancel = false;
	boolean mbAbortPlay = false;
	String mFilename = "";
	/**
	 * Starts at 0 and is passed as the offset argument of setParameters in updateDisplay.
	 */
	private int mOffset = 0;
	/**
	 * Menu ids added in code by onCreateOptionsMenu and matched in onOptionsItemSelected beside
	 * the ids from the inflated menu resource.
	 */
	static private final int IDM_SAVE = 3;
	static private final int IDM_CLEAR = 4;
	static private final int IDM_CLOSE = 5;

	/**
	 * True from waveformTouchStart until waveformTouchEnd, so showCurrentPlayPosition stops
	 * overwriting the elapsed text and marker while the user drags.
	 */
	private boolean mMovingPosition = false;

	private Visualizer mVisualizer;
	/**
	 * Audio session the current Visualizer is attached to; 0 means none. setupVisualizerFxAndUI
	 * rebuilds the Visualizer only when the service reports a different session.
	 */
	private int mVisualizerViewAudioID = 0;

	private String mArtist;
	private String mTitle;
	private String mAlbum;
	private int mYear;
	private String mGenre;
	String mExtension;
	/**
	 * Loading start time and the time of the last progress-bar update; the second throttles
	 * updates to one per 100 ms.
	 */
	private long mLoadingStartTime;
	private long mLoadingLastUpdateTime;
	/**
	 * Cleared by cancelling the progress dialog; reportProgress returns it to the loader, and the
	 * load thread checks it before attaching the result.
	 */
	private boolean mLoadingKeepGoing;
	/**
	 * Set true as the last step of onCreate; the wait loop in onServiceConnected reads it.
	 */
	private boolean mCreated = false;
	private boolean mresumer = false;
	/**
	 * Gate the previous and next click handlers; reactivebuttons sets both true.
	 */
	private boolean ivPreviouscan = true;
	private boolean ivNextcan = true;
	/**
	 * True when the inflated layout contains viewpager720PLAND. Then the playlist lives on its own
	 * pager and the main pager holds only equalizer and pitch, so every main-pager index is one
	 * lower than in the single-pager layout.
	 */
	boolean mIn720Landscape = false;
	private ImageView ivNext;
	private ImageView ivPrevious;
	/**
	 * Static page index shared by PageListener, which cannot reach the activity, and the timer
	 * below.
	 */
	static private int currentPage = 0;

	/**
	 * Polls every 100 ms. When the page differs from bkcurrentPage it highlights the tab for that
	 * page: single pager 0 playlist, 1 equalizer, 2 effects; with the 720 layout 0 is equalizer
	 * and 1 effects, while 2 leaves both white. It reposts itself until onDestroy removes it.
	 */
	private Runnable mTimerRunnable = new Runnable() {
		public void run() {
			// Reads the pager itself, so currentPage follows the visible page even without a
			// page-change callback.
			if (pager.getCurrentItem() != currentPage) {
				currentPage = pager.getCurrentItem();

			}
			// Recolors only on a change, so colors set by a click handler are not reset on every
			// tick.
			if (bkcurrentPage != currentPage) {

				if (currentPage == 0) {
					if (!mIn720Landscape) {
						buttonPLaylist.setTextColor(getResources().getColor(
								R.color.honeycombish_blue));
						buttonEqualizer.setTextColor(Color.WHITE);
						buttonEffects.setTextColor(Color.WHITE);
					} else {
						buttonEqualizer.setTextColor(getResources().getColor(
								R.color.honeycombish_blue));
						buttonEffects.setTextColor(Color.WHITE);
					}
				} else if (currentPage == 1) {
					if (!mIn720Landscape) {
						buttonPLaylist.setTextColor(Color.WHITE);
						buttonEqualizer.setTextColor(getResources().getColor(
								R.color.honeycombish_blue));
						buttonEffects.setTextColor(Color.WHITE);
					} else {
						buttonEqualizer.setTextColor(Color.WHITE);
						buttonEffects.setTextColor(getResources().getColor(
								R.color.honeycombish_blue));
					}
				} else if (currentPage == 2) {
					if (!mIn720Landscape) {
						buttonPLaylist.setTextColor(Color.WHITE);
						buttonEqualizer.setTextColor(Color.WHITE);
						buttonEffects.setTextColor(getResources().getColor(
								R.color.honeycombish_blue));
					} else {
						buttonEqualizer.setTextColor(Color.WHITE);
						buttonEffects.setTextColor(Color.WHITE);
					}
				}
				bkcurrentPage = currentPage;

			}
			mHandler.postDelayed(mTimerRunnable, 100);
		}
	};
	/**
	 * Posting mUpdateRefreshMp4 on this handler runs updateInUi4Mp4 on the UI thread.
	 */
	final Handler mHandlerRefreshMp4 = new Handler();
	final Runnable mUpdateRefreshMp4 = new Runnable() {
		public void run() {
			updateInUi4Mp4();
		}
	};
	/**
	 * Source of the thumbnail and title used by updateInUi4Mp4; it must be set before that
	 * runnable is posted.
	 */
	private youtube youtubeVideo;
	private Handler mHandler;
	/**
	 * Page the tab colors were last set for; starting at 0 matches the colors onCreate sets.
	 */
	private int bkcurrentPage = 0;
	private MyPagerAdapter mPagerAdapter, mPagerAdapter720;
	PlaylistFragment mplaylistFragment;
	nativedecoder rawDecoder;
	TextView tTextStat;
	private ViewPager pager, pager720;
	Button buttonPLaylist, buttonEqualizer, buttonEffects;

	/**
	 * Posted once from onServiceConnected so the equalizer fragment is set up on the UI thread
	 * after the service exists.
	 */
	final Handler mHandlerRunnableTulu = new Handler();
	final Runnable mHandlerRunnable = new Runnable() {
		public void run() {
			mHandlerRunnableEvent();
		}

	};
	/**
	 * On connect, publishes the service both here and in functions.mPublicService for other
	 * screens, then fills the screen from its current state; disconnect clears both references.
	 */
	private ServiceConnection osc = new ServiceConnection() {
		public void onServiceConnected(ComponentName classname, IBinder obj) {
			mService = Iplayersrv.Stub.asInterface(obj);
			functions.mPublicService = mService;
			Log.v("ServiceConnection", "On Service connected !!");
			// Sleeps in 100 ms steps while mCreated is false and mService is null, then posts the
			// equalizer setup to the main thread.
			new Thread() {
				public void run() {
					while ((mCreated == false) & (mService == null)) {
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					mHandlerRunnableTulu.post(mHandlerRunnable);
				}
			}.start();
			try {
				// Any sign of a loaded item (an audio id of 0 or more, playback, or a non-null
				// path) refreshes the screen now, so a screen opened mid-playback fills in without
				// waiting for the next broadcast.
				if (mService.getAudioId() >= 0 || mService.isPlaying()
						|| mService.getPath() != null ) {
					showCurrentPlayingInfo();
				}
			} catch (RemoteException ex) {
			}
		}
		public void onServiceDisconnected(ComponentName classname) {
			mService = null;
			functions.mPublicService = null;

		}
	};
	/**
	 * Maps each service broadcast action to a show method; every action is ignored while mService
	 * is null. onStart registers it and onStop unregisters it, so no updates arrive while the
	 * screen is stopped.
	 */
	private BroadcastReceiver mStatusListener = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (mService != null) {
				String action = intent.getAction();
				if (action.equals(playersrv.META_CHANGED)) {
					Log.v("main", "playersrv.META_CHANGED received !!");
					showCurrentPlayingInfo();
					// Metadata for a new item restores the next and previous buttons that a click
					// greyed out.
					reactivebuttons();

				}else if (action.equals(playersrv.META_CHANGED_RESTRITIVE)) {
					showCurrentPlayingInfoRestrictive();
				}else if (action.equals(playersrv.PLAYPOS_CHANGED)) {
					showCurrentPlayPosition();
				}else if (action.equals(playersrv.BUFFERRING_CHANGED)) {
					showCurrentBufferingPosition();
				} else if (action.equals(playersrv.BUFFERRING_ASSOCIATED)) {
					Log.v("main", "playersrv.BUFFERRING_ASSOCIATED received !!");
					showCurrentBufferingASSOCIATION();
						try {
							// For streamed items the association broadcast is where the buttons
							// come back.
							if (mService.isFromYoutube() == true) {
								reactivebuttons();
							}
						} catch (RemoteException e) {
							e.printStackTrace();
						}
				} else if (action.equals(playersrv.BUFFERRING_REDRAW)) {
					showCurrentBufferingRedraw();
				} else if (action.equals(playersrv.BUFFERRING_REDRAWEX)) {
					showCurrentBufferingRedrawEx();
				} else if (action.equals(playersrv.INIT_STREAMING)) {
					Log.v("main", "playersrv.INIT_STREAMING received !!");
					showCurrentStreaminginit();
				} else if (action.equals(playersrv.FATAL_ERROR)) {
					Log.v("main", "playersrv.FATAL_ERROR received !!");
					showCurrentStreamingerror();
				}else if (action.equals(playersrv.YOUTUBE_SETP1)) {
					Log.v("main", "playersrv.YOUTUBE_SETP1 received !!");
					showCurrentStreamingyoutubestep1();
				} else if (action.equals(playersrv.YOUTUBE_SETP2)) {
					Log.v("main", "playersrv.YOUTUBE_SETP2 received !!");
					showCurrentStreamingyoutubestep2();
				} else if (action.equals(playersrv.PAUSE_CHANGED)) {
					Log.v("main", "playersrv.PAUSE_CHANGED received !!");
					showPausedStatus();
				} else if (action.equals(playersrv.YOUTUBE_SETP3)) {
					Log.v("main", "playersrv.YOUTUBE_SETP3 received !!");
					showCurrentStreamingyoutubestep3();
				} else if (action.equals(playersrv.PLAYSTATE_STOP)) {
					// Stop tears down the waveform and visualizer; the next item recreates the
					// view through createWaveFormView in the scan or association path.
					Log.v("main", "playersrv.PLAYSTATE_STOP received !!");
					if (mWaveformView != null) {
						// Redraws only when clearAll returns 0 or more.
						if (mWaveformView.clearAll() >= 0) {
							mWaveformView.redrawAll();
						}
						LinearLayout mview = (LinearLayout) findViewById(R.id.waveformContainer);
						mview.removeView(mWaveformView);
						mWaveformView = null;
					}
					// Release the visualizer
					if (mVisualizer != null) {
						mVisualizerView.setErase();
						mVisualizerView.setVisibility(View.INVISIBLE);
						mVisualizer.release();
						// Resetting the id forces setupVisualizerFxAndUI to build a new Visualizer
						// even if the next item reuses the same session id.
						mVisualizerViewAudioID = 0;
						mVisualizer = null;
					}
					ivNext.setImageResource(R.drawable.btn_player_next_disabled);
					ivPrevious
							.setImageResource(R.drawable.btn_player_prev_disabled);
					showPausedStatus();
				}else if (action.equals(playersrv.PLAYSTATE_CHANGED)) {
					Log.v("main", "playersrv.PLAYSTATE_CHANGED received !!");
					// A play-state change only blanks the texts and the artwork background; the
					// next metadata broadcast fills them again.
					clearScreen();
				}
			}
		}
	};

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		case R.id.menuFilters: {
			Intent mselectAlbumActivity = new Intent(getBaseContext(),
					selectAlbumActivity.class);
			startActivity(mselectAlbumActivity);
			break;
		}
		case R.id.menuYoutube: {
			Intent youtubeActivity = new Intent(getBaseContext(),
					YoutubeResult.class);
			startActivity(youtubeActivity);
			break;
		}
		case R.id.menuPlaylist: {
			Intent playlistActivity = new Intent(getBaseContext(),
					Playlists.class);
			startActivity(playlistActivity);
			break;
		}
		case R.id.menuAbout: {
			Intent i = new Intent(this, aboutcls.class);
			startActivity(i);
			break;
		}
		case IDM_CLEAR: {

			// Asks before clearing; the clear goes through the shared functions.mPublicService and
			// any exception is only printed.
			new AlertDialog.Builder(this)
					.setTitle(getString(R.string.clearPlaylistTitle))
					.setMessage(getString(R.string.clearCurrentPlayslit))
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setPositiveButton(getString(R.string.yes),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									try {
										if (functions.mPublicService != null) {
											functions.mPublicService
													.clearPlaylist();
										}
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}).setNegativeButton(getString(R.string.no),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// User clicked Cancel button.
								}
							}).show();

			break;
		}
		case IDM_CLOSE:
			// Remote calls run off the UI thread: stop, mark functions.isStopped, let the service
			// release BASS, then finish. An exception from any step before finish skips the
			// finish.
			new Thread() {
				public void run() {
					try {
						mService.stopPlay();
						functions.isStopped = true;
						if (mService != null) {
							mService.cleanBass();
						}
						finish();
					} catch (Exception e) {
						e.printStackTrace();
					}

				}
			}.start();
			break;
		case IDM_SAVE:
			// The handler is created on the UI thread, so rSavePlaylist shows its dialog there,
			// 300 ms after the selection.
			handlerSave = new android.os.Handler();
			handlerSave.postDelayed(rSavePlaylist, 300);
		}
		return true;
	}

	Handler handlerSave;

	/**
	 * Appends BASS's last error code to the message and shows it through runOnUiThread, so any
	 * thread may call it. RunnableParam carries the formatted string into the runnable.
	 */
	void Error(String es) {
		String s = String.format("%s\n(error code: %d)", es,
				BASS.BASS_ErrorGetCode());
		runOnUiThread(new RunnableParam(s) {
			public void run() {
				new AlertDialog.Builder(main.this).setMessage((String) param)
						.setPositiveButton("OK", null).show();
			}
		});
	}

	/**
	 * Packs shorts as little-endian byte pairs, low byte first: 0x1234 gives 0x34, 0x12, and -1
	 * (0xFFFF) gives 0xFF, 0xFF. The result is always twice the input length; an empty array gives
	 * an empty array.
	 */
	byte[] ShortToByte_Twiddle_Method(short[] input) {
		int index;
		int iterations = input.length;

		byte[] buffer = new byte[input.length * 2];

		int byte_index = 0;
		for (index = 0; index != iterations; ++index) {
			buffer[byte_index] = (byte) (input[index] & 0x00FF);
			buffer[byte_index + 1] = (byte) ((input[index] & 0xFF00) >> 8);
			byte_index += 2;
		}

		return buffer;

	}

	/**
	 * Points the hardware volume keys at the music stream, then attaches the visualizer to the
	 * service's audio session and enables it. Any failure is only printed.
	 */
	private void initEq() {
		try {
			Log.v("main", "InitEQ");
			setVolumeControlStream(AudioManager.STREAM_MUSIC);
			setupVisualizerFxAndUI();
			// Make sure the visualizer is enabled only when you actually want
			// to
			// receive data, and
			// when it makes sense to receive data.
			if (mVisualizer != null) {
				mVisualizer.setEnabled(true);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.mainmenu, menu);
		menu.add(0, IDM_SAVE, 2, getString(R.string.savePlaylist));
		MenuItem m1 = menu.add(0, IDM_CLEAR, 1,
				getString(R.string.clearPlaylist));
		m1.setIcon(R.drawable.clear48);
		MenuItem m2 = menu.add(0, IDM_CLOSE, 0, getString(R.string.exit));
		m2.setIcon(R.drawable.exit);
		return super.onCreateOptionsMenu(menu);
	}

	private String getExtensionFromFilename(String filename) {
		// Returns the suffix from the last '.', including the dot; for example "song.mp3" gives
		// ".mp3". A name with no '.' gives "".
		if (filename.lastIndexOf('.') < 0) return "";
		return filename.substring(filename.lastIndexOf('.'), filename.length());
	}

	/**
	 * Wraps the shared current playlist and its total duration into a Playlist and opens the save
	 * dialog under a temporary name. A null or empty playlist does nothing.
	 */
	final Runnable rSavePlaylist = new Runnable() {
		public void run() {

			try {
				if (functions.currentPlaylist != null) {
					if (functions.currentPlaylist.size() > 0) {
						Playlist newPlaylist = new Playlist();
						newPlaylist.setSongs(functions.currentPlaylist);
						newPlaylist.setDuration(Utils
								.getPlaylistDuration(functions.currentPlaylist));
						String tmpName = Utils.getTmpPlaylistName("");
						SaveDialog saver = new SaveDialog(main.this,
								tmpName, "");
						saver.showSaverDialog(newPlaylist);
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	};

	private String getStackTrace(Exception e) {
		// The PrintWriter autoflushes on the println calls printStackTrace makes, so the stream
		// holds the whole trace before toString.
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		PrintWriter writer = new PrintWriter(stream, true);
		e.printStackTrace(writer);
		return stream.toString();
	}

	/**
	 * Show a "final" alert dialog that will exit the app.
	 * 
	 * @param message
	 */
	public void showFinalAlert(Exception e, CharSequence message) {
		// A non-null exception gives an Error title, logs the trace and sets RESULT_CANCELED; null
		// gives Success. The dialog cannot be cancelled, so its OK button, which finishes the
		// activity, is the only way out.
		CharSequence title;
		if (e != null) {
			Log.e("MegaBeat", "Error: " + message);
			Log.e("MegaBeat", getStackTrace(e));
			title = "Error";
			setResult(RESULT_CANCELED, new Intent());
		} else {
			Log.i("MegaBeat", "Success: " + message);
			title = "Success";
		}

		new AlertDialog.Builder(this).setTitle(title).setMessage(message)
				.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						finish();
					}
				}).setCancelable(false).show();
	}

	/**
	 * Callers here always pass an exception, so the final dialog is titled Error and closes the
	 * activity.
	 */
	private void handleFatalError(final CharSequence errorInternalName,
			final CharSequence errorString, final Exception exception) {
		Log.i("MegaBeat", "handleFatalError");
		showFinalAlert(exception, errorString);
	}

	/**
	 * Runs on the UI thread after the background load. It attaches mSoundFile, scales the heights,
	 * shows type, rate and bitrate, redraws and shows the view. It does nothing when the view is
	 * gone, since stop or onStop may remove it while loading runs, and swallows any exception.
	 */
	private void finishOpeningSoundFile() {
		if (mWaveformView != null) {
			try {
				mWaveformView.setSoundFile(mSoundFile);
				mWaveformView.recomputeHeights(mDensity);

				mMaxPos = mWaveformView.maxPos();

				mCaption.setText(mSoundFile.getFiletype() + ", "
						+ mSoundFile.getSampleRate() + " Hz, "
						+ mSoundFile.getAvgBitrateKbps() + " kbps, ");

				mWaveformView.redrawAll();
				updateDisplay();
				mWaveformView.setVisibility(View.VISIBLE);
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Sets the visible range to 0 through maxPos with mOffset, then requests a redraw;
	 * synchronized on the activity with updateDisplaySimple.
	 */
	private synchronized void updateDisplay() {
		mWaveformView.setParameters(0, mWaveformView.maxPos(), mOffset);
		mWaveformView.invalidate();
	}

	/**
	 * Cheaper path for position changes: only invalidates and keeps the current parameters.
	 */
	private synchronized void updateDisplaySimple() {
		mWaveformView.invalidate();
	}

	/**
	 * Loads the service's current local file for the waveform. An empty path returns at once; a
	 * RemoteException there is printed and loading goes on. A cancellable progress dialog tracks
	 * the load, CheapSoundFile.create runs on a new thread, and results, errors included, go back
	 * to the UI thread through mHandler.
	 */
	private void launchOpenSoundFileForScan() {
		if (mService != null) {
			try {
				if (mService.getPath().length() == 0) {
					return;
				}
			} catch (RemoteException e2) {
				e2.printStackTrace();
			}

			if (mWaveformView == null) {
				createWaveFormView(mContext);
			}

			try {
				mFile = new File(mService.getPath());
				mExtension = getExtensionFromFilename(mService.getPath());
			} catch (RemoteException e1) {
				e1.printStackTrace();
				return;
			}

			mLoadingStartTime = System.currentTimeMillis();
			mLoadingLastUpdateTime = System.currentTimeMillis();
			mLoadingKeepGoing = true;
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mProgressDialog.setTitle("Loading...");
			mProgressDialog.setCancelable(true);
			mProgressDialog
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							mLoadingKeepGoing = false;
						}
					});
			mProgressDialog.show();

			final CheapSoundFile.ProgressListener listener = new CheapSoundFile.ProgressListener() {
				public boolean reportProgress(double fractionComplete) {
					long now = System.currentTimeMillis();
					// Throttles to one update per 100 ms; the bar shows max times the fraction, so
					// with the default max of 100 a fraction of 0.42 shows 42.
					if (now - mLoadingLastUpdateTime > 100) {
						mProgressDialog.setProgress((int) (mProgressDialog
								.getMax() * fractionComplete));
						mLoadingLastUpdateTime = now;
					}
					// Returns whether to continue; after a cancel this is false.
					return mLoadingKeepGoing;
				}
			};

			// Load the sound file in a background thread
			new Thread() {
				public void run() {
					try {
						mSoundFile = CheapSoundFile.create(
								mFile.getAbsolutePath(), listener);
						// A null result means the format was not recognized. The message comes
						// from the last dot-separated part of the lower-cased name: "track.xyz"
						// gives "Unrecognized extension xyz", "track" gives "No extension file".
						if (mSoundFile == null) {
							mProgressDialog.dismiss();
							String name = mFile.getName().toLowerCase();
							String[] components = name.split("\\.");
							final String finalErr;
							if (components.length < 2) {
								finalErr = "No extension file";
							} else {
								finalErr = "Unrecognized extension "
										+ components[components.length - 1];
							}
							Runnable runnable = new Runnable() {
								public void run() {
									handleFatalError("UnsupportedExtension",
											finalErr, new Exception());
								}
							};
							// The error dialog must be built on the UI thread, so it is posted
							// rather than shown here.
							mHandler.post(runnable);
							return;
						}
					} catch (Exception e) {
						// On an exception the dialog is dismissed and the trace printed; no
						// message is shown.
						mProgressDialog.dismiss();
						e.printStackTrace();

						Runnable runnable = new Runnable() {
							public void run() {
								// No message.
							}
						};
						mHandler.post(runnable);
						return;
					}
					mProgressDialog.dismiss();
					// A cancelled load is dropped; the view is only filled when loading was not
					// cancelled.
					if (mLoadingKeepGoing) {
						Runnable runnable = new Runnable() {
							public void run() {
								finishOpeningSoundFile();
								reactivebuttons();
							}
						};
						mHandler.post(runnable);
					}
				}
			}.start();
		}
	}

	processPictureFile theTaskPicture;

	/**
	 * Only one artwork task runs: a running one is cancelled before a new task is started with
	 * this bitmap, and because AsyncTask skips onPostExecute for a cancelled task, an older image
	 * cannot replace a newer one.
	 */
	private void changeArtVisu(Bitmap inBmp) {

		if (theTaskPicture == null) {
			theTaskPicture = new processPictureFile();
		}
		if (theTaskPicture.getStatus() == AsyncTask.Status.RUNNING) {
			theTaskPicture.cancel(true);
		}
		theTaskPicture = null;
		theTaskPicture = new processPictureFile();
		theTaskPicture.execute(inBmp);

	}

	/**
	 * Fills artwork and title from youtubeVideo; a null thumbnail leaves the background unchanged.
	 */
	private void updateInUi4Mp4() {
		if (youtubeVideo.mBmpThumb != null) {
			changeArtVisu(youtubeVideo.mBmpThumb);
		} 
		mTextTitle.setText(youtubeVideo.mtitleSTR); 
	}

	/**
	 * Replaces any waveform view in waveformContainer with a fresh one that fills the container
	 * and sends its touch and draw callbacks to this activity.
	 */
	private void createWaveFormView(Context inContext) {
		LinearLayout mview = (LinearLayout) findViewById(R.id.waveformContainer);
		if (mWaveformView != null) {
			mview.removeView(mWaveformView);
			mWaveformView = null;
		}
		mWaveformView = new WaveformView(inContext);
		mWaveformView.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		mWaveformView.setListener(this);
		mview.addView(mWaveformView);
	}

	protected void onResume() {
		Log.v("Main", "onResume");
		super.onResume();
	}

	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		Log.v("Main", "onRestoreInstanceState");
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * True for mounted or read-only storage and for any state not listed; false for no filesystem,
	 * removed, shared, unmountable and unmounted.
	 */
	public static Boolean testerSDCard() {
		Boolean res = true;
		String auxSDCardStatus = Environment.getExternalStorageState();

		if (auxSDCardStatus.equals(Environment.MEDIA_MOUNTED)) {
			res = true;
		} else if (auxSDCardStatus.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
			res = true;
		} else if (auxSDCardStatus.equals(Environment.MEDIA_NOFS)) {
			res = false;
		} else if (auxSDCardStatus.equals(Environment.MEDIA_REMOVED)) {
			res = false;
		} else if (auxSDCardStatus.equals(Environment.MEDIA_SHARED)) {
			res = false;
		} else if (auxSDCardStatus.equals(Environment.MEDIA_UNMOUNTABLE)) {
			res = false;
		} else if (auxSDCardStatus.equals(Environment.MEDIA_UNMOUNTED)) {
			res = false;
		} else
			res = true;

		return res;
	}

	/**
	 * Returns 1 when the path exists, 0 otherwise.
	 */
	private int checkmyFile(String inFilename) {
		int res = 0;

		final File sdFile = new File(inFilename);
		boolean exists = sdFile.exists();
		if (!exists) {
			res = 0;
		} else
			res = 1;

		return res;
	}

	/**
	 * Finishes with a warning when external storage is unusable. Otherwise, when the marker
	 * config.dat is missing from the app folder, it starts the stats task and writes the marker, a
	 * single CRLF, so the report runs on first launch only. Failures are swallowed; if the marker
	 * cannot be written, the report runs again on the next launch.
	 */
	private void checkForStats() {
		if (testerSDCard() == false) {
			Toast.makeText(
					this,
					"Warning: can't read/write on your SDcard. Please check your SDcard is mounted",
					Toast.LENGTH_LONG).show();
			finish();
		} else {
			try {
				// First launch: report the install once, then write the marker file
				if (checkmyFile(Constantes.FOLDER_APP + "config.dat") == 0) {
					stats myStat = new stats();
					myStat.setURL("http://stats.example/setup.php?soft=TubePlayer");
					myStat.execute();
					FileWriter f = new FileWriter(Constantes.FOLDER_APP
							+ "config.dat");
					f.write("\r\n");
					f.close();
				}
			} catch (Exception ex) {

			}
		}

	}

	/**
	 * Order matters: folders are created before checkForStats writes its marker there, the
	 * waveform view is created once the layout is set, the tab timer needs mHandler, and the pager
	 * setup must know mIn720Landscape. mCreated is set only after all of this.
	 */
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		Log.v("Main", "===== OnCreate =====");
		setContentView(R.layout.mainback);
		createFolders();
		checkForStats();

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		mDensity = metrics.density;

		mTextTitle = (TextView) findViewById(R.id.txtTitle);
		mVisualizerView = (VisualizerView) findViewById(R.id.eqView);
		mVisualizerView.setErase();

		mCaption = (TextView) findViewById(R.id.txtDetails);
		mDuration = (TextView) findViewById(R.id.txtDuration);
		mElapsed = (TextView) findViewById(R.id.txtElapsed);
		mDuration.setShadowLayer(2.0f, 1.0f, 1.0f, getResources().getColor(
				R.drawable.timecode_shadow));
		mElapsed.setShadowLayer(2.0f, 1.0f, 1.0f, getResources().getColor(
				R.drawable.timecode_shadow));
		mContext = this.getBaseContext();
		createWaveFormView(mContext);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			getActionBar();
		}

		// Created on the UI thread, so the tab timer and every runnable posted to it run there;
		// the first tick is 100 ms away.
		mHandler = new Handler();
		mHandler.postDelayed(mTimerRunnable, 100);

		ImageView ivStop = (ImageView) findViewById(R.id.ivStop);
		ivStop.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Stop is a remote call, so it runs on a worker thread; functions.isStopped
				// records the user's stop for other screens.
				new Thread() {
					public void run() {
						try {
							Log.v("MAIN", "Stop clicked");
							mService.stopPlay();
							functions.isStopped = true;
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}.start();
			}
		});

		ImageView ivPlay = (ImageView) findViewById(R.id.ivPlay);
		ivPlay.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Playing toggles pause; otherwise the service starts the playlist. An exception,
				// for example with mService still null, is only printed.
				try {
					Log.v("MAIN", "Pause clicked");
					if (mService.isPlaying() == true) {
						mService.togglePause();
					} else {
						mService.launchPlaylist();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		ivPrevious = (ImageView) findViewById(R.id.ivPrevious);
		ivPrevious.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					Log.v("MAIN", "Previous clicked");
					// Acts only while playing: the icon greys at once and playPrevious runs off
					// the UI thread. The normal icon comes back through reactivebuttons when the
					// next metadata broadcast arrives.
					if (ivPreviouscan == true) {

						if (mService.isPlaying()) {
							ivPrevious
									.setImageResource(R.drawable.btn_player_prev_disabled);
							new Thread() {
								public void run() {
									try {
										mService.playPrevious();
									} catch (RemoteException e) {
										e.printStackTrace();
									}
								}
							}.start();
						}

					}

				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		});
		ivNext = (ImageView) findViewById(R.id.ivNext);
		ivNext.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					// Same pattern as previous: grey the icon, call playNext on a worker thread,
					// restore on the next metadata broadcast.
					if (ivNextcan == true) {
						Log.v("MAIN", "Next clicked");
						if (mService.isPlaying()) {
							ivNext.setImageResource(R.drawable.btn_player_next_disabled);
							new Thread() {
								public void run() {
									try {
										mService.playNext();
									} catch (RemoteException e) {
										e.printStackTrace();
									}
								}
							}.start();
						}
					}

				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		});

		// Both start disabled; reactivebuttons enables them once an item is loaded.
		ivNext.setImageResource(R.drawable.btn_player_next_disabled);
		ivPrevious.setImageResource(R.drawable.btn_player_prev_disabled);

		buttonPLaylist = (Button) findViewById(R.id.buttonPLaylist);
		buttonPLaylist.setShadowLayer(2.0f, 1.0f, 1.0f, getResources()
				.getColor(R.drawable.timecode_shadow));
		buttonPLaylist.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					// With one pager this jumps to the playlist page. With the 720 layout the
					// playlist has its own pager, so there is no page change and the button is set
					// white.
					if (mIn720Landscape == false) {
						pager.setCurrentItem(0, true);
						buttonPLaylist.setTextColor(getResources().getColor(
								R.color.honeycombish_blue));

					} else {
						buttonPLaylist.setTextColor(Color.WHITE);
					}
					if (mIn720Landscape == false) {
						buttonEqualizer.setTextColor(Color.WHITE);
						buttonEffects.setTextColor(Color.WHITE);
					}

				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});

		buttonEqualizer = (Button) findViewById(R.id.buttonEqualizer);
		buttonEqualizer.setShadowLayer(2.0f, 1.0f, 1.0f, getResources()
				.getColor(R.drawable.timecode_shadow));
		buttonEqualizer.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {

					// The equalizer is page 1 with one pager and page 0 in the 720 layout, where
					// the main pager does not hold the playlist.
					if (mIn720Landscape == false) {
						pager.setCurrentItem(1, true);
						buttonPLaylist.setTextColor(Color.WHITE);
						buttonEqualizer.setTextColor(getResources().getColor(
								R.color.honeycombish_blue));

					} else {
						pager.setCurrentItem(0, true);
						buttonEqualizer.setTextColor(getResources().getColor(
								R.color.honeycombish_blue));
						buttonEffects.setTextColor(Color.WHITE);
						buttonPLaylist.setTextColor(Color.WHITE);
					}
					if (mIn720Landscape == false) {
						buttonEffects.setTextColor(Color.WHITE);
					}

				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});
		buttonEffects = (Button) findViewById(R.id.buttonEffects);
		buttonEffects.setShadowLayer(2.0f, 1.0f, 1.0f, getResources()
				.getColor(R.drawable.timecode_shadow));
		buttonEffects.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {

					// Highlights effects and moves the pager; the requested index is 3 with one
					// pager and 2 in the 720 layout.
					if (mIn720Landscape == false) {
						pager.setCurrentItem(3, true);
						buttonPLaylist.setTextColor(Color.WHITE);
						buttonEqualizer.setTextColor(Color.WHITE);
						buttonEffects.setTextColor(getResources().getColor(
								R.color.honeycombish_blue));
					} else {
						pager.setCurrentItem(2, true);
						buttonPLaylist.setTextColor(Color.WHITE);
						buttonEqualizer.setTextColor(Color.WHITE);
						buttonEffects.setTextColor(getResources().getColor(
								R.color.honeycombish_blue));

					}

				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});

		List<Fragment> fragments = new Vector<Fragment>();
		List<Fragment> fragments720 = new Vector<Fragment>();

		mIn720Landscape = false;

		// The layout variant is chosen by resources; finding the 720 pager id is how the code
		// tells which was inflated.
		ViewPager test720PLand = (ViewPager) findViewById(R.id.viewpager720PLAND);
		if (test720PLand != null) {
			mIn720Landscape = true;
		}

		// One pager: playlist 0, equalizer 1, pitch 2. In the 720 layout the playlist gets its own
		// adapter and pager, and the main pager holds equalizer 0 and pitch 1. Both adapters share
		// the support FragmentManager.
		if (mIn720Landscape == false) {
			fragments.add(Fragment.instantiate(this,
					PlaylistFragment.class.getName()));

			fragments.add(Fragment.instantiate(this,
					EqualizerFragment.class.getName()));

			fragments.add(Fragment.instantiate(this,
					PitchFragment.class.getName()));

			mPagerAdapter = new MyPagerAdapter(
					super.getSupportFragmentManager(), fragments);
			pager = (ViewPager) super.findViewById(R.id.viewpager);
			pager.setAdapter(mPagerAdapter);

			PitchFragment item = (PitchFragment) mPagerAdapter.getItem(2);
			mplaylistFragment = (PlaylistFragment) mPagerAdapter.getItem(0);
		} else {
			
			fragments720.add(Fragment.instantiate(this,
					PlaylistFragment.class.getName()));

			fragments.add(Fragment.instantiate(this,
					EqualizerFragment.class.getName()));

			fragments.add(Fragment.instantiate(this,
					PitchFragment.class.getName()));

			mPagerAdapter = new MyPagerAdapter(
					super.getSupportFragmentManager(), fragments);

			mPagerAdapter720 = new MyPagerAdapter(
					super.getSupportFragmentManager(), fragments720);

			pager = (ViewPager) super.findViewById(R.id.viewpager);
			pager.setAdapter(mPagerAdapter);
			ViewPager playlistPager = (ViewPager) super
					.findViewById(R.id.viewpager720PLAND);
			playlistPager.setAdapter(mPagerAdapter720);

			PitchFragment item = (PitchFragment) mPagerAdapter.getItem(1);
			mplaylistFragment = (PlaylistFragment) mPagerAdapter720.getItem(0);
		}

		PageListener pageListener = new PageListener();
		// Only the main pager reports page changes; the 720 playlist pager has one page.
		pager.setOnPageChangeListener(pageListener);

		// Initial colors match page 0; in the 720 layout the playlist and equalizer are both on
		// screen, so both start highlighted.
		if (mIn720Landscape == false) {
			buttonPLaylist.setTextColor(getResources().getColor(
					R.color.honeycombish_blue));
			buttonEqualizer.setTextColor(Color.WHITE);
			buttonEffects.setTextColor(Color.WHITE);

		} else {
			buttonPLaylist.setTextColor(getResources().getColor(
					R.color.honeycombish_blue));
			buttonEqualizer.setTextColor(getResources().getColor(
					R.color.honeycombish_blue));
			buttonEffects.setTextColor(Color.WHITE);
		}

		mCreated = true;

		// The rating prompt needs at least 3 days and 4 launches and is suppressed after a crash.
		AppRate app = new AppRate(this);
		app.setMinDaysUntilPrompt(3).setMinLaunchesUntilPrompt(4)
				.setShowIfAppHasCrashed(false).init();

	}

	public View onCreateView(String name, Context context, AttributeSet attrs) {
		return (super.onCreateView(name, context, attrs));
	}

	/**
	 * Static, so it holds no reference to the activity; it only writes the shared currentPage,
	 * which the timer reads.
	 */
	private static class PageListener extends
			ViewPager.SimpleOnPageChangeListener {
		@Override
		public void onPageSelected(int position) {
			currentPage = position;
		}
	}

	/**
	 * Sets up the equalizer fragment, found at adapter index 1 with one pager and index 0 in the
	 * 720 layout.
	 */
	private void mHandlerRunnableEvent() {
		Log.v("mHandlerRunnableEvent", "mHandlerRunnableEvent");

		if (mIn720Landscape == false) {

			EqualizerFragment eqFragment = (EqualizerFragment) mPagerAdapter
					.getItem(1);
			eqFragment.setupEqualizerFxAndUI();
		} else {
			EqualizerFragment eqFragment = (EqualizerFragment) mPagerAdapter
					.getItem(0);
			eqFragment.setupEqualizerFxAndUI();
		}

	}

	/**
	 * Registers for every service action the receiver handles, then binds. A failed bind returns a
	 * null token and the screen finishes; otherwise onServiceConnected fills it in.
	 */
	protected void onStart() {
		Log.v("onStart", "OnStart");
		super.onStart();
		IntentFilter f = new IntentFilter();
		f.addAction(playersrv.PLAYSTATE_STOP);
		f.addAction(playersrv.PLAYSTATE_CHANGED);
		f.addAction(playersrv.META_CHANGED);
		f.addAction(playersrv.META_CHANGED_RESTRITIVE);
		f.addAction(playersrv.PLAYPOS_CHANGED);
		f.addAction(playersrv.BUFFERRING_CHANGED);
		f.addAction(playersrv.BUFFERRING_ASSOCIATED);
		f.addAction(playersrv.BUFFERRING_REDRAW);
		f.addAction(playersrv.BUFFERRING_REDRAWEX);
		f.addAction(playersrv.INIT_STREAMING);
		f.addAction(playersrv.FATAL_ERROR);
		f.addAction(playersrv.YOUTUBE_SETP1);
		f.addAction(playersrv.YOUTUBE_SETP2);
		f.addAction(playersrv.YOUTUBE_SETP3);
		f.addAction(playersrv.PAUSE_CHANGED);
		registerReceiver(mStatusListener, new IntentFilter(f));
		mToken = MusicUtils.bindToService(this, osc);
		if (mToken == null) {
			finish();
		}
	}

	@Override
	protected void onStop() {
		Log.v("onStop", "onStop");
		unregisterReceiver(mStatusListener);
		MusicUtils.unbindFromService(mToken);
		mService = null;
		functions.mPublicService = null;

		if (mWaveformView != null) {
			mWaveformView.clearAll();
		}
		clearScreen();
		LinearLayout mview = (LinearLayout) findViewById(R.id.waveformContainer);
		if (mWaveformView != null) {
			mview.removeView(mWaveformView);
			mWaveformView = null;
		}
		if (mVisualizer != null) {
			mVisualizer.release();
			mVisualizerView.setErase();
			mVisualizerViewAudioID = 0;
			mVisualizer = null;
		}

		super.onStop();
	}

	/**
	 * Target computed during a waveform drag and sent to the service when the touch ends.
	 */
	private long mPosToSeek = 0;

	/**
	 * Skipped while a drag is in progress or the waveform has no association. The elapsed text
	 * always updates, but the marker is redrawn only when the whole-number position differs from
	 * getPlayBack(), so 12.3 followed by 12.8 causes no redraw.
	 */
	private void showCurrentPlayPosition() {
		try {
			if (mWaveformView.mbAssociated) {
				try {
					if ((mService != null) && (mMovingPosition == false)) {
						try {

							mElapsed.setText(functions
									.formatHMSM(mService.getPosition() * 1000.0));
							int valcomp = (int) mService.getPosition();
							if (valcomp != mWaveformView.getPlayBack()) {
								mWaveformView.setPlayback(mService.getPosition());
								updateDisplaySimple();
							}

						} catch (RemoteException e) {
							e.printStackTrace();
						}
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	private void showCurrentBufferingPosition() {
		try {
			if ((mWaveformView != null) && mWaveformView.mbAssociated) {
				try {
					if ((mService != null) && (mWaveformView != null)) {
						// The service's buffering percent is cut to an int before the waveform
						// draws it.
						mWaveformView
								.setStreamingPosition((int) mService.getBufferingPercent());
					}

				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	/**
	 * Streamed items only. It makes sure a waveform view exists, asks the service to reassociate
	 * it, then attaches the shared MusicUtils.THESOUNDFILE when it exists, showing type, rate and
	 * bitrate and resetting the visible range. Without a shared file the view stays empty.
	 */
	private void showCurrentBufferingASSOCIATION() {
		Log.v(TAG, "showCurrentBufferingASSOCIATION");
		boolean isStreaming = false;
		try {
			if (mService != null) {
				isStreaming = mService.isFromYoutube();

				if (isStreaming == true) {
					if (mWaveformView == null) {
						Log.v("Main", "create wevform view");
						createWaveFormView(mContext);
					}
					if (mWaveformView != null) {
						mService.reassociateview();
						if (MusicUtils.THESOUNDFILE != null) {
							Log.v("main", "MusicUtils.THESOUNDFILE est pas null");
							mWaveformView
									.setSoundFile(MusicUtils.THESOUNDFILE);
							mWaveformView.recomputeHeights(mDensity);
							mMaxPos = mWaveformView.maxPos();

							mCaption.setText(MusicUtils.THESOUNDFILE
									.getFiletype()
									+ ", "
									+ MusicUtils.THESOUNDFILE.getSampleRate()
									+ " Hz, "
									+ MusicUtils.THESOUNDFILE
											.getAvgBitrateKbps() + " kbps, ");

							updateDisplay();
						} else {
							Log.v("main","MusicUtils.THESOUNDFILE est null");

						}

					}
				}
			}
		} catch (RemoteException e1) {
			e1.printStackTrace();
		}

	}

	/**
	 * The redraw runs on a new thread whenever the view is associated; exceptions there are
	 * printed.
	 */
	private void showCurrentBufferingRedraw() {
		if (mService != null) {
			if (mWaveformView != null) {
				try {
					if (mWaveformView.mbAssociated == true) {
						new Thread() {
							public void run() {
								try {
									mWaveformView.redrawAll();
								} catch (Exception e) {
									e.printStackTrace();
								}

							}
						}.start();
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	}

	/**
	 * Resets the playback marker to the start and invalidates.
	 */
	private void showCurrentBufferingRedrawEx() {
		try {
			if (mWaveformView.mbAssociated == true) {
				if ((mService != null) && (mWaveformView != null)) {
					mWaveformView.setPlayback(0.0);
					updateDisplaySimple();
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	/**
	 * Blanks title, caption and both times, and removes the artwork background from the pager
	 * onPostExecute painted, which is the 720 pager in that layout.
	 */
	private void clearScreen() {
		try {
			Log.v("TAG", "clearScreen");
			mTextTitle.setText("");
			mDuration.setText("00:00.000");
			mCaption.setText("");
			mElapsed.setText("00:00.000");
				if (mIn720Landscape == false) {
					ViewPager thelayout = (ViewPager) findViewById(R.id.viewpager);
					thelayout.setBackgroundColor(0);
				} else {
					ViewPager thelayout = (ViewPager) findViewById(R.id.viewpager720PLAND);
					thelayout.setBackgroundColor(0);
				}		

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * The three streaming steps below show status text only while the service reports a path; a
	 * null path leaves the title unchanged.
	 */
	private void showCurrentStreaminginit() {

		if (mService != null) {
			try {
				if (mService.getPath() == null) {
					return;
				}
			} catch (RemoteException e2) {
				e2.printStackTrace();
			}

			mTextTitle.setText("Connecting youtube...");

		}
	}
	
	private void showCurrentStreamingerror() {

		if (mService != null) {		

			mTextTitle.setText("Error!");

		}
	}
	private void showCurrentStreamingyoutubestep1() {

		if (mService != null) {
			try {
				if (mService.getPath() == null) {
					return;
				}
			} catch (RemoteException e2) {
				e2.printStackTrace();
			}

			mTextTitle.setText("Retrieving info...");

		}
	}

	private void showCurrentStreamingyoutubestep2() {

		if (mService != null) {
			try {
				if (mService.getPath() == null) {
					return;
				}
			} catch (RemoteException e2) {
				e2.printStackTrace();
			}

			mTextTitle.setText("Receiving packets...");

		}
	}

	/**
	 * Paused shows the play icon; playing shows pause; neither shows play and greys next and
	 * previous.
	 */
	private void showPausedStatus() {
		try {
			if (mService != null) {
				if (mService.getPauseStatus() == true) {
					((ImageView) findViewById(R.id.ivPlay))
							.setImageResource(R.drawable.btn_player_play_normal);

				} else {
					if (mService.isPlaying()) {
						((ImageView) findViewById(R.id.ivPlay))
								.setImageResource(R.drawable.btn_player_pause_normal);
					} else {
						((ImageView) findViewById(R.id.ivPlay))
								.setImageResource(R.drawable.btn_player_play_normal);
						ivNext.setImageResource(R.drawable.btn_player_next_disabled);
						ivPrevious
								.setImageResource(R.drawable.btn_player_prev_disabled);
					}

				}

			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	/**
	 * Queries the path only; it changes nothing on screen.
	 */
	private void showCurrentStreamingyoutubestep3() {

		if (mService != null) {
			try {
				mService.getPath();
			} catch (RemoteException e2) {
				e2.printStackTrace();
			}

		}
	}

	/**
	 * Lighter form of showCurrentPlayingInfo: it updates title, duration and artwork but does not
	 * rescan the waveform, touch the visualizer or change the play icon.
	 */
	private void showCurrentPlayingInfoRestrictive() {
		if (mService != null) {
			try {
				if (mService.getPath() == null) {
					return;
				}
			} catch (RemoteException e2) {
				e2.printStackTrace();
			}
			try {

				if (mService.getPath().length() > 0) {

					String temp;
					if (mService.isFromYoutube() == false) {
						SongMetadataReader metadataReader = new SongMetadataReader(
								this, mService.getPath());

							mTitle = metadataReader.mTitle;
							mArtist = metadataReader.mArtist;
							mAlbum = metadataReader.mAlbum;
							mYear = metadataReader.mYear;
							mGenre = metadataReader.mGenre;


							// Title then artist: "Song" with artist "Band" shows "Song - Band"; a
							// null or empty artist leaves the title alone.
							temp = mTitle;

							if ((mArtist != null) && (mArtist.length() > 0)) {
								temp += " - " + mArtist;
							}
					} else {
						temp = mService.getYoutubeTitle();
					}
						mTextTitle.setText(temp);
					

				} else {
					mTextTitle.setText(getString(R.string.selectAudioFile));
				}

				mDuration.setText(functions.formatHMSM(mService.getDuration() * 1000.0));
				
				if (mService.getFileBitmap() != null) {
					changeArtVisu(mService.getFileBitmap());
				}
				

			} catch (NumberFormatException ef) {
				ef.printStackTrace();
			} catch (Exception ex) {
				ex.printStackTrace();
			}

		}
	}

	/**
	 * Full refresh for a new item. It sets the title from file tags for local items or from the
	 * service for streams, shows the duration and artwork, then loads the waveform: a local scan,
	 * or association with the stream's shared file. It finishes by reattaching the visualizer and
	 * syncing the play icon.
	 */
	private void showCurrentPlayingInfo() {
		if (mService != null) {
			try {
				if (mService.getPath() == null) {
					return;
				}
			} catch (RemoteException e2) {
				e2.printStackTrace();
			}
			try {

				if (mService.getPath().length() > 0) {

					String temp;
					if (mService.isFromYoutube() == false) {
						SongMetadataReader metadataReader = new SongMetadataReader(
								this, mService.getPath());
						mTitle = metadataReader.mTitle;
						mArtist = metadataReader.mArtist;
						mAlbum = metadataReader.mAlbum;
						mYear = metadataReader.mYear;
						mGenre = metadataReader.mGenre;

						temp = mTitle;

						if ((mArtist != null) && (mArtist.length() > 0)) {
							temp += " - " + mArtist;
						}
					} else {
						temp = mService.getYoutubeTitle();
					}
					mTextTitle.setText(temp);

				} else {
					mTextTitle.setText(getString(R.string.selectAudioFile));
				}

				mDuration.setText(functions.formatHMSM(mService.getDuration() * 1000.0));
				if (mService.getFileBitmap() != null) {
					changeArtVisu(mService.getFileBitmap());
				}

				if (mService.isFromYoutube() == false) {
					launchOpenSoundFileForScan();
				} else {
					showCurrentBufferingASSOCIATION();
				}
				initEq();

				showPausedStatus();

			} catch (NumberFormatException ef) {
				ef.printStackTrace();
			} catch (Exception ex) {
				ex.printStackTrace();
			}

		}
	}

	/**
	 * Puts next and previous back to their normal icons and sets both click gates to true.
	 */
	private void reactivebuttons() {
		ivNext.setImageResource(R.drawable.btn_player_next_normal);
		ivNextcan = true;
		ivPrevious.setImageResource(R.drawable.btn_player_prev_normal);
		ivPreviouscan = true;

	}

	/**
	 * Makes the visualizer view visible and, only when the service's audio session changed,
	 * releases the old Visualizer and attaches a new one. It uses the largest capture size and
	 * half the maximum capture rate, and requests both waveform and FFT data; only the FFT reaches
	 * the view. Unsupported or failing setups are printed.
	 */
	private void setupVisualizerFxAndUI() {

		if (mService != null) {

			Display display = getWindowManager().getDefaultDisplay();
			display.getWidth();

			try {
				mVisualizerView.setVisibility(View.VISIBLE);
				if (mVisualizerViewAudioID != mService.getAudioSessionId()) {

					mVisualizerViewAudioID = mService.getAudioSessionId();

					if (mVisualizer != null) {
						mVisualizer.release();
					}
					mVisualizer = null;
					mVisualizer = new Visualizer(mService.getAudioSessionId());

					mVisualizer.setCaptureSize(Visualizer
							.getCaptureSizeRange()[1]);

					mVisualizer
							.setDataCaptureListener(
									new Visualizer.OnDataCaptureListener() {
										public void onWaveFormDataCapture(
												Visualizer visualizer,
												byte[] bytes, int samplingRate) {

										}

										public void onFftDataCapture(
												Visualizer visualizer,
												byte[] bytes, int samplingRate) {
											mVisualizerView
													.updateVisualizerWithFft(bytes);

										}
									}, Visualizer.getMaxCaptureRate() / 2,
									true, true);

				}
			} catch (UnsupportedOperationException e) {
				e.printStackTrace();

			} catch (RemoteException e) {
				e.printStackTrace();
			} catch (RuntimeException e) {
				e.printStackTrace();
			}

		}
	}

	public void onPause() {
		super.onPause();
	}

	/**
	 * Releases the visualizer's native resources before finishing.
	 */
	public void finish() {

		if (mVisualizer != null) {
			mVisualizer.release();
		}
		super.finish();
	}

	protected void onDestroy() {
		// The tab poll started in onCreate ends with the activity.
		mHandler.removeCallbacks(mTimerRunnable);
		super.onDestroy();
	}

	protected void finalize() throws Throwable {
		super.finalize();
	}

	/**
	 * pos is used as a fraction of the track. With pos 0.25, a position byte value of 4,000,000
	 * gives a target of 1,000,000, and a 200 s duration shows 50 s elapsed. Setting
	 * mMovingPosition stops position broadcasts from moving the marker during the drag.
	 */
	@Override
	public void waveformTouchStart(float pos) {
		try {
		if (mService != null) {
				mMovingPosition = true;
				mPosToSeek = (long) (mService.getPositionByte() * pos);

				mElapsed.setText(functions
						.formatHMSM(mService.getDuration() * pos * 1000.0));
		}
		} catch (RemoteException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Same scaling as touch start; it also moves the playback marker to the dragged point.
	 */
	@Override
	public void waveformTouchMove(float x) {
		try {
			if (mService != null) {
				mPosToSeek = (long) (mService.getPositionByte() * x);
				mElapsed.setText(functions
						.formatHMSM(mService.getDuration() * x * 1000.0));
				mWaveformView.setPlayback(mService.getDuration() * x);
				updateDisplaySimple();
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Carries one object into an anonymous subclass's run; the base run does nothing.
	 */
	class RunnableParam implements Runnable {
		RunnableParam(Object p) {
			param = p;
		}

		Object param;

		public void run() {
		}
	}

	/**
	 * Sends the byte target computed during the drag, then lets position broadcasts move the
	 * marker again.
	 */
	@Override
	public void waveformTouchEnd() {
		if (mService != null) {
				try {
					mService.seek(mPosToSeek);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				mMovingPosition = false;
		}

	}
	/**
	 * Required by WaveformListener; nothing happens after a waveform draw.
	 */
	@Override
	public void waveformDraw() {
	}

	/**
	 * Each mkdir makes a single level, in the listed order; a folder whose parent is missing is
	 * not created, and failures are not reported.
	 */
	private void createFolders() {
		File thmpfolderApp = new File(Constantes.FOLDER_APP);
		if (thmpfolderApp.exists() == false) {
			thmpfolderApp.mkdir();
		}

		File thmpfolder = new File(Constantes.FOLDER_PLAYLIST_SD);
		if (thmpfolder.exists() == false) {
			thmpfolder.mkdir();
		}

		thmpfolder = new File(Constantes.FOLDER_CACHE);
		if (thmpfolder.exists() == false) {
			thmpfolder.mkdir();
		}

		thmpfolder = new File(Constantes.FOLDER_CACHE_PIC);
		if (thmpfolder.exists() == false) {
			thmpfolder.mkdir();
		}

		thmpfolder = new File(Constantes.FOLDER_CACHE_XML);
		if (thmpfolder.exists() == false) {
			thmpfolder.mkdir();
		}
	}

	/**
	 * Same steps as rSavePlaylist, run directly on the calling thread.
	 */
	private void saveCurrentPlaylist() {
		if (functions.currentPlaylist != null) {
			if (functions.currentPlaylist.size() > 0) {
				Playlist newPlaylist = new Playlist();
				newPlaylist.setSongs(functions.currentPlaylist);
				newPlaylist.setDuration(Utils
						.getPlaylistDuration(functions.currentPlaylist));
				String tmpName = Utils.getTmpPlaylistName("");
				SaveDialog saver = new SaveDialog(main.this, tmpName,
						"");
				saver.showSaverDialog(newPlaylist);

			}
		}		
	}

	/**
	 * Builds the artwork background at the size of the main pager: the bitmap is scaled to fit,
	 * vignetted, desaturated and drawn translucent onto a transparent canvas. The result is kept
	 * in functions.mBitmapAlbum, and onPostExecute sets it as the background of the pager in use.
	 * Any failure leaves the previous background.
	 */
	private class processPictureFile extends AsyncTask<Bitmap, Void, String> {
		protected String doInBackground(Bitmap... params) {
			String result = "";

			try {
				{
					ViewPager thelayout = (ViewPager) findViewById(R.id.viewpager);
					Bitmap xBitmap = Bitmap.createBitmap(thelayout.getWidth(),
							thelayout.getHeight(), Bitmap.Config.ARGB_8888);

					Bitmap YoutubeBitmap = params[0].copy(
							Bitmap.Config.ARGB_8888, true);
					Canvas YoutubeCanvas = new Canvas(xBitmap);
					Paint mPainTranslucidTmp = new Paint(Paint.FILTER_BITMAP_FLAG);
					// Alpha 0 fills the canvas fully transparent, so only the drawn artwork shows.
					YoutubeCanvas.drawARGB(0, 255, 255, 255);

					Bitmap ScaledBitmap = Bitmap.createScaledBitmap(YoutubeBitmap,
							thelayout.getWidth(), thelayout.getHeight(), true);

					// Desaturated, translucent, vignetted background
					Paint paintsat = new Paint(Paint.FILTER_BITMAP_FLAG);
					// Alpha 90 of 255 is about 35 percent opacity; saturation 0.4 keeps 40 percent
					// of the color, with 1 the original and 0 gray.
					paintsat.setAlpha(90);
					ColorMatrix cm = new ColorMatrix();
					cm.setSaturation(0.4f);
					paintsat.setColorFilter(new ColorMatrixColorFilter(cm));

					Matrix matrix = new Matrix();

					matrix.postTranslate(0, 0);
					ScaledBitmap = bitmapEffect.vignette(ScaledBitmap, 1.8);

					YoutubeCanvas.drawBitmap(ScaledBitmap, matrix, paintsat);

					// A copy is kept because xBitmap and the scaled bitmap are recycled right
					// after.
					functions.mBitmapAlbum = xBitmap.copy(
							Bitmap.Config.ARGB_8888, true);
					xBitmap.recycle();
					ScaledBitmap.recycle();

				}
			} catch (Exception ef) {
				ef.printStackTrace();
			}

			return result;
		}

		@Override
		protected void onPostExecute(String inString) {
			try {

				// Wraps the shared bitmap so the pager paints it as its background.
				BitmapDrawable test = new BitmapDrawable(functions.mBitmapAlbum);

				if (mIn720Landscape == true) {
					ViewPager thelayout = (ViewPager) findViewById(R.id.viewpager720PLAND);
					thelayout.setBackgroundDrawable(test);
				} else {
					ViewPager thelayout = (ViewPager) findViewById(R.id.viewpager);
					thelayout.setBackgroundDrawable(test);
				}

			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

}
