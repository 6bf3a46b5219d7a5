/*
 * Holds the app's shared constants: folders and cache files under the external storage root,
 * playback states, processing result codes, buffering and download tuning values, and audio
 * quality levels.
 */
package com.dallalia.tubeplayer;

import android.os.Environment;

public class Constantes {
	
	
	/**
	 * Each path is built once, when the class loads, from the storage root and ends in "/" so a
	 * file name can be appended directly, as the cache files below do.
	 */
	public static final String FOLDER_APP 				= Environment.getExternalStorageDirectory().getPath()+"/TubePlayer/";
	
	public static final String FOLDER_PLAYLIST_SD 		= Environment.getExternalStorageDirectory().getPath()+"/TubePlayer/playlist/";
	
	public static final String FOLDER_CACHE 			= Environment.getExternalStorageDirectory().getPath()+"/TubePlayer/cache/";
	
	public static final String FOLDER_CACHE_PIC 		= Environment.getExternalStorageDirectory().getPath()+"/TubePlayer/cache/pics/";
	
	public static final String FOLDER_CACHE_XML 	= Environment.getExternalStorageDirectory().getPath()+"/TubePlayer/cache/xml/";
	
	public static final String CACHE_FILE 				= Environment.getExternalStorageDirectory().getPath()+"/TubePlayer/cache/"+"tampon.aac";
	
	public static final String CACHE_FILE_FLV 			= Environment.getExternalStorageDirectory().getPath()+"/TubePlayer/cache/"+"tampon.flv";
	
	public static final long STATE_FINISHED = 0;
	public static final long STATE_PLAYING = 1;
	
	public static final float BUFFERING_DELAY = 5f;

	/**
	 * These codes take the values 0 to 3. EXIT_PARENT_ACTIVITY also holds 2, the same value as
	 * PROCESS_GOT.
	 */
	public static final int PROCESS_NOP=0;
	public static final int PROCESS_DONE=1;
	public static final int PROCESS_GOT=2;
	public static final int PROCESS_FAIL=3;
	public static final int EXIT_PARENT_ACTIVITY = 2;
	
	public static final int MIN_CHUNK_BEFORE_START = 5;
	
	public static final int NUM_THREAD_DOWNLOAD = 10;
	
	/**
	 * The quality levels run from 0 to 2.
	 */
	public static final int AUDIO_QUALITY_HD = 0;
	public static final int AUDIO_QUALITY_HQ = 1;
	public static final int AUDIO_QUALITY_SD = 2;
	
}
