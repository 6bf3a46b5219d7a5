/*
 * Lists the audio tracks of one album, named by the launching intent, from the media store's
 * external and internal collections merged into one list. The list is drawn over a darkened,
 * grayscale copy of the album cover. Tapping a row moves the adapter's cursor to that row and
 * copies its columns into the track fields. An action dialog then uses those fields to play the
 * track now, append it to the service's current playlist, add it to a saved playlist chosen on a
 * wheel, or save it as a new playlist. The player service is bound in onStart and unbound in
 * onStop, so service actions need mService to be connected in between.
 */
package com.dallalia.tubeplayer;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.database.MergeCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.AbstractWheelAdapter;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

public class selectTrackAlbumActivity extends ListActivity 
implements TextWatcher
{
	private String TAG = "selectTrackAlbumActivity";
	/**
	 * Columns read from the internal media store. Their order matters, because the view binder
	 * reads the duration by position 2. The last entry is a quoted literal, so each row also
	 * carries the URI of the collection it came from.
	 */
	private static final String[] INTERNAL_COLUMNS = new String[] {
		MediaStore.Audio.Media._ID,
		MediaStore.Audio.Media.DATA,
		MediaStore.Audio.Media.DURATION,
		MediaStore.Audio.Media.TITLE,
		MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM,
		MediaStore.Audio.Media.ALBUM_ID,
		MediaStore.Audio.Media.ARTIST_ID,
		// pseudo-column used to tell the columns apart
		"\"" + MediaStore.Audio.Media.INTERNAL_CONTENT_URI + "\"" };

	/**
	 * Same layout as INTERNAL_COLUMNS, so both cursors can be stacked in one MergeCursor and
	 * indexed alike.
	 */
	private static final String[] EXTERNAL_COLUMNS = new String[] {
		MediaStore.Audio.Media._ID,
		MediaStore.Audio.Media.DATA,
		MediaStore.Audio.Media.DURATION,
		MediaStore.Audio.Media.TITLE, 
		MediaStore.Audio.Media.ARTIST, 
		MediaStore.Audio.Media.ALBUM,
		MediaStore.Audio.Media.ALBUM_ID,
		MediaStore.Audio.Media.ARTIST_ID,
		// pseudo-column used to tell the columns apart
		"\"" + MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "\"" };

	private static final int CMD_ABOUT = Menu.FIRST + 0;
	private static final int CMD_SHOW_ALL = Menu.FIRST + 1;
	private static final int CMD_EDIT = Menu.FIRST + 2;
	private static final int CMD_DELETE = Menu.FIRST + 3;
	private static final int REQUEST_CODE_EDIT = 1;

	private SimpleCursorAdapter mAdapter;

	private TextView mFilter;
	private boolean mWasGetContentIntent;
	
	/**
	 * Details of the last tapped row, filled by actionSelectedFile and read later by the dialog
	 * handlers and addSongToPLaylist, so they always describe the most recent tap.
	 */
	private String filename;
	private String fileTitle;
	private String fileDuration;
	private String artistName;
	private String artistId;
	private String album;
	
	/**
	 * mAlbum serves as the window title, the LIKE argument of the album query, and the album
	 * stored on saved songs.
	 */
	private String mAlbum;
	private String mArtist;
	private String coverPath;
	private Bitmap mbmp;
	ArrayWheelAdapter<String> wheelAdapter ;
	AlertDialog alertDialog;
	private WheelView myWheel;
	private TextView wheelTitle;
	private MusicUtils.ServiceToken mToken;
	/**
	 * Playlist names shown on the wheel; the save listener indexes this array with the wheel's
	 * current item.
	 */
	String[] tabPlaylistName;
	
	@Override
	protected void onStart() {
		super.onStart();
		// The bind is redone on each onStart and paired with the unbind in onStop; a null token
		// means binding failed, and the activity closes.
		mToken = MusicUtils.bindToService(this, osc);
		if (mToken == null) {
			// something went wrong
			finish();
		}		
	}
	@Override
	protected void onStop() {
		MusicUtils.unbindFromService(mToken);
		// Clearing mService makes the dialog handlers log instead of calling a disconnected
		// binder.
		mService = null;
		super.onStop();
	}	
    
    private Iplayersrv mService = null; 
    private ServiceConnection osc = new ServiceConnection() {
        public void onServiceConnected(ComponentName classname, IBinder obj) {
            mService = Iplayersrv.Stub.asInterface(obj);
            long songid = 0;
			try {
				// Returns early when the service reports a track id of 0 or more, is playing, or
				// holds a path; a RemoteException is swallowed.
				songid = mService.getAudioId();
				if (songid >= 0 || mService.isPlaying())
					return;
				if (mService.getPath()!=null)
					return;
			} catch (RemoteException e) {
			}
			getIntent().getData();
        }

        public void onServiceDisconnected(ComponentName classname) {
            mService = null;
        }
    }; 
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		mAlbum = getIntent().getStringExtra("mAlbum");
		mArtist = getIntent().getStringExtra("mArtist");
		coverPath = getIntent().getStringExtra("mCoverPath");
		// A cover file path takes priority. An inSampleSize of 3 decodes about a third of each
		// side, for example 900x900 becomes 300x300, which is enough because the image is
		// stretched to 480x800 anyway. Otherwise the cover comes from the raw bytes in the "mPic"
		// extra.
		if (coverPath!=null && !"".equals(coverPath))
		{
			BitmapFactory.Options options=new BitmapFactory.Options();
			options.inSampleSize = 3;			// 1/3
			mbmp=BitmapFactory.decodeFile(coverPath,options);	
		}
		else
		{
			byte[] b= getIntent().getByteArrayExtra("mPic");
			mbmp=BitmapFactory.decodeByteArray(b, 0, b.length);
		}
		
		// The list is only built when storage is mounted read-write; the other states just show a
		// toast and set no content view.
		final String status = Environment.getExternalStorageState();
		if (status.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
			Toast.makeText(this, "SD Card is readOnly", Toast.LENGTH_LONG).show();
		}  else if (status.equals(Environment.MEDIA_SHARED)) {
			Toast.makeText(this, "SD Card is shared", Toast.LENGTH_LONG).show();
		} else if (!status.equals(Environment.MEDIA_MOUNTED)) {
			Toast.makeText(this, "No SD Card mounted", Toast.LENGTH_LONG).show();
		} else {
			
			setContentView(R.layout.track_select);
			
			LinearLayout thelayout=(LinearLayout)findViewById(R.id.backArt);
			/* Begin Bitmap capture */
			Bitmap xBitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(xBitmap);
			Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
			canvas.drawARGB (255, 0, 0, 0);
			paint.setAlpha (210);
			Bitmap scaled=Bitmap.createScaledBitmap(mbmp, 480, 800, true);
			scaled=bitmapEffect.vignette(bitmapEffect.toGrayscale(scaled), 1);
			canvas.drawBitmap(scaled, 0, 0, paint);

			BitmapDrawable background = new BitmapDrawable(xBitmap);
			thelayout.setBackgroundDrawable(background);
			
			setTitle(mAlbum);
			try {
				// The adapter binds only as many columns as there are view ids. The first two
				// "from" columns, title and duration, pair with row_title and row_duration by
				// position.
				mAdapter =  new SimpleCursorAdapter(this,
						R.layout.track_select_row, createCursor(""), new String[]    { 
								MediaStore.Audio.Media.TITLE,
								MediaStore.Audio.Media.DURATION,
								MediaStore.Audio.Media.ARTIST,
								MediaStore.Audio.Media.ALBUM,
								MediaStore.Audio.Media._ID},
								new int[] { R.id.row_title, R.id.row_duration });
				setListAdapter(mAdapter);
				ListView lv = getListView();
				lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@SuppressWarnings("unchecked")
					@Override
					public void onItemClick(AdapterView parent, View view, int position, long id) 
					{	
						// The row reaches actionSelectedFile through this shared cursor position,
						// because that method reads the cursor's current row rather than taking an
						// index.
						mAdapter.getCursor().moveToPosition(position);
						actionSelectedFile();
					}
				});			
			} catch (SecurityException e1) {
				Log.e("megabeat", e1.toString());
			} catch (IllegalArgumentException e1) {
				Log.e("megabeat", e1.toString());
			}
			// Without a cursor there is no list to bind.
			if (mAdapter == null) return;
			
			// Duration is formatted through functions.toTime, and returning true skips the
			// adapter's default text binding. Every other view returns false and gets the plain
			// column text.
			mAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
				
				@Override
				public boolean setViewValue(View view, Cursor cursor,int columnIndex) {
					boolean retour = false;
					if (view.getId() == R.id.row_duration)
					{
						TextView videoTime = (TextView)view;
						// Index 2 is DURATION in both column arrays, and the merged cursor keeps
						// that order.
						int duration = cursor.getInt(2);				
						videoTime.setText (functions.toTime(duration));
						retour = true;
					}
					return retour;
				}
			});
			
			registerForContextMenu(getListView());
		}
	}
	/**
	 * Reads the current row by column name; duration is stored already formatted as text. A
	 * missing column, a non-numeric duration or a dialog failure is caught at the end and only
	 * logged.
	 */
	private void actionSelectedFile() {
		try {
			Cursor c = mAdapter.getCursor();
			int dataIndex = c.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
			filename = c.getString(dataIndex);
			fileTitle = c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
			fileDuration = functions.toTime(Integer.parseInt(c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION))));
			artistName = c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST));
			artistId = String.valueOf(c.getInt(c.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST_ID)));
			album = c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM));
			
			new AlertDialog.Builder(this).setTitle(getString(R.string.chooseAction)).setItems(R.array.actionOnLocalResult , new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int which) {
		            switch(which){
		            //play...
		            case 0:
						// Play now: appends the track to the service playlist, plays the last
						// entry and returns RESULT_OK. The activity closes whether or not the
						// service was connected.
						try {
							if (mService!=null)
							{
								
								mService.addSongToPlaylist(fileTitle, fileDuration, filename, artistName, artistId, coverPath, album);
								mService.playLastSongInPlaylist();
								setResult(RESULT_OK, null);
								finish();						
							}
							else
								Log.v(TAG, "service=null !");

						} catch (Exception e) {
							Log.e("TAG", "Couldn't start editor");
						}
						finish();
		                break;
					//add to the current playlist, start it if nothing is playing
		            case 1:
						// Adds the track to the running playlist and starts the playlist only when
						// nothing is playing; the activity stays open.
						try {
							if (mService!=null)
							{
								mService.addSongToPlaylist(fileTitle, fileDuration, filename, artistName, artistId, coverPath, album);
								if (mService.isPlaying()==false)
									mService.launchPlaylist();
							}
							else
								Log.v(TAG, "service=null !");

						} catch (Exception e) {
							Log.e("TAG", "Couldn't start editor");
						}
		                break;	
		            //add song to playlist
					case 2:
				    	// Each file in the playlist folder becomes a wheel entry with a trailing
				    	// ".xml" removed, for example "road.xml" becomes "road". When the listing
				    	// returns null, no wheel is shown.
				    	File playlistFolder = new File(Constantes.FOLDER_PLAYLIST_SD);
				    	File[] flistPlaylists = playlistFolder.listFiles();  
				    	
				    	if (flistPlaylists!=null)
				    	{
				    		tabPlaylistName = new String[flistPlaylists.length];

					    	for (int i=0;i<flistPlaylists.length;i++)
				    		{
				                String playlistName = flistPlaylists[i].getName();
				                playlistName = playlistName.replaceAll("\\.xml$", "");
				                
				    			tabPlaylistName[i]=playlistName;
				    		}
					    	
				    		wheelAdapter = new ArrayWheelAdapter<String>(selectTrackAlbumActivity.this, tabPlaylistName);
				    		prepareAlertDialog(getString(R.string.selectPlaylist),wheelAdapter);
				    	}
		                break;	
		                
					//save as playlist
					case 3:
						// Builds a new one-song playlist with its duration computed and hands it
						// to SaveDialog under a temporary name.
						Playlist playlist = new Playlist();
						Song newSong = new Song();
						newSong.setSongName(fileTitle);
						newSong.setSongDuration(fileDuration);
						newSong.setSongUrl(filename);
						newSong.setSongThumb(coverPath);
						newSong.setArtistName(artistName);
						newSong.setArtistId(String.valueOf(artistId));
						newSong.setAlbum(mAlbum);
						
						ArrayList<Song> songList = new ArrayList<Song>();
						songList.add(newSong);
						
						playlist.setSongs(songList);
						playlist.setDuration(Utils.getPlaylistDuration(songList));				
						
						String playlistName = Utils.getTmpPlaylistName("");
						SaveDialog saver = new SaveDialog(selectTrackAlbumActivity.this, playlistName,"");
						saver.showSaverDialog(playlist);					
					break;
					}
				}
		    }).create().show();			
		} catch (Exception e1) {
			Log.e("TAG", "Couldn't start editor");
		}
	}
	/**
	 * Inflates the wheel layout with the custom dialog theme and gives it the adapter. Save and
	 * cancel go through the shared listeners, which rely on alertDialog and myWheel being assigned
	 * here first. The title is set after show, on the same inflated view.
	 */
	private void prepareAlertDialog(String title,AbstractWheelAdapter wa )
	{
		
	    final Context ctw = new ContextThemeWrapper(this, R.style.ThemeDialogCustom);
		LayoutInflater systemService = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		final View vieww=View.inflate(new ContextThemeWrapper(this, R.style.ThemeDialogCustom), R.layout.wheel, null);

		
		this.myWheel = (WheelView) vieww.findViewById(R.id.hour);
		myWheel.setViewAdapter(wa);
	 
		AlertDialog.Builder builder = new AlertDialog.Builder(ctw);

	    builder.setView(vieww);
		
	    alertDialog = builder.create();
		
		ImageButton saveButton = (ImageButton) vieww.findViewById(R.id.bSave);
		ImageButton cancelButton = (ImageButton) vieww.findViewById(R.id.bCancel);
		
		saveButton.setOnClickListener(wheelSaveButton_listener);
		cancelButton.setOnClickListener(wheelCancelButton_listener);
		
		alertDialog.show();			

		wheelTitle=(TextView) vieww.findViewById(R.id.wheelTitle);
		wheelTitle.setText(title);
	}
	private View.OnClickListener wheelSaveButton_listener = new View.OnClickListener() {
	     public void onClick(View v){
	    	
	    	 try {
				 // Any failure, such as a bad index or a read or write error in addSongToPLaylist,
				 // is only printed; finally dismisses the dialog in every case.
				 String selectedPlaylistName = tabPlaylistName[myWheel.getCurrentItem()];
				 addSongToPLaylist(selectedPlaylistName);				
			} catch (Exception e) {
				e.printStackTrace();
			}
	    	 finally
	    	 {
	    		 alertDialog.dismiss();
	    	 }
	     }
	};
	
	private View.OnClickListener wheelCancelButton_listener = new View.OnClickListener() {
	     public void onClick(View v){
	    	 alertDialog.dismiss();
	     }
	};	
	/**
	 * Loads "<name>.xml", appends the current track, recomputes the total duration and writes the
	 * file back under the same name. Exceptions propagate to the save listener.
	 */
	private void addSongToPLaylist(String playlistName) throws Exception
	{
		Playlist playlist = ContainerData.getPlaylist(playlistName+".xml");
		Song newSong = new Song();
		newSong.setSongName(fileTitle);
		newSong.setSongDuration(fileDuration);
		newSong.setSongUrl(filename);
		newSong.setSongThumb(coverPath);
		newSong.setArtistName(artistName);
		newSong.setArtistId(String.valueOf(artistId));
		newSong.setAlbum(mAlbum);
		
		ArrayList<Song> songList = playlist.getSongs();
		songList.add(newSong);
		playlist.setDuration(Utils.getPlaylistDuration(songList));				
		
		// save the playlist
		PlaylistWriter.writePlaylist(playlist, playlistName + ".xml");
		
		Toast.makeText(this, newSong.getSongName() + " " + getString(R.string.addSongToPlaylistConfirm) + " " + playlistName, Toast.LENGTH_SHORT).show();			
	}
	Cursor createCursor(String filter) {
		ArrayList<String> args = new ArrayList<String>();
		// Matches rows whose album is LIKE mAlbum and whose artist is LIKE "%", which accepts any
		// non-null artist. Because mAlbum has no wildcards of its own, the album must match as a
		// whole name.
		String where = "(ALBUM LIKE ?)" +
		" AND (ARTIST LIKE ?)";
		args.add(mAlbum);
		args.add("%");

		String[] argsArray = args.toArray(new String[args.size()]);
		Cursor external = getExternalAudioCursor(where, argsArray);
		Cursor internal = getInternalAudioCursor(where, argsArray);
		// External rows come first, then internal ones. startManagingCursor ties the merged cursor
		// to the activity's lifecycle.
		Cursor mainCursor =  new MergeCursor(new Cursor[] { getExternalAudioCursor(where, argsArray), getInternalAudioCursor(where, argsArray)});
        startManagingCursor(mainCursor);		
		return mainCursor;

	}

	private Cursor getInternalAudioCursor(String where, String[] whereArgs) {
		// managedQuery sorts rows in the media store's default order.
		return managedQuery(MediaStore.Audio.Media.INTERNAL_CONTENT_URI,INTERNAL_COLUMNS, where, whereArgs,MediaStore.Audio.Media.DEFAULT_SORT_ORDER);
	}

	private Cursor getExternalAudioCursor(String where, String[] whereArgs) {
		return managedQuery(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,EXTERNAL_COLUMNS, where, whereArgs,MediaStore.Audio.Media.DEFAULT_SORT_ORDER);
	}
	@Override
	public void afterTextChanged(Editable s) {
		refreshListView();
	}
	private void refreshListView() 
	{
		String filter = mFilter.getText().toString();
		mAdapter.changeCursor(createCursor(filter));
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}
}
