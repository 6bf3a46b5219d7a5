/*
 * Searches YouTube through a Searcher, lists the results as rows built in code inside an
 * observable scroll view, and acts on a tapped row through dialogs. A search resets all result
 * state, launches the Searcher and starts a handler that polls it every 100 ms. Once the search is
 * finished and not cancelled, the handler takes the Searcher's list and builds rows from
 * nbVideosLoaded onward. lstVideosFound, lstIdLine and nbVideosLoaded are kept in step so a row's
 * view id maps back to its video. Play and queue actions go through the player service bound in
 * onStart and released in onStop, and playlists are read from and written to XML files.
 */
package com.dallalia.tubeplayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.AbstractWheelAdapter;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

public class YoutubeResult extends Activity implements ScrollViewListener {

	/**
	 * Results currently shown, where index i is the video of the i-th row; it is replaced by
	 * retriveListe once a search finishes.
	 */
	private ArrayList<VideoUint> lstVideosFound = null;

	/**
	 * Screen density set in onCreate and multiplied into pixel margins in buildTaList; it stays 1
	 * until then.
	 */
	private float mDensity = 1;
	ImageView imgVideo;
	TextView txtTitle;
	TextView txtDuration;

	private VideoUint selectedVideo;
	private EditText txtSearch;
	private LinearLayout videosRoot;
	private ObservableScrollView myScroll;
	/**
	 * Results page last requested: reset to 1 by each search and raised by scrolling to the
	 * bottom, up to 10.
	 */
	private int mPage = 1;
	private Searcher mySearch;
	/**
	 * Number of rows built; buildTaList resumes from this index, so it must be zeroed whenever the
	 * rows and both lists are cleared.
	 */
	private int nbVideosLoaded = 0;
	/**
	 * Player service interface, non-null only between onServiceConnected and onStop or a
	 * disconnect; actions only log while it is null.
	 */
	private Iplayersrv mService = null;
	private MusicUtils.ServiceToken mToken;
	final Handler mHandler = new Handler();
	/**
	 * Playlist names in wheel order, so the wheel's current index selects the file name.
	 */
	String[] tabPlaylistName;
	private TextView wheelTitle;
	private WheelView myWheel;
	ArrayWheelAdapter<String> wheelAdapter;
	AlertDialog alertDialog;
	/**
	 * Id passed to showDialog; onCreateDialog builds a dialog only for this value.
	 */
	private static final int DIALOG_PROGRESS = 4;
	private static ProgressDialog mProgressDialog;
	private Handler mProgressHandler;
	RelativeLayout newLine;
	ImageView play;
	LinearLayout texts;
	private ArrayList lstIdPlay;
	/**
	 * View ids of the rows, in the same order as lstVideosFound, so getIdPosition turns a tapped
	 * row's id into a list index.
	 */
	private ArrayList lstIdLine;

	/**
	 * Binds to the player service each time the activity becomes visible; a null token means
	 * binding failed, and the screen closes.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		mToken = MusicUtils.bindToService(this, osc);
		if (mToken == null) {
			finish();
		}
	}

	/**
	 * Sets up the views, the Searcher and the progress handler, which must all exist before
	 * searchNow runs at the end for an artist extra.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.youtube_result);

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		mDensity = dm.density;

		// The Searcher is kept for the activity's life and reused by every search and page load.
		mySearch = new Searcher();
		mySearch.youTubeSearch=true;
		lstVideosFound = new ArrayList<VideoUint>();
		lstIdPlay = new ArrayList();
		lstIdLine = new ArrayList();

		txtSearch = (EditText) findViewById(R.id.txtSearch);
		videosRoot=(LinearLayout)findViewById(R.id.lstVideos);
		myScroll = (ObservableScrollView) findViewById(R.id.scroller);
		myScroll.setScrollViewListener(this);

		ImageLoader.getInstance().clearCache();
		ImageLoader.getInstance().clearQueue();

		// initialise le handler de progression
		SetDialogProgressHandler();

		// An artist passed by the caller starts a search at once, unless it is missing or empty.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			String artist = extras.getString("artist");
			if (artist != null && !"".equals(artist)) {
				searchNow(artist);
			}
		}
	}

	/**
	 * Runs on every scroll; the last child's bottom equals the visible bottom edge only when fully
	 * scrolled down, e.g. bottom 2400 with height 800 and scrollY 1600 gives diff 0.
	 */
	public void onScrollChanged(ObservableScrollView scrollView, int x, int y,
			int oldx, int oldy) {
		// We take the last son in the scrollview
		View view = scrollView.getChildAt(scrollView.getChildCount() - 1);
		int diff = (view.getBottom() - (scrollView.getHeight() + scrollView
				.getScrollY()));
		if (diff == 0) {
			// A page is requested only after the previous one has finished, and mPage != 10 stops
			// at page 10, so pages 2 to 10 can follow the first.
			if (mySearch.finished && mPage != 10) {
				
				// We scrolled down to the bottom: load the next page
				mPage += 1;
				Spinner MySpinner = (Spinner) findViewById(R.id.spinnerwhat);
				Integer indexValue = MySpinner.getSelectedItemPosition();
				// finished is cleared before launching so the handler keeps polling and further
				// scrolls start no second page meanwhile.
				mySearch.finished = false;
				mySearch.Launchresearch(mPage, indexValue);
				// The progress handler runs buildTaList once the page is in; buildTaList starts at
				// nbVideosLoaded, so only the entries past the rows already shown get new rows.
				mProgressHandler.sendEmptyMessage(0);
				
			}
		}
	}

	/**
	 * Button handler for the search view; passing an empty artist means only the text field is
	 * used.
	 */
	public void search(View v) {

		searchNow("");
	}

	/**
	 * Resets paging, rows, thumbnails and both lists, then searches for the field's text if any,
	 * else for artist; with both empty it only clears the screen and hides the keyboard.
	 */
	private void searchNow(String artist) {

		try {
			mPage=1;
			mySearch.finished=false;
			// Zeroed together with lstIdLine below so the first finished page builds rows from
			// index 0.
			nbVideosLoaded=0;
			// Clear previous searches
			ImageLoader.getInstance().clearCache();
			ImageLoader.getInstance().clearQueue();
			//we go through all bitmaps and destroy them to prevent memory leaks
			destroyAllBitmaps();
			
			//we remove all relative layouts
            videosRoot.removeAllViews();
        	//we clear the list of found video, and the Searcher's, which a cancelled search kept
            lstVideosFound.clear();
        	lstVideosFound = new ArrayList<VideoUint>();
        	mySearch.Clear();
			lstIdLine.clear();
			boolean goSearch = false;
			if (txtSearch.getText().length() > 0) {
				mySearch.textToFind = txtSearch.getText().toString();
				goSearch = true;
			} else {
				if (!"".equals(artist)) {
					mySearch.textToFind = artist;
					goSearch = true;
				}
			}

			if (goSearch) {
				// showDialog calls onCreateDialog only the first time, which is where
				// mProgressDialog is assigned, so it is set for the next line.
				showDialog(DIALOG_PROGRESS);
				mProgressDialog.setProgress(0);
				// The message is queued on the main thread, so the handler first runs after this
				// method returns, when Launchresearch has already been called.
				mProgressHandler.sendEmptyMessage(0);

				//on recupere l'item selectionné dans le menu combo
				Spinner MySpinner = (Spinner) this
						.findViewById(R.id.spinnerwhat);
				// The spinner position goes to Launchresearch together with the page number, as in
				// onScrollChanged.
				Integer indexValue = MySpinner.getSelectedItemPosition();
				mySearch.Launchresearch(mPage, indexValue);
			}

			//on masque le clavier
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(txtSearch.getWindowToken(), 0);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds the indeterminate search dialog; its cancel button calls Cancel on the Searcher, and
	 * once the Searcher reports finished with mCancel set, the handler dismisses the dialog
	 * without building rows.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_PROGRESS:
			mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setIcon(R.drawable.info);
            mProgressDialog.setTitle(getString(R.string.searchingTitle));
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mProgressDialog.setIndeterminate(true);
			mProgressDialog.setMessage("");
			mProgressDialog.setButton(getString(R.string.cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							mySearch.Cancel();
						}
					});

			dialog = mProgressDialog;

			break;
		default:
			dialog = null;
			break;
		}
		return dialog;
	}

	/**
	 * Creates the polling handler: while the search is not finished it refreshes the dialog text
	 * and posts itself again after 100 ms; once finished it dismisses the dialog and, unless
	 * cancelled, takes the results and builds rows.
	 */
	private void SetDialogProgressHandler() {
		mProgressHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);

				if (mySearch.finished) {
					mProgressDialog.setMessage(getString(R.string.finished));
					mProgressDialog.dismiss();
					setProgressBarIndeterminateVisibility(false);
					if (!mySearch.mCancel) {
						lstVideosFound = (ArrayList<VideoUint>) mySearch
								.retriveListe();
						buildTaList();
					}
				} else {
					mProgressDialog.setMessage(getString(R.string.searchingQuote)
							+ mySearch.textToFind
							+ getString(R.string.searchingQuoteEnd)
							+ getString(R.string.on)
							+ getString(R.string.youtube)
							);
					mProgressHandler.sendEmptyMessageDelayed(0, 100);
				}
			}
		};
	}
	
	
	/**
	 * Shared by every row; it finds the row's index from its view id, so lstIdLine and
	 * lstVideosFound must stay in step.
	 */
	private View.OnClickListener lineOnClickListener= new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			//get the id
			int positionLine = getIdPosition(v.getId(),lstIdLine);
			
			selectedVideo = lstVideosFound.get(positionLine);
			
			// Results whose description equals this marker get the playlist action list; all
			// others get the single-video list.
			if (selectedVideo.getDescription().compareTo("###PLAYLIST###")==0){
				
				
				new AlertDialog.Builder(YoutubeResult.this)
				.setTitle(getString(R.string.chooseAction))
				.setItems(R.array.actionOnYoutubePlaylistResult,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								switch (which) {
								// Fetches the playlist's videos, queues each in the service with
								// empty extra fields, starts playback only if the service is idle,
								// then closes the screen.
								case 0:
									//Play Now
									
									try {
										
										//we retrieve the XML file from the selected playlist
										mySearch.getSongsFromPlaylist(selectedVideo.getUrl());
											ArrayList<VideoUint> tmplstVideosFound = (ArrayList<VideoUint>) mySearch
													.retriveListe();
											if (mService != null) {
												
												for (int i = 0; i < tmplstVideosFound.size(); i++) {
													
													mService.addSongToPlaylist(
															tmplstVideosFound.get(i).getTitle(),
															tmplstVideosFound.get(i).getDuration(),
															tmplstVideosFound.get(i).getUrl(),
															"",
															"",
															"",
															""
													);
												}
												//we do not disturb the playlist if it is already playing
												if (!mService.isPlaying()) {
													
													mService.launchPlaylist();
												} 
											
												finish();
												
											} else {
												Log.v("TAG", "service=null !");
											}
									
									} catch (Exception e) {

										Log.e("TAG", "Couldn't start editor");

									}
									
									break;
								// Builds Song objects from the playlist's videos and opens a save
								// dialog named after the playlist.
								case 1:
									//Save in Playlist	
									try {
										
										//we save the name of the playlist
										String tmpName=selectedVideo.getTitle();
										// The Searcher's list is the one shown, so it gets the results back below.
										ArrayList<VideoUint> shown = new ArrayList<VideoUint>(lstVideosFound);
										//we retrieve the XML file from the selected playlist
										mySearch.getSongsFromPlaylist(selectedVideo.getUrl());
											ArrayList<VideoUint> tmplstVideosFound = (ArrayList<VideoUint>) mySearch
													.retriveListe();
											
											//we create an empty playlist we will save later
											Playlist newPlaylist = new Playlist();
											//we create an empty songs list from the result of the request of the web service
											ArrayList<Song> lstSongs = new ArrayList<Song>();
											if (mService != null) {
												//we populate the list of Song
												for (int i = 0; i < tmplstVideosFound.size(); i++) {
													Song song= new Song();
													song.setSongName(tmplstVideosFound.get(i).getTitle());
													song.setSongDuration(tmplstVideosFound.get(i).getDuration());
													song.setSongUrl(tmplstVideosFound.get(i).getUrl());
													song.setSongThumb(tmplstVideosFound.get(i).getThumbs());
													lstSongs.add(song);
													
												}
												// Puts the copied results back so the rows still map
												// to the videos they show; this happens only when
												// the service is bound.
												lstVideosFound.clear();
												lstVideosFound.addAll(shown);
												//we populate the playlist with the Song List
												newPlaylist.setSongs(lstSongs);
												
												//we set the overall duration
												newPlaylist.setDuration(Utils.getPlaylistDuration(lstSongs));
												
												//we open a Dialog Saver to put a name and a category for the user
												//and after we save the playlist
												SaveDialog saver = new SaveDialog(YoutubeResult.this, tmpName, "");
												saver.showSaverDialog(newPlaylist);
												
										
											} else {
												Log.v("TAG", "service=null !");
											}
										
									
									} catch (Exception e) {

										Log.e("TAG", "Couldn't start editor");

									}
									
									
									
									break;
								// Shows the playlist's videos in place of the results with the
								// same reset as searchNow, but the list is read straight after
								// getSongsFromPlaylist without the progress dialog or handler, and
								// mPage is left as it was.
								case 
									2:
									//We repopulate list of video with this playlist
									nbVideosLoaded=0;
									// Clear previous searches
									ImageLoader.getInstance().clearCache();
									ImageLoader.getInstance().clearQueue();
									//we go through all bitmaps and destroy them to prevent memory leaks
									destroyAllBitmaps();
											
									//we remove all relative layouts
							        videosRoot.removeAllViews();
							    	//we clear the list of found video
							        lstVideosFound.clear();
							        lstVideosFound = new ArrayList<VideoUint>();
										
									lstIdLine.clear();
									
									//we retrieve the XML file from the selected playlist
									mySearch.getSongsFromPlaylist(selectedVideo.getUrl());
										lstVideosFound = (ArrayList<VideoUint>) mySearch
												.retriveListe();
									//we build the list of video
									buildTaList();
											
									break;
								default:
									break;
								}
							}
						}).create().show();
				
			}else{
				new AlertDialog.Builder(YoutubeResult.this)
				.setTitle(getString(R.string.chooseAction))
				.setItems(R.array.actionOnYoutubeResult,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								switch (which) {
								// Adds the video to the service queue, jumps to it with
								// playLastSongInPlaylist, then closes the screen.
								case 0:
									//Play Now

									try {


										if (mService != null) {
											mService.addSongToPlaylist(
													selectedVideo.getTitle(),
													selectedVideo.getDuration(),
													selectedVideo.getUrl(),
													"",
													"",
													"",
													""
											);
											mService.playLastSongInPlaylist();
											finish();
										} else {
											Log.v("TAG", "service=null !");
										}

									} catch (Exception e) {

										Log.e("TAG", "Couldn't start editor");

									}
									finish();

									break;
								// Queues the video, starting playback only if the service is idle,
								// and keeps this screen open.
								case 1:
									//Queue	
									try {

										if (mService != null) {
											mService.addSongToPlaylist(
													selectedVideo.getTitle(),
													selectedVideo.getDuration(),
													selectedVideo.getUrl(),
													"",
													"",
													"",
													""
											);
											//we do not disturb the playlist if it is already playing
											if (!mService.isPlaying()) {
												mService.launchPlaylist();
											}
										} else {
											Log.v("TAG", "service=null !");
										}

									} catch (Exception e) {

										Log.e("TAG", "Couldn't start editor");

									}



									break;
								// Lists the files in the playlist folder and offers their names in
								// a wheel dialog; its save button then appends the video to the
								// chosen file.
								case 2:

									//Add to Playlist

									File folderPlaylist = new File(Constantes.FOLDER_PLAYLIST_SD);
									// listFiles returns null when the folder is missing or cannot
									// be read, and then no dialog opens.
									File[] result = folderPlaylist.listFiles();
									
									if (result!=null){
										tabPlaylistName = new String[result.length];
										
										for (int i = 0; i < result.length; i++) {
											String playlistName = result[i].getName();
											// Strips only a trailing .xml, e.g. Rock.xml becomes
											// Rock; addSongToPLaylist adds it back to rebuild the
											// file name.
											playlistName = playlistName.replaceAll("\\.xml$", ""); 
											tabPlaylistName[i]=playlistName;
										}
										
										wheelAdapter = new ArrayWheelAdapter<String>(
												YoutubeResult.this, tabPlaylistName);
										prepareAlertDialog(
												getString(R.string.selectPlaylist),
												wheelAdapter);
									}
									break;
								// Wraps the single video in a new playlist and gives the save
								// dialog a generated temporary name.
								case 3:
									// Save this music

									Playlist newPlaylist = new Playlist();
									Song song= new Song();
									song.setSongName(selectedVideo.getTitle());
									song.setSongDuration(selectedVideo.getDuration());
									song.setSongUrl(selectedVideo.getUrl());
									song.setSongThumb(selectedVideo.getThumbs());
									ArrayList<Song> lstSongs = new ArrayList<Song>();
									lstSongs.add(song);
									newPlaylist.setSongs(lstSongs);
									//we set the overall duration
									newPlaylist.setDuration(Utils.getPlaylistDuration(lstSongs));
									
									String tmpName =Utils.getTmpPlaylistName("");
									//we open a Dialog Saver to put a name and a category for the user
									//and after we save the playlist
									SaveDialog saver = new SaveDialog(YoutubeResult.this, tmpName, "");
									saver.showSaverDialog(newPlaylist);
									
									break;

								default:
									break;
								}
							}
						}).create().show();
			}
		}
	};
	
	/**
	 * Reads the wheel's index into tabPlaylistName and appends the selected video to that
	 * playlist; any failure shows a toast, and the dialog closes either way.
	 */
	private View.OnClickListener wheelSaveButton_listener = new View.OnClickListener() {
		@SuppressWarnings("deprecation")
		public void onClick(View v) {

			try {

				String selectedPlaylistName = tabPlaylistName[myWheel.getCurrentItem()];

				addSongToPLaylist(selectedPlaylistName);

			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(YoutubeResult.this, R.string.playlistNotSaved, Toast.LENGTH_LONG).show();
			} finally {
				alertDialog.dismiss();
			}
		}
	};
	private View.OnClickListener wheelCancelButton_listener = new View.OnClickListener() {
		@SuppressWarnings("deprecation")
		public void onClick(View v) {
			alertDialog.dismiss();
		}
	};
	
	/**
	 * Stores the service interface once binding completes; until then mService stays null and play
	 * actions only log.
	 */
	private ServiceConnection osc = new ServiceConnection() {

		public void onServiceConnected(ComponentName classname, IBinder obj) {
			mService = Iplayersrv.Stub.asInterface(obj);

			try {
				// A RemoteException here is ignored and falls through like the idle case.
				if (mService.getAudioId() >= 0 || mService.isPlaying()
						|| mService.getPath() != null) {
					// something is playing now, we're done
					return;
				}
			} catch (RemoteException ex) {

			}
			getIntent().getData();

		}

		public void onServiceDisconnected(ComponentName classname) {
			mService = null;
		}
	};

	
	/**
	 * Inflates the wheel layout with the custom dialog theme, attaches the adapter and both
	 * buttons, and stores the wheel and dialog in the fields the two button listeners read, so it
	 * must run before they can fire.
	 */
	private void prepareAlertDialog(String title, AbstractWheelAdapter adapter) {
		Context ctw = new ContextThemeWrapper(this, R.style.ThemeDialogCustom);
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		Context context = new ContextThemeWrapper(this, R.style.ThemeDialogCustom);
		View layout = View.inflate(context, R.layout.wheel, null);

		myWheel = (WheelView) layout.findViewById(R.id.hour);
		myWheel.setViewAdapter(adapter);

		AlertDialog.Builder builder = new AlertDialog.Builder(ctw);
		builder.setView(layout);

		alertDialog = builder.create();

		ImageButton buttonSave = (ImageButton) layout.findViewById(R.id.bSave);
		ImageButton buttonCancel = (ImageButton) layout
				.findViewById(R.id.bCancel);

		buttonSave.setOnClickListener(wheelSaveButton_listener);
		buttonCancel.setOnClickListener(wheelCancelButton_listener);

		

		alertDialog.show();

		wheelTitle = (TextView) layout.findViewById(R.id.wheelTitle);
		wheelTitle.setText(title);
		

	}
	
	/**
	 * Loads the named playlist file, appends a Song built from selectedVideo, recomputes the total
	 * duration and writes the file back under the same name; exceptions reach the wheel save
	 * listener, which reports them.
	 */
	private void addSongToPLaylist(String playlistName) throws Exception{
		
		
		Playlist playlist = ContainerData.getPlaylist(playlistName+".xml");
		
		
		Song song= new Song();
		song.setSongName(selectedVideo.getTitle());
		song.setSongDuration(selectedVideo.getDuration());
		song.setSongUrl(selectedVideo.getUrl());
		song.setSongThumb(selectedVideo.getThumbs());
		playlist.getSongs().add(song);
		
	
		//we set the overall duration
		playlist.setDuration(Utils.getPlaylistDuration(playlist.getSongs()));
		
		// now we write the playlist in the sd card
		PlaylistWriter.writePlaylist(playlist,
				playlistName+".xml");
		
		
		Toast.makeText(this, song.getSongName()+" "+getString(R.string.addSongToPlaylistConfirm)+" "+playlistName, Toast.LENGTH_SHORT).show();
		
		
		
	}

	
/**
 * Appends one row per video from index nbVideosLoaded to the end of the list, so a call after a
 * new page adds only the new entries. An exception stops the loop and is printed, and the rows
 * added before it stay.
 */
private void buildTaList(){
	
	try{
		int nbVideosLoaded_tmp = nbVideosLoaded;

		//now that we have a certain amount of videos we automatically create lines
		for (int y=nbVideosLoaded_tmp; y< lstVideosFound.size(); y++) {
			
			
			
			VideoUint video = lstVideosFound.get(y);
			
			
			
			newLine = new RelativeLayout(this);
			// Added at index y of lstIdLine, matching the video's index, since both lists are
			// cleared together with nbVideosLoaded.
			int idLine= ViewId.getInstance().getUniqueId();
			newLine.setId(idLine);
			lstIdLine.add(idLine);
			
			
		
			RelativeLayout.LayoutParams paramsLine = new RelativeLayout.LayoutParams(
			                                        ViewGroup.LayoutParams.WRAP_CONTENT,
			                                        ViewGroup.LayoutParams.WRAP_CONTENT
			                                    );
			newLine.setLayoutParams(paramsLine);
			newLine.setOnClickListener(lineOnClickListener);

			// songThumbnails
			ImageView imgVideo = new ImageView(this);
			// The thumbnail needs an id because the text block is placed RIGHT_OF it by that id.
			imgVideo.setId(ViewId.getInstance().getUniqueId());
			// Thumbnail is 80 by 60 dp, e.g. 160 by 120 pixels at density 2.
			int valueInPixels = (int) TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, 80, getResources()
							.getDisplayMetrics());
			int valueInPixelsh = (int) TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, 60, getResources()
							.getDisplayMetrics());
			RelativeLayout.LayoutParams paramsImg = new RelativeLayout.LayoutParams(
					valueInPixels, valueInPixelsh);
			paramsImg.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			// Margins here are scaled by mDensity by hand, e.g. 10 becomes 15 pixels at density
			// 1.5.
			paramsImg.leftMargin = (int) (10 * mDensity);
			imgVideo.setLayoutParams(paramsImg);
			ImageLoader.getInstance().load(imgVideo, video.getThumbs(), true);
			newLine.addView(imgVideo);

			
			texts = new LinearLayout(this);
			texts.setOrientation(LinearLayout.VERTICAL);
			RelativeLayout.LayoutParams paramsTexts = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			paramsTexts.addRule(RelativeLayout.RIGHT_OF, imgVideo.getId());
			texts.setLayoutParams(paramsTexts);

			txtTitle = new TextView(this);
			int idTitle= ViewId.getInstance().getUniqueId();
			txtTitle.setId(idTitle);
			
			txtTitle.setTextSize(16);
			LinearLayout.LayoutParams paramsTitle = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			paramsTitle.leftMargin = (int) (2 * mDensity);
			txtTitle.setLayoutParams(paramsTitle);
			txtTitle.setText(video.getTitle());
			
			
			txtDuration = new TextView(this);
			txtDuration.setTextColor(getResources().getColor(
					R.color.honeycombish_blue));
			txtDuration.setTextSize(12);
			LinearLayout.LayoutParams paramsPath = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			paramsPath.leftMargin = (int) (2 * mDensity);
			// At density 1.5 these give a top margin of -6, moving the duration up toward the
			// title, a height of 45 and a right margin of 60 pixels.
			paramsPath.topMargin = (int) (-4 * mDensity);
			paramsPath.height = (int) (30 * mDensity);
			paramsPath.rightMargin = (int) (40 * mDensity);
			
			
			
			txtDuration.setLayoutParams(paramsPath);
			txtDuration.setText(video.getDuration());
			

			
			
			
			texts.addView(txtTitle);
			texts.addView(txtDuration);
			newLine.addView(texts);
			
			
			//we add the line to the list
			videosRoot.addView(newLine);
			// Counted per row so the next call resumes after this one.
			this.nbVideosLoaded+=1;
			
			
			System.out.println("NB VIDEOS TOTAL === "+nbVideosLoaded);	
			
		}	
	}catch(Exception e){
		e.printStackTrace();
	}
	
	
}

/**
 * Linear search for the first entry equal to id, returning -1 when none matches; entries are cast
 * to Integer, so the list must hold only Integers.
 */
private int getIdPosition(int  id, ArrayList theList){
	
	int position=-1;
	for (int i = 0; i < theList.size(); i++) {
		int IdInList = (Integer)theList.get(i);
		if(IdInList==id){
			position=i;
			break;
		}
	}
	
	return position;
	
}

/**
 * Recycles each thumbnail bitmap in the rows of lstVideos, so it must run before removeAllViews
 * while the rows can still be reached. Each row is taken as a RelativeLayout, as buildTaList makes
 * them, and only its direct ImageView children are checked, which skips the text block. Bitmaps
 * already recycled are left alone.
 */
private void destroyAllBitmaps() {
	
	
		Log.v("TAG","Destroy All Bitmaps!!");
		LinearLayout layoutVideos = (LinearLayout)findViewById(R.id.lstVideos);
		layoutVideos.getChildCount();
	
	// go through all the childs (lines)
	for (int i = 0; i < layoutVideos.getChildCount(); i++) {
		//we get the next relative layout (Line)
		View nextLine = layoutVideos.getChildAt(i);
	
		
		
		int lineChildCount= ((RelativeLayout)nextLine).getChildCount();
	
	
		for (int y = 0; y < lineChildCount ; y++) {
			//we get the next child of the line
			View nextLineChild = ((ViewGroup) nextLine).getChildAt(y);
		
			if (nextLineChild instanceof ImageView) {
			ImageView nextThumb = (ImageView)nextLineChild;
			Drawable drawable = nextThumb.getDrawable();
			
			if (drawable instanceof BitmapDrawable) {
		    Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
		    if (bitmap!=null) {
		    	if (!bitmap.isRecycled()) {
		    		bitmap.recycle();
		            }
		      }
			}
			
			}
	}
	
	}
	
	
	
}
	
	/**
	 * Releases the binding made in onStart and clears mService, so later clicks only log.
	 */
	@Override
	protected void onStop() {
		MusicUtils.unbindFromService(mToken);
		mService = null;

		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Failures are printed so super.onDestroy still runs.
		try {
			
			Log.v("YoutubeResult", "OnDestroy");
			//we go through all bitmaps and destroy them to prevent memory leaks
			destroyAllBitmaps();
			
			mySearch.finished=false;
			nbVideosLoaded=0;

			videosRoot.removeAllViews();
			lstVideosFound.clear();
			lstVideosFound = new ArrayList<VideoUint>();
			lstIdLine.clear();
		} catch (Exception e) {
			e.printStackTrace();
		}

		super.onDestroy();
	}
	


}
