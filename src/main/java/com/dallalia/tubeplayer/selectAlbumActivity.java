/*
 * Lists the albums in the device's external media store, one row per album showing artist, album
 * name and a scaled cover image, once it has checked that external storage is mounted. Tapping a
 * row reads the album, artist and cover path from the adapter's cursor at that position. It
 * decodes the cover, or a bundled default image, into PNG bytes and starts
 * selectTrackAlbumActivity for a result with these as extras. When that activity returns
 * RESULT_OK, this one finishes too, so the user is not sent back to the album list.
 */
package com.dallalia.tubeplayer;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio;
import android.provider.MediaStore.Audio.Media;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.SimpleCursorAdapter.ViewBinder;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

public class selectAlbumActivity extends ListActivity implements TextWatcher {
    private SimpleCursorAdapter mAdapter;
    /**
     * Supplies the text that refreshListView passes to createCursor.
     */
    private TextView mFilter;
    private boolean mShowAll;
    private boolean mWasGetContentIntent;

	private static final int CMD_ABOUT = 1;
	private static final int CMD_SHOW_ALL = 2;
	private static final int REQUEST_CODE_EDIT = 1;
	private static final int CMD_EDIT = 3;
	private static final int CMD_DELETE = 4;
	
	public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        mShowAll = false;
        
        // Read-only and shared states get their own messages before the general not-mounted check;
        // otherwise they would fall into "No SD Card mounted". In these three cases no layout or
        // adapter is set up.
        String status = Environment.getExternalStorageState();
        if (status.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
            
            Toast.makeText(selectAlbumActivity.this,"SD Card is readOnly",Toast.LENGTH_LONG).show();
			
        } else if (status.equals(Environment.MEDIA_SHARED)) {
            
            Toast.makeText(selectAlbumActivity.this,"SD Card is shared",Toast.LENGTH_LONG).show();
			
        } else if (!status.equals(Environment.MEDIA_MOUNTED)) {
            
            Toast.makeText(selectAlbumActivity.this,"No SD Card mounted",Toast.LENGTH_LONG).show();
        } else {
        	setContentView(R.layout.media_select);
        	try {
        		// The adapter pairs from and to arrays by index: ARTIST goes to row_artist, ALBUM
        		// to row_album and _ID to row_icon, while ALBUM_ART has no view. The icon is drawn
        		// by the binder below, not from _ID. The query inside createCursor may throw the
        		// two exceptions caught here.
        		mAdapter = new SimpleCursorAdapter(this,
        				R.layout.media_select_row, createCursor(""),
        				new String[] {Audio.AudioColumns.ARTIST, Audio.AudioColumns.ALBUM,Media._ID,Audio.Albums.ALBUM_ART }, new int[] { R.id.row_artist, R.id.row_album, R.id.row_icon });
        		setListAdapter(mAdapter);
        		getListView().setOnItemClickListener(new OnItemClickListener() {
        			public void onItemClick(AdapterView av, View v, int i, long id) {
        				// actionSelectedFile reads the cursor's current row, so the cursor must be
        				// moved to the tapped position first.
        				mAdapter.getCursor().moveToPosition(i);
        				actionSelectedFile ();
        			}
        		});
        	} catch (SecurityException ex) {
        		Log.e("megabeat", ex.toString());
        	} catch (IllegalArgumentException ex) {
        		Log.e("megabeat", ex.toString());
        	}
        	// Without a cursor there is no list to bind.
        	if (mAdapter == null) return;
        	
        	
        	 // Returning true only for the icon view makes the adapter skip its own binding there;
        	 // returning false lets it fill in the artist and album text as usual.
        	 mAdapter.setViewBinder(new ViewBinder() {
             	
            	public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
            		
            		boolean ret = false;
            		
            		if (view.getId() == R.id.row_icon) {
            			setSoundIconFromCursor((ImageView) view, cursor);
            			ret = true;
            		}
            		return ret;
            	}
            });
        	registerForContextMenu(getListView());
        }
    }
    
    private void actionSelectedFile () {
    	
    	Cursor c = mAdapter.getCursor();
    	// The Or-Throw lookups fail at once if the query lacks these columns.
    	int cAlbumPos = c.getColumnIndexOrThrow(Audio.AudioColumns.ALBUM);
    	int cArtistPos = c.getColumnIndexOrThrow(Audio.AudioColumns.ARTIST);
    	
    	
    	String s1 = c.getString(cAlbumPos);
		String s2 = c.getString(cArtistPos);
		
		
		String coverPath = c.getString(c.getColumnIndex(Audio.Albums.ALBUM_ART)); 
		
		//prepare the image and pass it to next activity
  	  	BitmapFactory.Options options=new BitmapFactory.Options();
		// Requests a reduced-size decode to save memory; an unreadable file gives null, which is
		// handled below.
		options.inSampleSize = 3;
		Bitmap myBmp = BitmapFactory.decodeFile(coverPath,options);
		
	    // The fallback means compress below always has a bitmap and a picture is always sent.
	    if (myBmp==null)
	    {
	    	 myBmp = BitmapFactory.decodeResource(getResources(), R.drawable.album);
	    }
	    
  	  ByteArrayOutputStream baos = new ByteArrayOutputStream();  
      // PNG is lossless, so the picture survives the byte-array round trip unchanged; the quality
      // argument has no effect for this format.
      myBmp.compress(Bitmap.CompressFormat.PNG, 100, baos);  
      byte[] bPicMemory = baos.toByteArray(); 
      
    	Intent intent = new Intent(getBaseContext(), selectTrackAlbumActivity.class);
    	 intent.putExtra("mAlbum", s1);
    	 intent.putExtra("mArtist", s2);
    	 intent.putExtra("mPic",bPicMemory);
    	 intent.putExtra("mCoverPath", coverPath);
    	 
		// The request code lets onActivityResult tell this child's return apart from any other.
		startActivityForResult(intent, Constantes.EXIT_PARENT_ACTIVITY);
	}
	
	
	
	  @Override
	  protected void onActivityResult(int requestCode, int resultCode,
	          Intent data) {

		   // Only a RESULT_OK from the track screen closes this activity; a cancel or back press
		   // leaves the album list open.
		   if(requestCode == Constantes.EXIT_PARENT_ACTIVITY){
	            if(resultCode==RESULT_OK){
	                 finish();
	            }

	       }
	    }        
	/**
     * Shows the album cover of the row, or the default album image if the cover can't be decoded.
     */
    private void setSoundIconFromCursor(ImageView iv, Cursor c) {
    	// The cover path comes from the ALBUM_ART column directly, because the column bound to
    	// this view is _ID.
    	String coverPath = c.getString(c.getColumnIndex(Audio.Albums.ALBUM_ART)); 
    	DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		
		
		Drawable.createFromPath(coverPath); 
		
		BitmapFactory.Options options=new BitmapFactory.Options();
		options.inSampleSize = 3;
		Bitmap myBmp = BitmapFactory.decodeFile(coverPath,options);
		
		
			if (myBmp!=null)
			{
				// Converts 80 dp to pixels; at a density of 1.5 this gives a 120 by 120 pixel
				// square, and the aspect ratio is not kept.
				int val = (int)(80 * metrics.density);
				Bitmap myScaledBmp = Bitmap.createScaledBitmap(myBmp,val,val,true);
			
				Drawable d = new BitmapDrawable(myScaledBmp);
				iv.setImageDrawable(d);
			}
			else
			{
				// Uses the bundled default image when the cover path is missing or can't be
				// decoded, sized the same way.
				myBmp = BitmapFactory.decodeResource(getResources(), R.drawable.album);;
				if (myBmp!=null)
				{
					int val = (int)(80 * metrics.density);
					Bitmap myScaledBmp = Bitmap.createScaledBitmap(myBmp,val,val,true);
					Drawable noImgAlbum=new BitmapDrawable(myScaledBmp) ;
                    iv.setImageDrawable(noImgAlbum);
				}
			}
    }

    
    /**
     * @return A cursor over all albums on external storage; the filter is not applied
     */
    Cursor createCursor(String filter) {
        ArrayList<String> args = new ArrayList<String>();
        
        if (mShowAll) 
        {
            args.add("%");
        } 
        else 
        {
            args.add("%");
        }
        
        // Rows are sorted by album name in ascending order.
        String sortOrder = Audio.AudioColumns.ALBUM + " ASC";
        String[] columns = { Media._ID, Audio.AudioColumns.ALBUM,Audio.AudioColumns.ARTIST ,Audio.Albums.ALBUM_ART};
        
        // With no selection, every album in the external store is returned; managedQuery ties the
        // cursor's lifecycle to this activity.
        Cursor c = managedQuery(Audio.Albums.EXTERNAL_CONTENT_URI, columns, null, null, sortOrder);

        return c;
    }

    /**
     * The last entry is a quoted URI, so each row carries its source URI as a constant text
     * column. This lets rows from internal and external queries be told apart.
     */
    private static final String[] INTERNAL_COLUMNS = new String[] {
        BaseColumns._ID,
        MediaStore.MediaColumns.DATA,
        MediaStore.MediaColumns.TITLE,
        MediaStore.Audio.Media.ARTIST,
        MediaStore.Audio.Media.ALBUM,
        MediaStore.Audio.Albums.ALBUM_ART,
        "\"" + MediaStore.Audio.Media.INTERNAL_CONTENT_URI + "\""
    };
    private static final String[] EXTERNAL_COLUMNS = new String[] {
        BaseColumns._ID,
        MediaStore.MediaColumns.DATA,
        MediaStore.MediaColumns.TITLE,
        MediaStore.Audio.Media.ARTIST,
        MediaStore.Audio.Media.ALBUM,
        MediaStore.Audio.Albums.ALBUM_ART,
        "\"" + MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "\""
    };
    /**
     * The where clause and its arguments are passed through unchanged; results are ordered by
     * title key.
     */
    private Cursor getInternalAudioCursor(String where, String[] whereArgs) {
       return managedQuery(MediaStore.Audio.Media.INTERNAL_CONTENT_URI,
                                INTERNAL_COLUMNS,
                                where,
                                whereArgs,
                                MediaStore.Audio.Media.TITLE_KEY);
    }

    private Cursor getExternalAudioCursor(String where, String[] whereArgs) {
        return managedQuery(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                                EXTERNAL_COLUMNS,
                                where,
                                whereArgs,
                                MediaStore.Audio.Media.TITLE_KEY);
    }
    
	/**
	 * Each edit of the watched text requeries the list.
	 */
	public void afterTextChanged(Editable s) {
		refreshListView();
	}

	/**
	 * changeCursor swaps in the new cursor and closes the old one.
	 */
	private void refreshListView (){
	    String filterstring = mFilter.getText().toString();
        mAdapter.changeCursor(createCursor(filterstring));
	}
	
	/**
	 * No action is needed here; the method exists because TextWatcher requires it.
	 */
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		
	}

	public void onTextChanged(CharSequence s, int start, int before, int count) {
		
	}   
}
