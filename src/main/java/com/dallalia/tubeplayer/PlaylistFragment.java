/*
 * Shows the shared current playlist held in functions as a column of rows, each a cover image
 * beside a title and a duration, and lets the user act on a row through dialogs. onCreateView
 * starts rGetPlaylist, which reposts itself every 300 ms on the handler. Each run rebuilds the
 * rows on the first run or when functions flags the playlist as modified, then swaps the playing
 * row's cover to a play icon. buildList keeps lstIdLine and lstIdCover in playlist order, so a
 * row's index in them is its song's position in functions.currentPlaylist; the row dialog and
 * setCurrentSong both rely on this. Adding a song to a saved playlist goes through a wheel dialog
 * whose save button passes the chosen name to addSongToPLaylist.
 */
package com.dallalia.tubeplayer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.AbstractWheelAdapter;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

public class PlaylistFragment extends Fragment{

	private Playlist playlist;
	private View view;
    private ArrayList<Song> lstSongs;
    private LinearLayout rootPlaylist;
    private int idLastCoverImg = 0;// We store the id of the last cover image in order to reset it when the current song changed

    private View viewDelete;      
    
    /**
     * View ids of each row, cover image and text block, in the order of lstSongs, so an id's index
     * in its list is the song's position in the playlist.
     */
    private ArrayList lstIdLine;
    private ArrayList lstIdTexts;
    private ArrayList lstIdCover;
    private int idTextsSelected;
    private int idLineToDelete;
    
    
    ImageView imgVideo ;
    TextView txtDuration,txtTitle;
    LinearLayout texts ;
    RelativeLayout newLine;
    LinearLayout mBacklayout;
    /**
     * Screen density, 1 until onCreateView reads the display metrics; it turns dp values into
     * pixels, e.g. a 5 dp margin at density 2 gives 10 px.
     */
    private float mDensity=1;
    
    /**
     * Row last clicked; the action dialog reads its id to find the song, and clears its highlight
     * when an action runs or the dialog is cancelled.
     */
    private View viewTexts;        
    private boolean modeTablette = false;
    
    
    /**
     * Runs rGetPlaylist on the looper of the thread that creates the fragment, so the polls can
     * touch views.
     */
    Handler handler= new Handler();
    /**
     * Makes the first poll build the list even when no modification flag is set.
     */
    private boolean bfirstInit = false;
      
	
	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onDestroy()
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();	
	}

	// The poll that onCreateView starts ends with its view.
	@Override
	public void onDestroyView() {
		// Without this the runnable keeps reposting and touching rows of a view that no longer
		// exists.
		handler.removeCallbacks(rGetPlaylist);
		super.onDestroyView();
	}

	
	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	
	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onSaveInstanceState(android.os.Bundle)
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);	
		Log.v("PlayList Fragment", "In frag's on save instance state " );
	}

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.playlist_fragment, container, false);
		
		DisplayMetrics metrics = new DisplayMetrics();
	    getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
	    // Must be read before the first buildList, which scales margins and heights by it.
	    mDensity=metrics.density;   
	    
	    rootPlaylist =(LinearLayout)view.findViewById(R.id.lstVideosCurrentPlaylist);
	    bfirstInit = true;
		// The first build happens 300 ms after the view is made, not inside onCreateView.
		handler.postDelayed(rGetPlaylist, 300);
		// Needs the activity's views, and runs before the delayed first buildList reads
		// modeTablette.
		is720p();
		
		return view;
	}
	
	
	
	/**
	 * Replaces every row with one per song of lstSongs and fills fresh id lists, so ids from an
	 * earlier build stop resolving. Each row is a RelativeLayout with a cover image on the left
	 * and, to its right, a vertical block holding title and duration. The ids come from ViewId so
	 * that the RIGHT_OF rule and later findViewById lookups can find each view.
	 */
	private void buildList(){
		
        rootPlaylist.removeAllViews();
    	
        lstIdLine = new ArrayList();
        lstIdTexts = new ArrayList();
        lstIdCover = new ArrayList();
                
    	for(int i =0;i<lstSongs.size();i++){
        	
    		Song song = (Song)lstSongs.get(i);
        	
        	// We prepare the new line
        	newLine = new RelativeLayout(view.getContext());
        	int idLine = ViewId.getInstance().getUniqueId();
        	newLine.setId(idLine);
        	lstIdLine.add(idLine);
    		RelativeLayout.LayoutParams paramsLine = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    		newLine.setLayoutParams(paramsLine);            		
    		        		
    		
    		// MANAGE EVENT CLICK
    		newLine.setOnClickListener(new View.OnClickListener() { 	
            	public void onClick(View v) {
            		
            		// Kept in a field because the dialog listener runs later and must know which
            		// row was clicked.
            		viewTexts = v;    

            		// Highlights the row while the dialog is open.
            		v.setBackgroundColor(getResources().getColor(R.color.soft_grey));
            		final AlertDialog dlg = new AlertDialog.Builder(getActivity()).setTitle(R.string.playlistAction).setItems(R.array.actionCurrentPlaylist, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        	
                        	// The row's index in lstIdLine equals its song's position in
                        	// functions.currentPlaylist, which is what the service and list calls
                        	// below take.
                        	int positionSelectedLine = getIdPosition(viewTexts.getId(),lstIdLine);
                        	// which is the index of the chosen entry in
                        	// R.array.actionCurrentPlaylist; entry 0 starts playback at this
                        	// position through the service.
                        	if(which == 0)
                        	{
                        		viewTexts.setBackgroundColor(getResources().getColor(R.color.transparent_color));      
                        		try {
                        			if(functions.mPublicService!=null)
                        				functions.mPublicService.playSongFromPlaylist(positionSelectedLine);
								} catch (Exception e) {
									e.printStackTrace();
								}
                        	}
	                        else if(which == 1) // Add to playlist
	                        {                         	
	                        	viewTexts.setBackgroundColor(getResources().getColor(R.color.transparent_color));
	                        	// Stored in a field because the wheel's save listener appends it
	                        	// later.
	                        	selectedSong   = functions.currentPlaylist.get(positionSelectedLine);
	                        	
	                        	File repertoire = new File(Constantes.FOLDER_PLAYLIST_SD);
	                        	// listFiles returns null when the folder is missing or unreadable,
	                        	// and then no dialog opens.
	                        	File[] list     = repertoire.listFiles();
	                        	
	                        	if (list!=null)
	                        	{
	                        		// Names keep the file list order, which becomes the wheel's
	                        		// item order.
	                        		tabPlaylistName    = new String[list.length]; 
		                        	
		                        	// Getting the different playlist name
		                        	for ( int i = 0; i < list.length; i++ )
		                        	{
		                        		// Only a trailing .xml is stripped, e.g. rock.xml shows as
		                        		// rock; addSongToPLaylist adds the extension back.
		                        		String playlistName = list[i].getName().replaceAll("\\.xml$", "");  
		                        		tabPlaylistName[i] = playlistName;
		                        	}
		                        	
		                        	// Getting the alert dialog and its wheel.
		                        	wheelAdapter = new ArrayWheelAdapter<String>(getActivity(), tabPlaylistName);  
		                        	prepareAlertDialog(getString(R.string.selectPlaylist),wheelAdapter);
	                        	}
	                        	
	                        }
	                        else if(which == 2) // Delete
	                        {                   		
	                        	try { 
		                        	if(functions.mPublicService!=null)
		                        	{
		                        		// Clearing the remembered cover means the next
		                        		// resetCurrentSong changes no image.
		                        		idLastCoverImg = 0;
		                        		functions.mPublicService.removeFromCurrentPlaylist(positionSelectedLine);
		                        		// The rows are cleared here because rGetPlaylist only
		                        		// rebuilds a non-empty list.
		                        		if(functions.currentPlaylist.size()==0)
				                            rootPlaylist.removeAllViews(); 
		                        	}

								} catch (Exception e) {
									e.printStackTrace();
								}
	                        }
	                        else if(which == 3) // Search on Youtube
	                        {   
	                        	viewTexts.setBackgroundColor(getResources().getColor(R.color.transparent_color));  
	                        	Song selectedSong = (Song)functions.currentPlaylist.get(positionSelectedLine);
	                        	String artistName = selectedSong.getArtistName();
	                        	// An empty artist name falls back to the song name as the search
	                        	// text.
	                        	if("".equals(artistName))
	                        	{
	                        		artistName = selectedSong.getSongName();
	                        	}	                        	
	                        	
	                        	Intent i = new Intent(getActivity(), YoutubeResult.class);
	                        	i.putExtra("artist", artistName);
	                        	startActivity(i);
	                        	
	                        }
	                        else if(which == 4) // Set album cover 
	                        {
	                        	viewTexts.setBackgroundColor(getResources().getColor(R.color.transparent_color));  	                        	
	                        	Song selectedSong = (Song)functions.currentPlaylist.get(positionSelectedLine);
	                        	

	                        	String artistName   = selectedSong.getArtistName(); 
	                        	String album    	= selectedSong.getAlbum();
	                        	String coverPath    = selectedSong.getSongThumb();
	                        	
	                        	
	                        	// Only opens the album activity when artist and album are not
	                        	// empty and the thumbnail is present and not empty; otherwise an
	                        	// error toast is shown.
	                        	if(!"".equals(artistName) && !"".equals(album) && coverPath != null && !"".equals(coverPath))
	                        	{
	                        		Intent i = new Intent(getActivity(), selectTrackAlbumActivity.class);
		                        	i.putExtra("mArtist", artistName);
		                        	i.putExtra("mAlbum", album);
		                        	i.putExtra("mCoverPath", coverPath);	                        	
		                        	startActivity(i);
	                        	}
	                        	else
	                        	{
	                        		Toast.makeText(getActivity(), getString(R.string.sameArtistError),Toast.LENGTH_LONG).show();
	                        	}
          
	                        }	                        
                            
                        }
                    }).create();
            		
            		// Cancelling, e.g. with the back key, only removes the highlight.
            		dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
        			    public void onCancel(DialogInterface dialog) {
        			    	viewTexts.setBackgroundColor(getResources().getColor(R.color.transparent_color));      
        			    }
        			}); 
            		dlg.show();

            	}
        	});              		
    		
    		
    		ImageView imgVideo = new ImageView(view.getContext());
			int idCover = ViewId.getInstance().getUniqueId();
			imgVideo.setId(idCover);
			lstIdCover.add(idCover);
			
			int imageWidth;
			int imageHeight;
			// Tablet covers are 45 dp square and phone covers 30 dp; applyDimension turns dp into
			// pixels, e.g. 30 dp at density 2 gives 60 px.
			if(modeTablette)
			{
				imageWidth  = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,45, getResources().getDisplayMetrics());
				imageHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,45, getResources().getDisplayMetrics());
			}
			else
			{
				imageWidth  = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,30, getResources().getDisplayMetrics());
				imageHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,30, getResources().getDisplayMetrics());
			}
			RelativeLayout.LayoutParams paramsImg = new RelativeLayout.LayoutParams(imageWidth, imageHeight);
			paramsImg.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			paramsImg.leftMargin =(int)(5*mDensity); 
			// setMargins overwrites all four margins, reusing the left one just computed; the top
			// margin of 10 is in raw pixels.
			paramsImg.setMargins(paramsImg.leftMargin, 10, 0, 0);
			imgVideo.setLayoutParams(paramsImg);
			// Every row starts with the generic album icon; setCurrentSong later swaps in the play
			// icon for the playing row.
			imgVideo.setImageResource(getResources().getIdentifier("album_small", "drawable", getActivity().getPackageName()));
			
            newLine.addView(imgVideo);            
					
			texts = new LinearLayout(view.getContext());
			int idTexts = ViewId.getInstance().getUniqueId();
			texts.setId(idTexts);
			lstIdTexts.add(idTexts);
			texts.setOrientation(LinearLayout.VERTICAL);
			RelativeLayout.LayoutParams paramsTexts = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			// Uses the unique id set on imgVideo above to place the text block to its right.
			paramsTexts.addRule(RelativeLayout.RIGHT_OF,imgVideo.getId());
			
			paramsTexts.setMargins(0, (int)(7*mDensity), 0, 0);
			texts.setLayoutParams(paramsTexts);
			
			txtTitle = new TextView(view.getContext());
			int idTitle = ViewId.getInstance().getUniqueId();
			txtTitle.setId(idTitle);
			txtTitle.setShadowLayer(2, 1, 1, getResources().getColor(R.drawable.timecode_shadow));
			// Title height is fixed in pixels from dp: 26 on tablets, 18 on phones, e.g. 36 px for
			// a phone at density 2.
			int Heighttext;
			if(modeTablette)
			{
				txtTitle.setTextSize(20);
				Heighttext =  (int)(26*mDensity);
			}
			else
			{
				txtTitle.setTextSize(14);
				Heighttext =  (int)(18*mDensity);
			}
			
		
			LinearLayout.LayoutParams paramsTitle = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Heighttext);
			paramsTitle.leftMargin =(int)(2*mDensity); 
			txtTitle.setLayoutParams(paramsTitle);
			
			txtDuration = new TextView(view.getContext());
			txtDuration.setTextColor(getResources().getColor(R.color.honeycombish_blue));
			
			if(modeTablette)
			{
				txtDuration.setTextSize(18);				
			}
			else
			{
				txtDuration.setTextSize(12);
			}
			
		
			LinearLayout.LayoutParams paramsPath = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			paramsPath.leftMargin =(int)(2*mDensity);
			// The negative top margin pulls the duration 4 dp up toward the title, and the 40 dp
			// right margin keeps it clear of the row's right edge.
			paramsPath.topMargin =(int)(-4*mDensity); 
			paramsPath.rightMargin =(int)(40*mDensity);
			txtDuration.setLayoutParams(paramsPath);
			
			String title = song.getSongName();
			// Title reads "song" alone, or "song - artist" when the artist name is not empty.
			if(!"".equals(song.getArtistName()))
			{
				title = title+" - "+song.getArtistName();	
			}
			txtTitle.setText(title);	
			
			txtDuration.setText(song.getSongDuration());
			
			texts.addView(txtTitle);	
			texts.addView(txtDuration);			
			newLine.addView(texts);
			rootPlaylist.addView(newLine);
        }					
	}	
	
	
	
	/**
	 * Linear search returning the first index whose Integer equals id, or -1 when the id is absent
	 * or the list is empty.
	 */
	private int getIdPosition(int id,ArrayList theList)
	{
		int position = -1;
		
		for(int i = 0;i<theList.size();i++)
		{
			int idInList = (Integer)theList.get(i);
			if(idInList==id)
			{
				position = i;
				break;
			}			
		}		
		return position;
	}
	
	
	
    /**
     * Restores the previous playing cover, then finds the cover at functions.posCurrentSong
     * through lstIdCover and shows the play icon, remembering its id. posCurrentSong must be below
     * the number of covers or get throws, which the polling runnable catches. The view is looked
     * up through the activity, so it is found only while the rows are attached.
     */
    private void setCurrentSong()
    {
    	resetCurrentSong();
		int idImg = (Integer)lstIdCover.get(functions.posCurrentSong);
		ImageView imgCurrentCover = (ImageView)getActivity().findViewById(idImg);
		if(imgCurrentCover!=null)
		{
			imgCurrentCover.setImageResource(getResources().getIdentifier("play", "drawable", getActivity().getPackageName()));
			idLastCoverImg = idImg;
		}
    }
    
    /**
     * Puts the album icon back on the cover last marked as playing; an id of 0 means none is
     * marked. Exceptions are logged, not raised, so the poll carries on.
     */
    private void resetCurrentSong()
    {
    	try{
    		if(idLastCoverImg !=0  && getActivity().findViewById(idLastCoverImg)!=null)
    		{
    			ImageView imgLastCover = (ImageView)getActivity().findViewById(idLastCoverImg); 					
    			imgLastCover.setImageResource(getResources().getIdentifier("album_small", "drawable", getActivity().getPackageName()));
    		}	
    	} catch (Exception e) {
			e.printStackTrace();
		}
    	
    }	    
    
    
    // ****** is the device a tablette 720p ?
    private void is720p()
    {
    	// The tablet layout is detected by the presence of this ViewPager in the activity;
    	// modeTablette stays false otherwise.
    	ViewPager pager720 = (ViewPager) getActivity().findViewById(R.id.viewpager720PLAND); 
    	if(pager720!=null)
			modeTablette = true;
    }    
    
    
    
    // Polls the shared playlist state every 300 ms and refreshes the list and the current song
    final Runnable rGetPlaylist = new Runnable() 
	{ 
		public void run() {
			
			try
			{				
				// bfirstInit is cleared on the first run whatever happens, but
				// isCurrentlaylistModified is only cleared after a non-empty build, so while the
				// list is empty the check repeats on each poll.
				if(functions.isCurrentlaylistModified || bfirstInit)
				{
					bfirstInit = false;
					lstSongs = functions.currentPlaylist;
					
					if(lstSongs!=null && lstSongs.size()>0)
					{
					    buildList();					   
					    functions.isCurrentlaylistModified = false;
					    // A rebuild gives every cover the album icon, so the current track is
					    // flagged to be marked again.
					    functions.isCurrentTrackChanged = true;
					}				
				}
							
				if(functions.mPublicService!=null){
                  
	                   // The current track is only marked while getCurrentPlayState returns 1;
	                   // otherwise the flag stays set and a later poll retries.
	                   if(functions.isCurrentTrackChanged && functions.mPublicService.getCurrentPlayState() == 1)
	                   {
		                    setCurrentSong();
		                    functions.isCurrentTrackChanged = false;
	                   }
	                   else if(functions.isStopped)
	                   {
	                	    functions.isStopped = false;
	                		resetCurrentSong();
	                   }	                   
				}
				
				// Clearing the shared playlist empties the rows here, since the rebuild branch
				// skips empty lists.
				if(functions.isPlaylistCleared)
				{
					functions.isPlaylistCleared = false;
					rootPlaylist.removeAllViews(); 
				}
				
				
			}
			catch(Exception e)
			{
				e.printStackTrace();			
			}
			finally
			{
				// A failed poll does not end the polling.
				handler.postDelayed(rGetPlaylist, 300);
			}
		} 
	};	    
    


	@Override
	public void onResume() {
		super.onResume();
	}
	
	
	@Override
	public void onStart() {
		super.onStart();
	}	
	
	private WheelView myWheel;
	ArrayWheelAdapter<String> wheelAdapter;
	
	AlertDialog alertDialog;
	/**
	 * Saved playlist names in the wheel's item order; the save listener indexes it with the
	 * wheel's current item.
	 */
	String[] tabPlaylistName;
	Song selectedSong;	
	private TextView wheelTitle ;
	ImageView delete;
	Context mContext;	
	
	/**
	 * Inflates the wheel layout in the custom dialog theme, gives the wheel the adapter, and wires
	 * the layout's own save and cancel image buttons, which close the dialog themselves. The title
	 * is set after show, on the inflated view.
	 */
	private void prepareAlertDialog(String title,AbstractWheelAdapter adapter) {
       
		
		Context ctw = new ContextThemeWrapper(getActivity(), R.style.ThemeDialogCustom);

		LayoutInflater li =  (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		View wheel = View.inflate(new ContextThemeWrapper(getActivity(), R.style.ThemeDialogCustom), R.layout.wheel, null);
		
		myWheel = (WheelView) wheel.findViewById(R.id.hour);
		myWheel.setViewAdapter(adapter);
		
		
		AlertDialog.Builder builder = new AlertDialog.Builder(ctw);
		builder.setView(wheel);
		
        // Tie the buttons to the save and cancel actions
		alertDialog = builder.create();
		ImageButton saveButton = (ImageButton)wheel.findViewById(R.id.bSave); 
		ImageButton cancelButton = (ImageButton)wheel.findViewById(R.id.bCancel);
		
		
		saveButton.setOnClickListener(wheelSaveButton_listener);
		cancelButton.setOnClickListener(wheelCancelButton_listener);	
		alertDialog.show();
		

		wheelTitle = (TextView)wheel.findViewById(R.id.wheelTitle);
		wheelTitle.setText(title);

	}
	
	private View.OnClickListener wheelSaveButton_listener = new View.OnClickListener() {
	    public void onClick(View v) {
	    	try{
	    		
	        	// The wheel index maps straight to tabPlaylistName because the adapter was built
	        	// from that same array.
	        	String selectedPlaylistName = tabPlaylistName[myWheel.getCurrentItem()];
	        	addSongToPLaylist(selectedPlaylistName);
	        	
	    	}catch(Exception e){
	    		// Any failure, including the file write, shows a not-saved toast; finally closes
	    		// the dialog in both cases.
	    		e.printStackTrace();
	    		Toast.makeText(getActivity(), R.string.playlistNotSaved, Toast.LENGTH_LONG).show();
	    	}
	    	finally {
	    		alertDialog.dismiss();
			}
	        
	    }
	};
	
	private View.OnClickListener wheelCancelButton_listener = new View.OnClickListener() {
	    public void onClick(View v) { 
	        alertDialog.dismiss();
	    }
	};
	
	/**
	 * Loads the named saved playlist, appends selectedSong, recomputes the total duration from all
	 * its songs and rewrites the file; exceptions reach the save listener, which reports them.
	 */
	private void addSongToPLaylist(String playlistName) throws Exception
	{
		// The .xml extension stripped for display is added back to find the file.
		Playlist playlist = ContainerData.getPlaylist(playlistName+".xml");
		playlist.getSongs().add(selectedSong);		
		playlist.setDuration(Utils.getPlaylistDuration(playlist.getSongs()));
		PlaylistWriter.writePlaylist(playlist, playlistName+".xml");		
		Toast.makeText(getActivity(), selectedSong.getSongName()+" "+getString(R.string.addSongToPlaylistConfirm)+" "+playlistName, Toast.LENGTH_SHORT).show();	
	}	
	
}
