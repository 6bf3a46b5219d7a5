/*
 * Lets the user remove songs from one saved playlist. onCreate loads the playlist named by the
 * "xmlFileName" extra through ContainerData.getPlaylist, then builds one row per song with a
 * title, a duration and a trash icon. Tapping a trash icon only hides its row and records the
 * song's position. savePlaylist takes a View, so a layout click can call it; it drops the recorded
 * songs, recomputes the duration, writes the file and closes the activity.
 */
package com.dallalia.tubeplayer;

import android.app.Activity;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;

public class EditPlaylist extends Activity {

	private LinearLayout rootVideos;
	private ArrayList<Song> lstSongs;
	
	private int idLineToDelete;
	
	private Playlist playlist;
	
	/**
	 * lstIdLine and lstIdDelete share an index with lstSongs: entry i holds the view id of row i
	 * and of its trash icon. The click handler relies on that alignment.
	 */
	private ArrayList lstIdLine;
	private ArrayList lstIdDelete;
	/**
	 * Holds song positions in lstSongs, not view ids. They are applied only when the playlist is
	 * saved.
	 */
	private ArrayList lstPositionToDelete;
	
	RelativeLayout newLine;
	
	ImageView imgVideo;
	LinearLayout texts;
	TextView txtTitle, txtDuration;
	ImageView delete;

	
    private String playlistName;
    private ArrayList<String> lstSongTitleFinal;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.edit_playlist);

		//getting DPI phone 
		DisplayMetrics metrics = new DisplayMetrics();
		// The density turns dp values into pixels. For example, a density of 2.0 gives a row
		// height of 65 * 2 = 130 px.
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		mDensity = metrics.density;
     
		
		Bundle extras = getIntent().getExtras();
		// The name is relative to the playlist folder, because getPlaylist prepends
		// FOLDER_PLAYLIST_SD. The intent must carry extras.
		this.playlistName = extras.getString("xmlFileName");
		
		//getting the playlist 
		playlist = ContainerData.getPlaylist(playlistName);
		// A missing or unreadable playlist file has nothing to edit.
		if (playlist == null) {
			finish();
			return;
		}
		lstSongs = playlist.getSongs();
		
		rootVideos = (LinearLayout) findViewById(R.id.lstVideosPlaylist);
		
		lstIdLine = new ArrayList();
		lstIdDelete = new ArrayList();
		lstSongTitleFinal = new ArrayList<String>();
		lstPositionToDelete = new ArrayList();
        
		
		// This must run after the id lists exist, because every row adds its ids to them.
		buildList();
		
	}
	
	
	
	//corps de la fonction liste
	private void buildList() {
		
		for(int i=0; i<lstSongs.size(); i++){
			
			Song song = lstSongs.get(i);
			
			//creation layout
			newLine = new RelativeLayout(this);
			
			// The row id is kept so that a trash click can find this row and remove it from
			// rootVideos.
			int idLine = ViewId.getInstance().getUniqueId();
			newLine.setId(idLine);
			lstIdLine.add(idLine);
			RelativeLayout.LayoutParams paramsLine = new RelativeLayout.LayoutParams(
	    	        RelativeLayout.LayoutParams.WRAP_CONTENT,
	    	        (int) (65 * mDensity));
			paramsLine.setMargins(0, 0, 0, 0);
			newLine.setLayoutParams(paramsLine);

			//creation imageview
			ImageView imgVideo = new ImageView(this);
			imgVideo.setId(ViewId.getInstance().getUniqueId());
			// applyDimension gives the same dp-to-pixel result as multiplying by mDensity.
			int imageWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics());
			int imageHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics());
			RelativeLayout.LayoutParams paramsImg = new RelativeLayout.LayoutParams(
	    	        imageWidth,
	    	        imageHeight);
			paramsImg.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			paramsImg.leftMargin = (int) (5* mDensity);
			imgVideo.setLayoutParams(paramsImg);
			imgVideo.setImageResource(getResources().getIdentifier("album_small", "drawable", getPackageName()));
			newLine.addView(imgVideo);	
			
			//creating layout text
			texts = new LinearLayout(this);
			texts.setOrientation(LinearLayout.VERTICAL);
			
			RelativeLayout.LayoutParams paramsTexts = new RelativeLayout.LayoutParams(
	    	        RelativeLayout.LayoutParams.WRAP_CONTENT,
	    	        RelativeLayout.LayoutParams.WRAP_CONTENT);
			// RIGHT_OF anchors to the image's id, so setId on the image must come before this
			// rule.
			paramsTexts.addRule(RelativeLayout.RIGHT_OF, imgVideo.getId());
			texts.setLayoutParams(paramsTexts);
			
			
			//title textview
			txtTitle = new TextView(this);
			int idTitle = ViewId.getInstance().getUniqueId();
			txtTitle.setId(idTitle);
			txtTitle.setTextSize(16);
		    LinearLayout.LayoutParams paramsTitle = new LinearLayout.LayoutParams(
		    	        LinearLayout.LayoutParams.WRAP_CONTENT,
		    	        LinearLayout.LayoutParams.WRAP_CONTENT);
		    paramsTitle.leftMargin = (int) (2 * mDensity);
		    txtTitle.setLayoutParams(paramsTitle);
		    
		    //formatting title
		   String title = song.getSongName();
	       // The artist is appended only when it is not empty. For example, "Song" and "Band" give
	       // "Song - Band".
	       if(!"".equals(song.getArtistName())){
	        	title += " - "+ song.getArtistName(); 
	       }
	       txtTitle.setText(title);
	     
	     //duration textview-------------------------
		 txtDuration = new TextView(this);
		 txtDuration.setTextColor(getResources().getColor(R.color.honeycombish_blue));
		 txtDuration.setTextSize(12);
		 LinearLayout.LayoutParams paramsPath = new LinearLayout.LayoutParams(
		    	        LinearLayout.LayoutParams.WRAP_CONTENT,
		    	        LinearLayout.LayoutParams.WRAP_CONTENT);
		 paramsPath.leftMargin = (int) (2 * mDensity);
		 // The negative top margin pulls the duration up under the title.
		 paramsPath.topMargin = (int) (-4 * mDensity);
		 paramsPath.height = (int) (30 * mDensity);
		 paramsPath.rightMargin = (int) (40 * mDensity);
		 txtDuration.setLayoutParams(paramsPath);
		 txtDuration.setText(song.getSongDuration());
			
		//adding textviews
		 texts.addView(txtTitle);
		 texts.addView(txtDuration);
		 newLine.addView(texts);
			
			//creating imageview delete 
			delete = new ImageView(this);
			int deleteId = ViewId.getInstance().getUniqueId();
			delete.setId(deleteId);
			lstIdDelete.add(deleteId);
			delete.setImageResource(getResources().getIdentifier("trash", "drawable", getPackageName()));
			RelativeLayout.LayoutParams paramsDelete = new RelativeLayout.LayoutParams(
	    	        RelativeLayout.LayoutParams.WRAP_CONTENT,
	    	        RelativeLayout.LayoutParams.WRAP_CONTENT);
			paramsDelete.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			paramsDelete.addRule(RelativeLayout.CENTER_VERTICAL);
			
			paramsDelete.setMargins(0, 0, 20, 0);
			delete.setLayoutParams(paramsDelete);
			
			//adding event for delete the song
			delete.setOnClickListener(new View.OnClickListener() {
			    @Override
			    public void onClick(View v) {
			    	
			    	// The clicked icon's id is looked up in lstIdDelete, and the same index in
			    	// lstIdLine gives its row. For example, the third trash icon yields position
			    	// 2.
			    	int positionDelete = getIdPosition(v.getId(), lstIdDelete);
			    	
			    	idLineToDelete = (Integer) lstIdLine.get(positionDelete);
			    	
			    	//removing from the layout
			    	rootVideos.removeView(findViewById(idLineToDelete));
			    	
			    	//adding position to the list 
			    	lstPositionToDelete.add(positionDelete);
			    }
			});
			
			newLine.addView(delete);	
			rootVideos.addView(newLine);
			
	     }
	}
	
	
	//----------------------------------------------------
		
	private int getIdPosition(int id, ArrayList theList){
		// The method returns -1 when the id is not in the list.
		int pos = -1;
		
		int idInList;
		for(int j = 0; j < theList.size(); j++){
			idInList= (Integer) theList.get(j);
			if(idInList == id){
				pos = j;
				break;		
			}
		}		
		return pos;
	}
	
	//-----------------------------------------------------
	
	
	/*****************************************
	 * save the current playlist  
	 ********************************************/
	 public void savePlaylist(View view) {
		 try {
			 try{
				 // remove selected songs, highest position first so the others keep their index
				 Collections.sort(lstPositionToDelete, Collections.reverseOrder());
				 for (int i = 0; i < lstPositionToDelete.size(); i++) {
					 // The int cast selects remove(int index) rather than remove(Object). For
					 // example, positions [0, 2] sort to [2, 0]: removing 2 first leaves index 0
					 // pointing at the right song.
					 lstSongs.remove((int) (Integer) lstPositionToDelete.get(i));
				 } 
				 
				 //updating the playlist
				 playlist.setSongs(lstSongs);
				 
				 // The duration is recomputed from the songs that remain.
				 playlist.setDuration(Utils.getPlaylistDuration(lstSongs));
				 
				 //save changes in file 
				 PlaylistWriter.writePlaylist(playlist, playlistName);
	        	 
	            } catch(Exception ee){
                   ee.printStackTrace();
                   Toast.makeText(this, R.string.playlistNotSaved, Toast.LENGTH_LONG).show();
	             }
		  }finally{
	        	 // The activity closes even if saving failed, after its toast.
	        	 finish();
	      }	    	 
	} 
	
	
	 /**
	  * The value stays 1 until onCreate reads the real density.
	  */
	 private float mDensity = 1f; //pixel density of the device for margins and padding 
	
}
