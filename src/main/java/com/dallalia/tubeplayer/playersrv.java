/*
 * Plays audio for a music service: BASS decodes a local file, or a cache file that a youtube
 * downloader fills, in decode mode, and a worker thread pushes the PCM into an AudioTrack,
 * optionally through audioTransform for tempo, pitch and rate and through a volume gain. Clients
 * reach it through ServiceStub and get state back as sticky broadcasts from notifyChange. The
 * playlist moves on through runPlaylist, which polls every second and starts the entry at
 * posCurrentSongInPlaylist once mcurrPlayState is 0. For YouTube entries, startBufferingYoutube
 * polls the downloader and posts progress passes to the main handler, and play() starts once
 * enough chunks are in the cache. The threads coordinate through unsynchronized fields:
 * mcurrPlayState (0 idle, 1 busy, 2 decode finished), mbAbortPlay, mbPause and
 * mIsSupposedToBePlaying.
 */
package com.dallalia.tubeplayer;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.audiofx.Equalizer;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.RemoteViews;

import com.dallalia.tubeplayer.Demuxer.youtube;
import com.un4seen.bass.BASS;
import com.un4seen.bass.BASS_AAC;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.ArrayList;

public class playersrv extends Service {

	private static final String TAG 				= "PLAYER_SERVICE"; 
	
	/**
	 * Broadcast action names. The ones used here go out through notifyChange as sticky intents, so
	 * a receiver that registers later still gets the last one of each action.
	 */
	public static final String META_CHANGED_RESTRITIVE 	= "com.dallalia.tubeplayer.metachangedrestrictive";
	// WHEN BUFFERING IS STARTED
	public static final String INIT_STREAMING        	= "com.dallalia.tubeplayer.initstreaming";
	// WHEN CHANGING SONGS
	public static final String META_CHANGED        		= "com.dallalia.tubeplayer.metachanged";
    public static final String QUEUE_CHANGED            = "com.dallalia.tubeplayer.queuechanged";
    // WHEN updating position in song
    public static final String PLAYPOS_CHANGED          = "com.dallalia.tubeplayer.playposchanged";
    // WHEN updating status of player
    public static final String PLAYSTATE_CHANGED        = "com.dallalia.tubeplayer.playstatechanged";
    // WHEN updating status of player
    public static final String PLAYSTATE_STOP           = "com.dallalia.tubeplayer.stoplaunched";
    // WHEN ASKING PAUSE FEATURE
    public static final String PAUSE_CHANGED        	= "com.dallalia.tubeplayer.pausechanged";
    // WHEN BUFFERING STATE UPDATE
    public static final String BUFFERRING_CHANGED       = "com.dallalia.tubeplayer.bufferingchanged";
    // WHEN BUFFERING ASSOCIATE OCCUR
    public static final String BUFFERRING_ASSOCIATED    = "com.dallalia.tubeplayer.bufferingassociated";
    public static final String DURATION_CHANGED         = "com.dallalia.tubeplayer.durationchanged";
    // WHEN CHANGING BUFFERING VALUE (TIME EXCEEDED)
    public static final String BUFFERRING_REDRAW        = "com.dallalia.tubeplayer.bufferingredraw";
    /**
     * Sent after every chunk scan in the progress pass while playback from the cache has not yet
     * been launched.
     */
    public static final String BUFFERRING_REDRAWEX      = "com.dallalia.tubeplayer.bufferingredrawex";
    /**
     * Sent after stopPlay when the downloader reports a fatal error or a song is skipped for that
     * reason.
     */
    public static final String FATAL_ERROR              = "com.dallalia.tubeplayer.fatalerror";
    // ID OF THE STATUS BAR NOTIFICATION
    public static final int PLAYBACKSERVICE_STATUS  = 1979;
    public static final String REPEATMODE_CHANGED  = "com.dallalia.tubeplayer.repeatmodechanged";
    public static final String SHUFFLEMODE_CHANGED = "com.dallalia.tubeplayer.shufflemodechanged";
    // WHEN BUFFERING WAS LAUNCHED FOR YOUTUBE
    public static final String YOUTUBE_SETP1 = "com.dallalia.tubeplayer.youtubestep1";
    /**
     * Sent by startBufferingYoutube once the video info has arrived and it starts waiting for the
     * header analysis.
     */
    public static final String YOUTUBE_SETP2 = "com.dallalia.tubeplayer.youtubestep2";
    public static final String YOUTUBE_SETP3 = "com.dallalia.tubeplayer.youtubestep3";
    
    
    /**
     * -1 means no entry, so getAudioId returns -1 and every broadcast carries that id.
     */
    private int          mPlayPos               = -1;
    /**
     * Output of the writer thread; play() releases it and makes a new one for each song, and its
     * session id is what every Equalizer here attaches to.
     */
    private AudioTrack	 track;
    private long         mPlayList[]            = null;
    /**
     * Set by play() before decoding starts and cleared when a stream ends or fails; isPlaying ORs
     * it with state 1, and it gates the position broadcasts and lets stopPlay break out of its
     * wait.
     */
    private boolean      mIsSupposedToBePlaying = false;
    private boolean	     mServiceInUse          = false;
    
    /**
     * The binder handed to clients; it holds the service only through a weak reference.
     */
    private final IBinder mBinder = new ServiceStub(this);
    private NotificationManager mNotificationManager;
    private Notification status;
    
	/**
	 * BASS decode-stream handle for the current song; 0 means none, and stopPlay resets it to 0.
	 */
	private int mChan;
	/**
	 * Total stream length in bytes; for a download still in progress it comes from the
	 * downloader's file size rather than from BASS.
	 */
	private long mChanLengthByte;
	/**
	 * Length in seconds, converted by BASS from mChanLengthByte; used for local files, while
	 * YouTube uses the reported duration string.
	 */
	private double durationSong=0L;
	private String mFileToPlay;
	/**
	 * Chooses the YouTube branches in getDuration, the notification text and the writer loop's
	 * buffering wait; stopPlay clears it.
	 */
	private boolean mFromYoutube=false;
	private Bitmap mCurrBitmap;
	/**
	 * Running count of bytes pulled from BASS for the current song, reset to 0 in play() and
	 * stopPlay.
	 */
	private long doneDecompress;
	/**
	 * Channel count given to the transform; play() fixes it at 2 to match the stereo AudioTrack.
	 */
	private int currChannels;
    /**
     * Created on demand in play() and dropped by stopPlay; the tempo, pitch and rate setters
     * forward to it only while it exists.
     */
    private audioTransform _audiotransform;
    /**
     * Scratch output for the transform path, reallocated as 4 shorts (two stereo frames) for each
     * decoded chunk.
     */
    private short[] _samples;
    private byte[] outBytes;
    /**
     * Minimum AudioTrack buffer for the stream's rate; the writer thread also uses it as the size
     * of each BASS read.
     */
    private int _minBufSize;	    
	/**
	 * 0 idle, 1 while a song is buffering or being decoded, 2 once the writer loop has ended;
	 * runPlaylist starts the next song only at 0.
	 */
	public int mcurrPlayState=0;
	private long mPosSeek;
	/**
	 * Tells the writer loop to exit after its current chunk; play() and stopPlay clear it.
	 */
	private boolean mbAbortPlay=false;
	/**
	 * True when any of tempo, pitch or rate is off neutral; the writer loop then routes samples
	 * through _audiotransform instead of writing them directly.
	 */
	private boolean bSoundTouchIT=false;
	private float mTempo=1.0f;
	private float mPitchSemiTones=0.f;
	private float mRate=1.0f;
	/**
	 * Playback position in seconds, taken from BASS after each read by the writer thread.
	 */
	private double mTimeElapsed=0f;
	/**
	 * Gain applied per sample with clamping to the 16-bit range; exactly 1 skips that step.
	 */
	private float mVolumeBooster=1.0f;
	/**
	 * Index of the first chunk that the last scan found not yet processed.
	 */
	private int mCurrentChunkNotProceed=0;
	/**
	 * Keeps the progress pass from calling play() more than once per buffering run;
	 * startBufferingYoutube and stopPlay reset it.
	 */
	private boolean launchedPlayFromYoutube=false;
	private String youtubeTitle="";
	/**
	 * Download percentage for receivers: 0 to 100 while buffering, -2 when the downloader reports
	 * an error, 100 after stopPlay.
	 */
	private long mBufferingPercent=0;
    /**
     * Last whole second for which updateNotification refreshed the notification text.
     */
    private int backTimeElapsedInt=0;
    /**
     * Time in milliseconds of the last BUFFERRING_REDRAW broadcast, used to send at most one per
     * second.
     */
    private long mLastRedrawTime=0;
    /**
     * Notification layout, built once by ShowNotification and updated in place by
     * updateNotification.
     */
    private RemoteViews views;
    public static ArrayList<Song> playlist;
    /**
     * When true, runPlaylist removes itself instead of posting itself again, which ends automatic
     * advancing.
     */
    public  boolean stopHandlerPlaylist;
    /**
     * Runs runPlaylist on the thread that created it; onBind and launchPlaylist each create a new
     * one.
     */
    private Handler handlerPlaylist;
    /**
     * Index of the next entry to start; play() publishes it to functions.posCurrentSong and then
     * increments it, so during playback the current song sits one below.
     */
    private int posCurrentSongInPlaylist;
    private boolean restartStreamYoutube=false;
    

    /**
     * Band levels stored by setEaqualizerBandLevel so that play() can reapply them to each new
     * Equalizer.
     */
    private int mBandCount=0;
    private int[] mBandLevels;

    /**
     * Equalizer bound to the current track's session; play() releases it and builds a new one, and
     * the getters create one on demand.
     */
    private Equalizer mEqualizer;
    /**
     * Preset chosen by the client; play() reapplies it only when it is above 0.
     */
    private int mPresetIndex;
    /**
     * Set before removeFromCurrentPlaylist starts the song after a deleted playing entry, so
     * play() reports a position one lower; play() then clears it.
     */
    private boolean isCurrentSongRemoved = false;
    
    /**
     * The downloader for the current YouTube song; null when none is active, and stopPlay sets it
     * back to null.
     */
    private youtube youtubeVideo;
    /**
     * Initializes BASS, hands the waveform view the downloader's sound file if a download is still
     * alive, creates the playlist handler on the binding thread and starts listening for call
     * state changes.
     */
    @Override
    public IBinder onBind(Intent intent) {
    	
        // Device -1 is BASS's default output, at 44100 Hz with no flags.
        BASS.BASS_Init(-1, 44100, 0);
        
    	//see if the youtube streamer is still alive
    	if(youtubeVideo != null)
    	{
    		// A client binding again gets the existing download's sound file back, so its view can
    		// continue drawing it.
    		MusicUtils.THESOUNDFILE = youtubeVideo.mySoundFile;
    		Log.v("TAG", "onBind-> MusicUtils.THESOUNDFILE reassociated");
    	}
    	
        mServiceInUse = true;
        
		// This handler is later replaced by launchPlaylist; runPlaylist runs on whichever thread
		// created the current one.
		handlerPlaylist = new Handler();
        
        // The phone listener lets an incoming call pause the writer loop.
        TelephonyManager telephonyManager =(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        telephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        return mBinder;
    }
    
    public IBinder onUnBinder(Intent intent)
    {
    	return null;
    }
    
    /**
     * Logs, then defers entirely to the framework.
     */
    @Override
    public boolean stopService(Intent name) {
    	Log.v("TAG", "STOPSERVICE");
        return super.stopService(name);
    }
    
    /**
     * A client returning after unbinding marks the service as in use again.
     */
    @Override
    public void onRebind(Intent intent) {
        mServiceInUse = true;
    }
    
    private PhoneStateListener mPhoneStateListener = new PhoneStateListener(){
    	@Override
    	public void onCallStateChanged(int state, String incomingNumber) {
    		// Ringing while a song is active and not paused sets the pause flag through
    		// togglePause, so the writer loop stops feeding the track; going off-hook with the
    		// pause flag set flips it back.
    		switch(state){
    			case TelephonyManager.CALL_STATE_RINGING:
    				Log.v(TAG, "PhoneState: received CALL_STATE_RINGING");
    				if(isPlaying() && !getPauseStatus())
    				{
    					togglePause();
    				}
    				break;
    			case TelephonyManager.CALL_STATE_OFFHOOK:
    				Log.v(TAG, "PhoneState: received CALL_STATE_OFFHOOK");
    				if(isPlaying() && getPauseStatus())
    				{
    					togglePause();
    				}
    				break;
    		}
    	}
    };
    
    /**
     * Returns the playlist id at mPlayPos, or -1 while mPlayPos is negative; the read is
     * synchronized on the service.
     */
    public long getAudioId() {
        synchronized (this) {
            if (mPlayPos >= 0) {
                return mPlayList[mPlayPos];
            }
        }
        return -1;
    }

    /**
     * For YouTube, the downloader's duration string is parsed as whole seconds, for example "215"
     * gives 215.0, and 0 is returned while no downloader or string exists; a non-numeric string
     * throws NumberFormatException.
     */
    public double getDuration() {
    	if(isFromYoutube() == true){
    		if(youtubeVideo == null || youtubeVideo.mdurationsecondsSTR == null)
    			return 0;
    		return Long.valueOf(youtubeVideo.mdurationsecondsSTR);
    	}
    	else
    	{
    		return durationSong;
    	}
    }
    
    /**
     * True from the moment playNextSong marks a YouTube song as busy (state 1), even before any
     * audio has been decoded.
     */
    public boolean isPlaying() {
        return mIsSupposedToBePlaying || (this.mcurrPlayState == 1) ;
    }

    public boolean isFromYoutube()
    {
    	return mFromYoutube;
    }

    /**
     * Binder stub for the service's AIDL interface; each call forwards to the service on the
     * binder thread it arrives on, so the service's methods run concurrently with the writer
     * thread and the handler thread.
     */
    static class ServiceStub extends Iplayersrv.Stub {
        /**
         * A weak reference so the stub does not keep the service alive; get() returns null once
         * the service has been collected.
         */
        WeakReference<playersrv> mService;

        ServiceStub(playersrv service) {
            mService = new WeakReference<playersrv>(service);
        }
        
        /**
         * Empty; no work is done.
         */
        public void fake(){ }

        public long getAudioId() {
            return mService.get().getAudioId();
        }

        public boolean isPlaying() {
            return mService.get().isPlaying();
        }
        
        public String getPath() { 
        	return mService.get().getPath(); 
        }
        
        public void openFile(String path,boolean fromYoutube) {
        	mService.get().open(path,fromYoutube);
        }
        
        public void play(){
        	mService.get().play();
        }
        
        public void setfileBitmap(Bitmap inbitmap){
        	mService.get().setCurrentFileBitmap(inbitmap);
        }
        
        public boolean isFromYoutube() {
        	return mService.get().isFromYoutube();
        }
        
        public double getDuration() {
        	return mService.get().getDuration();
        }
        
        public Bitmap getFileBitmap(){
        	return mService.get().getFileBitmap();
        }
        
        public int getAudioSessionId() {
        	return mService.get().getAudioSessionId();
        }
        
        public void setTempo(float value)
		{
        	mService.get().setTempo(value);
		}
        
        public void setPitchSemiTones(float value)
        {
        	mService.get().setPitchSemiTones(value);
        }
        public void setRate(float value)
        {
        	mService.get().setRate(value);
        }

		/**
		 * The flag is raised first, so that when stopPlay resets the state to 0 the polling
		 * runnable does not start the next song.
		 */
		public void stopPlay() {
			mService.get().stopPlayList();
			mService.get().stopPlay();
		}
		
		public double getPosition()
		{
			return mService.get().getPosition();
		}
		
		public long getPositionByte()
		{
			return mService.get().getPositionByte();
		}
		
		public void seek(long pos)
		{
			mService.get().seek(pos);
		}

		public float getTempo()
		{
			return mService.get().getTempo();
		}
		
		public float getPitchSemiTones()
		{
			return mService.get().getPitchSemiTones();
		}
		
		public float getRate()
		{
			return mService.get().getRate();
		}
		
		public String getYoutubeTitle()
		{
			return mService.get().getYoutubeTitle();
		}
		
		public long getBufferingPercent()
		{
			return mService.get().getBufferingPercent();
		}
		
		public void startBufferingYoutube()
		{
			mService.get().startBufferingYoutube();
		}
		
		public void reassociateview()
		{
			mService.get().reassociateview();
		}
		
		public void addSongToPlaylist(String pTitle,String pDuration,String pUrl,String pArtistName,String pArtistId,
				String pThumb,String pAlbum){
			mService.get().addSongToPlaylist( pTitle, pDuration, pUrl, pArtistName, pArtistId, pThumb, pAlbum);
		}
		
		public void launchPlaylist(){
			mService.get().launchPlaylist();
		}
		
		public void resetPlaylist(){
			mService.get().resetPlaylist();
		}
		
		public void setEaqualizerBandLevel(int band,int bandlevel) {
			mService.get().setEaqualizerBandLevel(band,bandlevel);
		}
		
		public void setMaxBandEqualizer(int bandCount) {
			mService.get().setMaxBandEqualizer(bandCount);
		}
		
		public boolean isactive() {
			 return mService.get().isactive();	
		}
		
		public void updatePlaylist() {
			mService.get().updatePlaylist();
		}
		
		public int getNumberOfEqBands() {
			 return mService.get().getNumberOfEqBands();	
		}
		
		public int getminEQLevel() {
			 return mService.get().getminEQLevel();	
		}
		
		public int getmaxEQLevel() {
			 return mService.get().getmaxEQLevel();	
		}
		
		public int getBandLevel(int band) {
			 return mService.get().getBandLevel(band);	
		}
		
		/**
		 * Only stops the song: play() has already advanced the index, so runPlaylist picks up the
		 * following entry on its next tick.
		 */
		public void playNext() {
			mService.get().stopPlay();
		}
		
		/**
		 * Moves the index back first, then stops, so that runPlaylist restarts either the current
		 * song or the previous one.
		 */
		public void playPrevious() {
			mService.get().previousplaylist();
			mService.get().stopPlay();
		}
		
		public void setEqPresetIndex(int index){
			mService.get().setEqPresetIndex(index);
		}
		
		public int getPresetIndex() {
			return mService.get().getPresetIndex();
		}
		
		public void removeFromCurrentPlaylist(int idToDelete)
		{
			mService.get().removeFromCurrentPlaylist(idToDelete);
		}
		
		public void playSongFromPlaylist(int idToPlay)
		{
			mService.get().playSongFromPlaylist(idToPlay);
		}
		
		public void playLastSongInPlaylist()
		{
			mService.get().playLastSongInPlaylist();
		}
		
		public void cleanBass()
		{
			mService.get().cleanBass();
		}
		
		public int getCurrentPlayState() {
			return mService.get().getCurrentPlayState();
		}

		public void clearPlaylist() {
            mService.get().clearPlaylist();
		}

		public void togglePause()
		{
			mService.get().togglePause();
		}
		public boolean getPauseStatus()
		{
			return mService.get().getPauseStatus();
		}

		public float getVolumeBoosterLevel() throws RemoteException {
			return mService.get().getVolumeBoosterLevel();
		}

		public void setVolumeBoosterLevel(float inValue)
				throws RemoteException {
			 mService.get().setVolumeBoosterLevel(inValue);
		}
		
    }
    
    public String getPath() {
    	return mFileToPlay;
    }
    
    /**
     * Only records the path and its source; decoding starts later in play() or
     * startBufferingYoutube.
     */
    public void open(String path,boolean fromYoutube) {
    	Log.v("PLAYERSRV", "set path: " + path );
    	mFromYoutube=fromYoutube; 
    	mFileToPlay=path;
    }
    
    public void setCurrentFileBitmap(Bitmap inbitmap)
    {
    	mCurrBitmap = inbitmap; 
    }
    
    /**
     * Stores the tempo, passes it to a live transform and recomputes bSoundTouchIT from all three
     * values; for example tempo 1.2 with pitch 0 and rate 1 turns the transform path on.
     */
    public void setTempo(float value)
    {
    	mTempo = value;
    	
    	if(_audiotransform != null)
        {
    		_audiotransform.setTempo(mTempo);
        }
    	
    	// The non-short-circuit & gives the same result as && here, because all operands are plain
    	// comparisons.
    	if(mTempo == 1f & 
    			(mPitchSemiTones == 0f) &
    			(mRate == 1.0f))
    	{
    		bSoundTouchIT = false;
    	}
    	else
    	{
    		bSoundTouchIT = true;
    	}
    	
    }
    
    /**
     * Same pattern as setTempo: stores the value, forwards it to a live transform and recomputes
     * whether samples go through the transform.
     */
    public void setPitchSemiTones(float value)
    {
    	mPitchSemiTones = value;
    	
    	if(_audiotransform != null)
        {
    		_audiotransform.setPitchSemiTones(mPitchSemiTones);
        }
    	
    	if(mTempo == 1f & 
    			(mPitchSemiTones == 0f) &
    			(mRate == 1.0f))
    	{
    		bSoundTouchIT = false;
    	}
    	else
    	{
    		bSoundTouchIT = true;
    	}
    }
    /**
     * Same pattern as setTempo, for the playback rate.
     */
    public void setRate(float value)
    {
    	mRate = value;
    	
    	if(_audiotransform != null)
        {
    		_audiotransform.setRate(mRate);
        }
    	
    	if(mTempo == 1f & 
    			(mPitchSemiTones == 0f) &
    			(mRate == 1.0f))
    	{
    		bSoundTouchIT = false;
    	}
    	else
    	{
    		bSoundTouchIT = true;
    	}
    }
    
    public float getRate()
    {
    	return mRate;
    }
    
    public float getTempo()
    {
    	return mTempo;
    }
    
    public float getPitchSemiTones()
    {
    	return mPitchSemiTones;
    }
    
    public Bitmap getFileBitmap()
    {
    	return mCurrBitmap;
    }
    
    /**
     * Returns 0 while no AudioTrack exists, so an Equalizer created before the first song gets
     * session 0.
     */
    public int getAudioSessionId() {
    	return (track == null) ? 0 : track.getAudioSessionId();
    }

    public double getPosition() {
    	return mTimeElapsed;
    }

    public long getPositionByte() {
    	return mChanLengthByte; 
    }
    
    public String getYoutubeTitle()
    {
    	return youtubeTitle;
    }
    
    /**
     * Gives the waveform view the active download's sound file again; it does nothing when no
     * download exists.
     */
    public void reassociateview()
    {
    	if(youtubeVideo != null)
    	{
    		MusicUtils.THESOUNDFILE = youtubeVideo.mySoundFile;
    	}
    }
    
    public long getBufferingPercent(){
    	return mBufferingPercent;
    }
    
    /**
     * Only raises the flag; runPlaylist removes itself on its next tick.
     */
    public void stopPlayList()
    {
    	stopHandlerPlaylist = true;
    }
    

    /**
     * Creates the equalizer on demand and records the index so that play() applies the preset
     * again to the next track.
     */
    public void setEqPresetIndex(int index){
    	if(mEqualizer == null)
    		mEqualizer  = new Equalizer(0, getAudioSessionId());

    	mPresetIndex= index;
    	mEqualizer.usePreset((short) index);
    }
 
    
    /**
     * Because play() has already incremented the index, the song playing is at pos-1; after 15
     * seconds of playback one step back restarts it, otherwise two steps reach the song before it,
     * clamped at 0. Example: pos 4 while playing entry 3 becomes 3 at 20 s (replay) and 2 at 5 s.
     */
    public void previousplaylist() {
    	if(mTimeElapsed > 15)
    	{
    		if(posCurrentSongInPlaylist >=0)
    			posCurrentSongInPlaylist--;
    	}
    	else
    	{
    		if(posCurrentSongInPlaylist >= 2)
    		{
    			posCurrentSongInPlaylist-=2;
    		}
    		else
    		{
    			posCurrentSongInPlaylist = 0;
    		}
    	}
    }

    
    /**
     * Blocks its caller until the writer loop has left state 1, then clears the notification and
     * per-song fields and broadcasts the stop. The writer thread calls it itself at the end of a
     * stream with state 2, so it skips the wait in that case.
     */
    public void stopPlay() {
    	try{
    		// A paused writer loop spins in its pause wait and never checks mbAbortPlay, so the
    		// pause is lifted first.
    		if(getPauseStatus()){
    			togglePause();
    		}
    	
    		// Stops the download so that its thread does not keep filling the cache for a song
    		// that is being dropped.
    		if(isFromYoutube() && youtubeVideo != null)
    			youtubeVideo.cancelBuffering();
    		
    		//stop from streaming
    		if(mcurrPlayState == 1)
    		{
    			// Only a running writer loop needs the abort signal; it sees the signal after its
    			// current chunk.
    			mbAbortPlay=true;
    		}

            // Polls every 200 ms until the writer loop reports an end.
            while(mcurrPlayState == 1)
            {
            	try {
					Thread.sleep(200);
					
					if(isFromYoutube())
						Log.v("Stat", "youtubeVideo.bFatalError=" + String.valueOf(youtubeVideo.bFatalError));
					
					Log.v("Stat", "mIsSupposedToBePlaying=" + String.valueOf(mIsSupposedToBePlaying));
					Log.v("Stat", "mcurrPlayState=" + String.valueOf(mcurrPlayState));
					// With nothing claiming playback, for example during YouTube startup where no
					// writer thread exists yet, the state is forced to 0 to end the wait.
					if(mIsSupposedToBePlaying == false)
					{
						mcurrPlayState = 0;
					}
					
					Log.v("playersrv", "bloqué dans stopPlay....");
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
            }

            mIsSupposedToBePlaying = false;

            // Removes the ongoing notification; status is set to null so that the next
            // ShowNotification builds a fresh one.
            if(status != null)
            {
    			try
    			{
    				((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(PLAYBACKSERVICE_STATUS);
					mNotificationManager.cancel(PLAYBACKSERVICE_STATUS);
                    mNotificationManager.cancelAll();
                    status= null;
    			}catch (Exception e) {
    				e.printStackTrace();
    			}
            }
            
            // Clears the per-song state so the next play() or startBufferingYoutube starts from
            // zero; youtubeVideo becomes null, so the progress pass stops doing anything.
            mChan = 0;
            mChanLengthByte = 0L;
            durationSong = 0L;

            mFromYoutube=false;
            mCurrBitmap=null;
            doneDecompress=0;
            currChannels=0;
            _audiotransform=null;
            mbAbortPlay=false;
            mTimeElapsed=0f;
            
            youtubeVideo=null;
            mCurrentChunkNotProceed=0;
            launchedPlayFromYoutube=false;
            youtubeTitle="";
            // 100 tells receivers that no buffering is pending.
            mBufferingPercent=100;
            backTimeElapsedInt=0;
            mFileToPlay = "";

            // Broadcasts go out before the state drops to 0, so the playlist can only move on
            // after the reset.
            notifyChange(PLAYSTATE_CHANGED);
            Log.v("TAG", "notifyChange(PLAYSTATE_CHANGED)");
            notifyChange(PLAYSTATE_STOP);
            mcurrPlayState = 0;
    	} catch (Exception e) {
			e.printStackTrace();
		}
    }
    
    public void seek(long pos) {

    	if(mChan >= 0 || !isPlaying())
    		return;
    	backTimeElapsedInt=0;
    	
    	Log.v("Size", "Size=" + String.valueOf(mChanLengthByte) + " Pos asked: " + String.valueOf(pos));
    	
    	if(isFromYoutube() == false)
    	{
    		BASS.BASS_ChannelSetPosition(mChan,pos,BASS.BASS_POS_BYTE);	
    	}
    	else
    	{ 
    		BASS.BASS_ChannelSetPosition(mChan,pos,BASS.BASS_POS_BYTE);
    		restartStreamYoutube=true;
    		mPosSeek = pos;
    	}
    }
    
    // converts 16 bit samples to little endian bytes
    byte[] ShortToByte_Twiddle_Method(short [] input)
    {
        // Each sample yields its low byte and then its high byte.
        int index;
        int iterations = input.length;

        ByteBuffer bb = ByteBuffer.allocate(input.length * 2);

        for(index = 0; index != iterations; ++index)
        {
          // Example: 0x1234 is written as 0x34 then 0x12; for -1 (0xFFFF) the mask keeps 0xFF00 of
          // the sign-extended int, and both bytes come out as 0xFF.
          bb.put((byte)(input[index] & 0x00FF));
          bb.put((byte)((input[index] & 0xFF00) >> 8));
        }

        return bb.array();

    }
    
    
    /**
     * Posted to mHandlerRefreshMp4 by startBufferingYoutube about every 200 ms, so each progress
     * pass runs on the main thread.
     */
    final Runnable mStreamRunningMp4Runnable = new Runnable() {
        public void run() {
            mStreamRunningMp4RunnableEvent();
        }
    };
    private void mStreamRunningMp4RunnableEvent() {
    	// Update the buffering state and start playing once enough chunks are downloaded
    	try
    	{
    		if(youtubeVideo != null)
    		{
    			  // PROCESS_DONE means the title and thumbnail are ready and not yet published.
    			  // Setting PROCESS_GOT sends META_CHANGED only once.
    			  if(youtubeVideo.gotPicture==Constantes.PROCESS_DONE)
    	    	  {
    	    		  youtubeVideo.gotPicture=Constantes.PROCESS_GOT;
    	    		  if(youtubeVideo.mBmpThumb != null)
    	    		  {
    	    			  mCurrBitmap = youtubeVideo.mBmpThumb;
    	    		  }
    	    		  
    	    		  youtubeTitle = youtubeVideo.mtitleSTR;
    	    		  
    	        	  notifyChange(META_CHANGED);
    	    	  }
    	    	  
    			  // Float division, for example 3,000,000 of 4,000,000 bytes gives 0.75 and then
    			  // 75; if the total is 0 the result is NaN (cast to 0) or Infinity (cast to
    			  // Integer.MAX_VALUE).
    			  float myPercent = (float) youtubeVideo.mSizeDownloaded/ youtubeVideo.mSizeTotalToDownload;
    	          int compareInt = (int) (myPercent*100f);
    			 
    			  // A fatal error and a buffering error both report -2 to receivers.
    			  if(youtubeVideo.bFatalError==false)
    			  {
    				  if(youtubeVideo.bshowErrorBuffering==false)
        			  {
	    				  mBufferingPercent = compareInt;
				          notifyChange(BUFFERRING_CHANGED);
        			  }
    				  else
    				  {
    					  mBufferingPercent = -2;
    					  notifyChange(BUFFERRING_CHANGED);
    				  }
    			  }
    			  else{
    		        mBufferingPercent = -2;
    		        notifyChange(BUFFERRING_CHANGED);
    			  }

    			  // The waveform view is handed the downloader's sound file once per download.
    			  if(youtubeVideo.waveViewAssociated==false)
    			  {
    				  youtubeVideo.waveViewAssociated=true;
		        	  MusicUtils.THESOUNDFILE = youtubeVideo.mySoundFile;
					  notifyChange(BUFFERRING_ASSOCIATED);
    			  }

    			  // Limits redraws to one per second, and only when the percentage has risen since
    			  // the last stored value.
    			  if ((System.currentTimeMillis() - mLastRedrawTime) > 1000 && compareInt > youtubeVideo.percentStore ) //only update every 1 second
    			  {
    				  mLastRedrawTime = System.currentTimeMillis();
    				  youtubeVideo.percentStore = compareInt;
	    			  notifyChange(BUFFERRING_REDRAW);
    			  }

    			  // Until playback has started, the chunks are scanned from the front: the scan
    			  // stops at the first unprocessed chunk and starts play() once more than
    			  // MIN_CHUNK_BEFORE_START leading chunks are done.
    			  if(launchedPlayFromYoutube==false)
    			  {
    				  // The loop stops at size-1, so the last chunk is never examined; with
    				  // threshold N, play starts at i = N+1, that is after N+2 leading chunks are
    				  // processed.
    				  for (int i = 0; i < youtubeVideo.listChunkDownload.size()-1; i++) {
    					  if (youtubeVideo.listChunkDownload.get(i).proceed==false) {
    						  mCurrentChunkNotProceed = i;
    						  break;
    					  }
    					  
    					  if(i > Constantes.MIN_CHUNK_BEFORE_START)
				    	  {
		    					launchedPlayFromYoutube = true;
		   			  				
		   			  			// The cache file is played with mFromYoutube still true, so play()
		   			  			// takes the partial-download length and the writer loop waits when
		   			  			// it nears the downloaded end.
		   			  			mFileToPlay = Constantes.CACHE_FILE;
		    			  		play();
		    			  		break;
				    	  }
    				  }
    				  
    				  notifyChange(BUFFERRING_REDRAWEX);
    			  }
    		}
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    	}
    }
    
    /**
     * Created when the service is constructed, on the main thread, so runnables posted from the
     * buffering thread run there.
     */
    final Handler mHandlerRefreshMp4 = new Handler();
    
    final Runnable mUpdateRefreshMp4 = new Runnable() {
        public void run() {
            updateInUi4Mp4();
        }
    };
    
    private void updateInUi4Mp4() {
		if(youtubeVideo.mBmpThumb != null)
		{
			mCurrBitmap = youtubeVideo.mBmpThumb;
		}
		
		youtubeTitle = youtubeVideo.mtitleSTR;
		
  	    notifyChange(META_CHANGED);
    }
    
    final Runnable mStreamCompleteMp4Runnable = new Runnable() {
        public void run() {
            mStreamCompleteMp4RunnableEvent();
        }
    };
    
    private void mStreamCompleteMp4RunnableEvent() {
    	notifyChange(BUFFERRING_REDRAW);
        Log.v("mStreamCompleteMp4RunnableEvent", "--> stream complete <--");
    }
    
    
    /**
     * Blocking: it sleeps in 200 ms steps until the downloader finishes, so playNextSong calls it
     * on its own thread. It waits for the video info, then for the header analysis, then posts a
     * progress pass every 200 ms until the stream is complete, and the progress pass is what calls
     * play(). A fatal error in the first three stages also advances the playlist index, because
     * play() has not yet incremented it.
     */
    public void startBufferingYoutube()
    {
    	notifyChange(PAUSE_CHANGED);

	    if(isFromYoutube())	
		{
    		// The UI reads the position of the song being buffered from functions.posCurrentSong.
    		functions.posCurrentSong = posCurrentSongInPlaylist;
    		
    		notifyChange(INIT_STREAMING);
			
    		mBufferingPercent = 0;
    		mCurrentChunkNotProceed=0;
    		launchedPlayFromYoutube=false;
    		
			// The downloader is built from the URL recorded by open().
			youtubeVideo = new youtube(mFileToPlay);
			
			try {
				if(youtubeVideo.bFatalError==false)
				{
					notifyChange(YOUTUBE_SETP1);
					
					//wait for the video info
				    while (youtubeVideo.gotStrVideoINFO == Constantes.PROCESS_NOP) {
						// The video info is polled every 200 ms; a fatal error during the wait
						// skips the song.
						Thread.sleep(200);
						
						if(youtubeVideo.bFatalError==true)
					    {
							//skip this song
					        mbAbortPlay=true;
							// Clearing these before stopPlay lets it skip its wait, since no
							// writer loop is running yet.
							mIsSupposedToBePlaying = false;
							mcurrPlayState = 0;
							posCurrentSongInPlaylist++;
					        stopPlay();
					        notifyChange(FATAL_ERROR);
					        return;
					    }
					}
				    
				    // The header has to be analyzed before the download runs; this stage polls the
				    // same way.
				    notifyChange(YOUTUBE_SETP2);
				    
				    //wait for the header to be analyzed
				    while (youtubeVideo.mHeaderAnalyzedBeforeDownload == false) {
				    	Thread.sleep(200);
				    	
				    	if(youtubeVideo.bFatalError==true)
				    	{
				    		//skip this song
				    		mIsSupposedToBePlaying = false;
				    		mcurrPlayState = 0;
				    		mbAbortPlay=true;
				    		posCurrentSongInPlaylist++;
				    		stopPlay();
				    		notifyChange(FATAL_ERROR);
				    		return;
				    	}
				    }
					
					try {
						//a handler just post the thing we want to do
						// it does not wait for it to execute!!
						while (youtubeVideo.streamComplete == false) {
							mHandlerRefreshMp4.post(mStreamRunningMp4Runnable);
							Thread.sleep(200);
							
							if(youtubeVideo.bFatalError==true)
							{
								//IF THE SERVICE IS NOT ASKING TO PLAY
								if(mIsSupposedToBePlaying == false)
									mcurrPlayState = 0;
								
								mbAbortPlay=true;
								// play() has not advanced the index yet, so the playlist skips
								// this song here.
								posCurrentSongInPlaylist++;
						        stopPlay();
						        notifyChange(FATAL_ERROR);
								return;
							}
						}
					} catch (Exception e) {
					}

					//because during waiting the issue occured fatal error occured put a test here again
					if(youtubeVideo.bFatalError==true)
					{
						//IF THE SERVICE IS NOT ASKING TO PLAY
						if(mIsSupposedToBePlaying == false)
							mcurrPlayState = 0;
						
						mbAbortPlay=true;
				        stopPlay();
				        notifyChange(FATAL_ERROR);
						return;
					}
					
					// One more progress pass after the download completes, so receivers see the
					// final percentage.
					mHandlerRefreshMp4.post(mStreamRunningMp4Runnable);
					
					if(youtubeVideo.bFatalError==true)
					{
						//IF THE SERVICE IS NOT ASKING TO PLAY
						if(mIsSupposedToBePlaying == false)
							mcurrPlayState = 0;
						
						mbAbortPlay=true;
				        stopPlay();
				        notifyChange(FATAL_ERROR);
						return;
					}
					
					// Sends BUFFERRING_REDRAW from the main thread to mark completion.
					mHandlerRefreshMp4.post(mStreamCompleteMp4Runnable);
					
					if(youtubeVideo.bFatalError==true)
					{
						//IF THE SERVICE IS NOT ASKING TO PLAY
						if(mIsSupposedToBePlaying == false)
							mcurrPlayState = 0;
						
						mbAbortPlay=true;
				        stopPlay();
				        notifyChange(FATAL_ERROR);
					}
				}
				else{
					//can not get youtube playback, skip this song
					mbAbortPlay=true;
					mIsSupposedToBePlaying = false;
					mcurrPlayState = 0;
					posCurrentSongInPlaylist++;
				    stopPlay();
			        notifyChange(FATAL_ERROR);
					return;
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}    	
    }
    
    

    /**
     * Returns the name between the last '/' and the last '.', for example "/sdcard/Music/song.mp3"
     * gives "song"; with no '.', or with a '.' before the last '/', substring throws and "error"
     * is returned.
     */
    private String getBasename(String filename) {
	    	String result="error";
	    	try{
	    		// Early return on success; result is only reached through the catch.
	    		return  (filename.substring(filename.lastIndexOf('/')+1, filename.lastIndexOf('.')));
	    	}
	    	catch(Exception e)
	    	{
	    		e.printStackTrace();
	    	}
	    	
	    	return result;
	    }

    
    /**
     * Refreshes the notification text at most once per whole second of playback; it is called for
     * every posted position update, so the comparison filters most calls.
     */
    public void updateNotification() {
    	
    	try{
        	// Example: at 12.7 s, 12 > 11 triggers an update and stores 12, and 12.9 s then does
        	// nothing; after a reset to 0 the first update comes at 1 s.
        	int checkNoMore = (int) mTimeElapsed;
    		if(checkNoMore > backTimeElapsedInt)
    		{
    			backTimeElapsedInt = checkNoMore; //updateonly once a second
        		
        		if(isFromYoutube() == false)
        		{
                    // formatHMSM2 receives milliseconds, so 12.5 s becomes 12500.
                    views.setTextViewText(R.id.artistalbum, functions.formatHMSM2(mTimeElapsed*1000f) + " / " + functions.formatHMSM2(durationSong*1000f));
        		}
        		else
        		{
        			if(youtubeVideo != null)
        			{
        				// Same percentage as in the progress pass; below 100 it is appended as a
        				// buffering tag.
        				float myPercent = (float) youtubeVideo.mSizeDownloaded/ youtubeVideo.mSizeTotalToDownload;
                        int compareInt = (int) (myPercent*100f);
        				
            			// The YouTube duration string holds whole seconds and is scaled to
            			// milliseconds for formatting.
            			if(compareInt < 100)
            			{
            				views.setTextViewText(R.id.artistalbum, functions.formatHMSM2(mTimeElapsed*1000f) +
            						" / " + functions.formatHMSM2((Long.valueOf(youtubeVideo.mdurationsecondsSTR)*1000L)) + " [Buffering: " + String.valueOf(compareInt) + "%]");
            			}
            			else
            			{
            				views.setTextViewText(R.id.artistalbum, functions.formatHMSM2(mTimeElapsed*1000f) +
            						" / " + functions.formatHMSM2((Long.valueOf(youtubeVideo.mdurationsecondsSTR)*1000L) ));
            			}
        			}
                }

                // The manager is fetched on demand on the first update.
                if ( mNotificationManager == null) {
                    String ns = Context.NOTIFICATION_SERVICE;
                    mNotificationManager =  (NotificationManager) getSystemService(ns);
                }

                // Only posts once ShowNotification has built status; stopPlay sets status to null,
                // which silences updates until the next song.
                if(status != null)
                    mNotificationManager.notify(
                            PLAYBACKSERVICE_STATUS, status);
    		}
    	}
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Prepares the ongoing notification when a song starts: the layout is built once, the title is
     * the file's basename or the YouTube title, and the Notification object is created once per
     * song. It does not post anything; updateNotification does.
     */
    public void ShowNotification() {
    	try{
            // The layout survives across songs; only its texts are replaced here.
            if (views == null) {
                views = new RemoteViews(getPackageName(), R.layout.statusbar);

                views.setImageViewResource(R.id.icon, R.drawable.stat_notify_musicplayer);
            }
            
            if(isFromYoutube() == false)
            {
                views.setTextViewText(R.id.trackname, getBasename(getPath()));
                views.setTextViewText(R.id.artistalbum, functions.formatHMSM(mTimeElapsed*1000f));
            }
            else
            {
                String titleLabel = getYoutubeTitle();
                views.setTextViewText(R.id.trackname, titleLabel);
                views.setTextViewText(R.id.artistalbum, functions.formatHMSM(mTimeElapsed*1000f));
            }

            // stopPlay sets status to null, so each song gets a new Notification that shares the
            // same views.
            if(status == null)
            {
                status = new Notification();
                
                status.contentView = views;
                // Ongoing, so the user cannot swipe it away; tapping it opens the main activity.
                status.flags = Notification.FLAG_ONGOING_EVENT;
                
                status.icon = R.drawable.stat_notify_musicplayer;
                
                Intent intent = new Intent(this,
                        main.class);
                PendingIntent pIntent = PendingIntent
                            .getActivity(this, 0, intent, 0);
                
                status.contentIntent = pIntent;
            }
    	} catch (Exception e) {
			e.printStackTrace(); 
		}
    }
	
    public void addSongToPlaylist(String pTitle,String pDuration,String pUrl,String pArtistName,String pArtistId,
			String pThumb,String pAlbum){
    	//see if ever initialized
    	if(functions.currentPlaylist == null)
    	{
    		// The shared list is created on the first add.
    		functions.currentPlaylist = new ArrayList<Song>();
    	}
    	
		Song song = new Song();
        song.setSongName(pTitle);
        song.setSongDuration(pDuration);
        song.setSongUrl(pUrl);
        song.setArtistName(pArtistName);
        song.setArtistId(pArtistId);
        song.setSongThumb(pThumb);
        song.setAlbum(pAlbum);
        
        // Appending does not start playback; the modified flag tells the UI to refresh.
        functions.currentPlaylist.add(song);
        functions.isCurrentlaylistModified = true;
    }
    

	/**
	 * Starts the playlist from its first entry; the polling runnable gets its first tick after one
	 * second.
	 */
	public void launchPlaylist(){
		posCurrentSongInPlaylist = 0;
		stopHandlerPlaylist = false;
		
		// A new handler on the calling thread, which needs a Looper; the old handler's pending
		// callbacks are not removed here.
		handlerPlaylist = new Handler();
		handlerPlaylist.postDelayed(runPlaylist, 1000);
	}
    
    /**
     * Empties the list without stopping playback or resetting the index.
     */
    public void resetPlaylist() {
    	if(functions.currentPlaylist != null)
    	{
    		functions.currentPlaylist.clear();
    	}
    }
    
    //Pause/UnPause
    public void togglePause(){ 
    	// The writer loop checks this flag after every chunk and sleeps in 200 ms steps while it
    	// is set.
    	mbPause = !mbPause;
    	notifyChange(PAUSE_CHANGED);
    } 
    
    //true if paused
    public boolean getPauseStatus() {
    	return mbPause;
    }
	
    /**
     * Only acts on a non-empty list: it stops the current song before clearing, and flags the
     * clear for the UI.
     */
    public void clearPlaylist(){
    	if(functions.currentPlaylist != null)
    	{
    		if(functions.currentPlaylist.size() > 0)
    		{
    			stopPlay();
    			functions.currentPlaylist.clear();
    			functions.isPlaylistCleared = true;
    		}
    	}
    }
    
    public void updatePlaylist() {
    }
    
    //launch next song in playlist
    private boolean mBInNextSong=false;

    /**
     * Ticks every second on handlerPlaylist. While playNextSong is still starting a song
     * (mBInNextSong) the tick only reposts itself. When idle (state 0) it starts the entry at the
     * index, or, past the end, rewinds to 0 and stops polling.
     */
    private Runnable runPlaylist = new Runnable(){
        public void run() {
            if(mBInNextSong)
            {
        		handlerPlaylist.postDelayed(this, 1000);	
            	return;
            }
    		
    		// State 0 is set only at the end of stopPlay, after the previous song's cleanup, so a
    		// song is never started on top of a running one.
    		if(functions.currentPlaylist != null && mcurrPlayState == 0) {
        		if(posCurrentSongInPlaylist < functions.currentPlaylist.size())
        		{
        			if(stopHandlerPlaylist == false)
        			{
        				playersrv.this.playNextSong();	
        			}
        		}
        		else
        		{
        			// After the last entry the index wraps to 0 and functions.isStopped tells the
        			// UI that the playlist has ended.
        			posCurrentSongInPlaylist = 0;
        			stopHandlerPlaylist = true;
                    functions.isStopped = true;
        		}
        	}
        	
        	//assume some songs may be added
        	if(stopHandlerPlaylist == true)
        	{
        		// Stopping removes any pending tick; otherwise the tick re-arms itself, so entries
        		// added meanwhile are still reached.
        		handlerPlaylist.removeCallbacks(runPlaylist);
        	}
        	else
        	{
        		handlerPlaylist.postDelayed(this, 1000);	
        	}
        }
    };
    
    
    
    /**
     * Starts the entry at posCurrentSongInPlaylist. A local file is opened and played on the
     * calling thread; a YouTube URL goes to a new thread, because startBufferingYoutube blocks
     * until the download finishes.
     */
    private void playNextSong()
    {
    	mBInNextSong=true;
    	// Clears the previous song first; stopPlay resets the state, the downloader and the path.
    	stopPlay();
		
    	Song song = functions.currentPlaylist.get(posCurrentSongInPlaylist);
		//test to see if it is associated to youtube
    	boolean youtubeUrl = false;
    	
    	// Any URL containing "youtube" is treated as a YouTube song.
    	if(song.getSongUrl().contains("youtube"))
    	{
    		youtubeUrl = true;
    	}
    	
    	// play() advances the index, so the next tick of runPlaylist continues from the following
    	// entry.
    	if(youtubeUrl==false) //not youtube just open from sdcard and play
    	{
    		open(song.getSongUrl(), youtubeUrl);
    		play();
    		functions.isCurrentTrackChanged = true;
    		mBInNextSong=false;
    	}
    	else
        {
            // The thread reads the entry again by the shared index, which is still unchanged at
            // this point because play() has not run yet.
            new Thread() {
                public void run() {
                    try{
                        Song song = functions.currentPlaylist.get(posCurrentSongInPlaylist);

                        //if the song is the one already loaded, play it from the cache
                        if(youtubeVideo != null)
                        {
                            if(!(song.getSongUrl().compareTo(youtubeVideo.mFileLocation) == 0))
                            {
                                open(song.getSongUrl(), true);
                                mcurrPlayState = 1;
                                functions.isCurrentTrackChanged = true;

                                startBufferingYoutube();
                                mBInNextSong=false;
                            }
                            else
                            {
                                if(youtubeVideo.streamComplete == true && youtubeVideo.bFatalError==false && youtubeVideo.bshowErrorBuffering == false)
                                {
                                    open(song.getSongUrl(), true);
                                    open(Constantes.CACHE_FILE, false);
                                    play();
                                    functions.isCurrentTrackChanged = true;
                                    mBInNextSong=false;
                                }
                            }
                        }
                        else
                        {
                            open(song.getSongUrl(), true);
                            // Marking the state busy before buffering keeps runPlaylist from
                            // starting another entry, and makes isPlaying true during the
                            // download.
                            mcurrPlayState = 1;
                            functions.isCurrentTrackChanged = true;

                            startBufferingYoutube();

                            mBInNextSong=false;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }.start();
        }
    }
    
    /**
     * The playing song is at posCurrentSongInPlaylist - 1. Deleting an earlier entry shifts both
     * indices down, e.g. index 5 becomes 4 after deleting entry 2. Deleting the playing entry
     * switches to the next song, or stops if it is the last one. Later entries are simply removed.
     */
    public void removeFromCurrentPlaylist(int idToDelete)
    {
    	//song before the current one
    	if((posCurrentSongInPlaylist - 1) > idToDelete)
    	{
    		// Example: playing entry 5 (index 6); deleting entry 2 leaves the song at 4 and the
    		// index at 5.
    		functions.currentPlaylist.remove(idToDelete);
    		
    		posCurrentSongInPlaylist-=1;
    		functions.posCurrentSong-=1;
    	}
    	else if ((posCurrentSongInPlaylist-1) == idToDelete)
    	{
    		// The download for the playing song is dropped before switching away from it.
    		if(youtubeVideo != null)
    			youtubeVideo.cancelBuffering();
    		
    		// Example for a local file: index 3 while playing entry 2, delete 2. playNextSong
    		// plays entry 3, play() publishes 3-1=2, the index goes to 4 and then back to 3, and
    		// after remove(2) that song sits at 2 with index 3 pointing to the next one.
    		if(functions.currentPlaylist.size() > idToDelete + 1)
    		{
    			//change track to the next one
    			isCurrentSongRemoved = true;
    			playNextSong();
				
    			if ((posCurrentSongInPlaylist-1) > 0)
    				posCurrentSongInPlaylist-=1;
    		}
    		else
    		{
    			//stop track
    			stopPlay();
    		}
    		
    		// The entry is removed only after playback has switched away from it, so playNextSong
    		// still reads the entries at their old positions.
    		functions.currentPlaylist.remove(idToDelete);
    	}
    	else
    	{
    		functions.currentPlaylist.remove(idToDelete);	
    	}
    	
		functions.isCurrentlaylistModified = true;
    }
    
    
    //play song in playlist
    void playSongFromPlaylist(final int idplay) {

    	// Runs on its own thread because stopPlay blocks while the writer loop ends; it then
    	// points the index at the chosen entry and arms runPlaylist, which starts that entry about
    	// one second later.
    	new Thread() {
            public void run() {
            	try{
					stopHandlerPlaylist = true;
					stopPlay();
					stopPlayList();
					posCurrentSongInPlaylist = idplay;
					stopHandlerPlaylist = false;
					handlerPlaylist.postDelayed(runPlaylist, 1000);
            	} catch (Exception e) {
					e.printStackTrace();
				}
            }
    	}.start();
    }
    
    //play last
    public void playLastSongInPlaylist() {
		// The last entry is the one most recently added; on an empty list the index becomes -1 and
		// the get in playNextSong throws after stopPlay has already run.
		posCurrentSongInPlaylist = functions.currentPlaylist.size() - 1;//next added was last
		playersrv.this.playNextSong();	
    }
    
    //free bass
    public void cleanBass()
    {
    	try{
    		// Releases BASS; onBind initializes it again the next time a client binds.
    		BASS.BASS_Free();    		
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    	}
    }
    
    /**
     * adjust volume of audio data
     * @param in source raw audio data
     * @param factor e.g. 0.5 for 50%, 1.5 for 150%
     * @return new raw audio data
     */
    private byte[] adjustVolume(byte[] in, double factor) {
    	byte[] data;
    	data = new byte[in.length];
    	for (int idx = 0; idx < data.length; idx+=2)
    	{
    		// extract
    		int val = 0xFF & in[idx+1];
    		val <<= 8;
    		val |= 0xFF & in[idx];
    		// adjust
    		val *= factor;
    		byte lo = (byte)val;
    		byte hi = (byte)(val >> 8);
    		// store
    		if (hi > 128) {
    			data[idx+1] = (byte)128;
    		}
    		else {
    			data[idx+1] = hi;
    		}
    		if (lo > 128) {
    			data[idx] = (byte)128;
    		}
    		else {
    			data[idx] = lo;
    		}
    	}
    	return data;
    }
    
    
	/**
	 * Starts decoding mFileToPlay. It publishes and advances the playlist index, opens a BASS
	 * decode stream (core first, then the AAC add-on), builds a new AudioTrack and Equalizer for
	 * the stream's rate, configures the transform and starts the writer thread. If no stream can
	 * be opened, or setup throws, the download is marked fatal and stopPlay runs.
	 */
	public void play() 
	{
		notifyChange(PAUSE_CHANGED);
		
		Log.v("PLAYERSRV", "play");
		Log.v("playersrv", String.valueOf(posCurrentSongInPlaylist));
		
		// The UI gets the index before it is advanced.
		functions.posCurrentSong = posCurrentSongInPlaylist;
		
		// After the playing entry was deleted, the song that follows will move down one slot once
		// the deletion completes.
		if(isCurrentSongRemoved)
		{
			functions.posCurrentSong -= 1;
			isCurrentSongRemoved =  false;
		}
		
		// From here on the index names the entry after this one, which runPlaylist starts when
		// this song ends.
		posCurrentSongInPlaylist++;
		
		TelephonyManager telephonyManager=(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// During an active call nothing starts, and no state is reset; the index has still
		// advanced.
		if (telephonyManager.getCallState() != TelephonyManager.CALL_STATE_OFFHOOK)
		{

			// A stale abort from a previous stop must not end the new loop at once.
			mbAbortPlay = false;
			mTimeElapsed=0;
			backTimeElapsedInt=0;
			mIsSupposedToBePlaying = true;
			
    		// Any previous stream handle is released before a new one replaces it.
    		BASS.BASS_StreamFree(mChan);
    		// BASS_STREAM_DECODE makes BASS only decode; the samples are pulled by the writer
    		// thread with BASS_ChannelGetData and played through AudioTrack.
    		mChan = BASS.BASS_StreamCreateFile(mFileToPlay, 0, 0, BASS.BASS_STREAM_DECODE);
    		
    		// Files the core decoder rejects, such as the MP4/AAC cache, are tried with the AAC
    		// add-on.
    		if (mChan == 0)
    			mChan = BASS_AAC.BASS_AAC_StreamCreateFile(mFileToPlay, 0, 0,
    					BASS.BASS_STREAM_DECODE);
    		
    		float valVolume = BASS.BASS_GetVolume();
    		
    		Log.v("player-srv", "#### VOLUME = " + String.valueOf(valVolume)); 
			
    		if (mChan != 0) {

                ShowNotification();

				try {
					// While the download is incomplete BASS only sees part of the file, so the
					// length comes from the size reported by the downloader.
					if (isFromYoutube() && youtubeVideo.streamComplete == false) {
						mChanLengthByte = youtubeVideo.mfileSize;
						durationSong = BASS.BASS_ChannelBytes2Seconds(mChan, mChanLengthByte);
					} else {
						mChanLengthByte = BASS.BASS_ChannelGetLength(mChan, BASS.BASS_POS_BYTE);

						durationSong = BASS.BASS_ChannelBytes2Seconds(mChan, mChanLengthByte);
					}

					BASS.BASS_CHANNELINFO info = new BASS.BASS_CHANNELINFO();
                    BASS.BASS_ChannelGetInfo(mChan, info);

                    notifyChange(META_CHANGED);
                    doneDecompress=0;

                    // The track is stereo 16-bit PCM at the stream's own sample rate, sized to the
                    // minimum buffer that AudioTrack reports.
                    int streamType = AudioManager.STREAM_MUSIC;
                    
                    // set the buffer size
                    _minBufSize = AudioTrack.getMinBufferSize(info.freq,
                            AudioFormat.CHANNEL_CONFIGURATION_STEREO,
                            AudioFormat.ENCODING_PCM_16BIT);
                    
                    // The previous song's track has ended; its resources go before a new one.
                    if (track != null) track.release();
                    track = new AudioTrack(streamType,
                            info.freq,
                            AudioFormat.CHANNEL_CONFIGURATION_STEREO,
                            AudioFormat.ENCODING_PCM_16BIT,
                            _minBufSize,
                            AudioTrack.MODE_STREAM);
                    
                	// An Equalizer is tied to one audio session, so each new track gets a new one;
                	// the old one is released first.
                	if(mEqualizer != null)
                	{
                		mEqualizer.release();
                	}
                	mEqualizer = new Equalizer(0, getAudioSessionId());
                	
                	mEqualizer.setEnabled(true);

                	// Levels stored before this track are reapplied; a preset with index above 0
                	// is applied after them and so takes precedence.
                	for (int i = 0; i < mBandCount; i++) {
                		mEqualizer.setBandLevel((short) i,(short) mBandLevels[i]);
                	}
                	
                	if (mPresetIndex > 0) {
                		mEqualizer.usePreset((short)mPresetIndex);
                	}
                	
                	track.play();

                    // Matches the stereo AudioTrack above.
                    currChannels = 2;
                    
                	// One transform persists until stopPlay drops it; all three settings are
                	// pushed again for each song.
                	if(_audiotransform == null)
                 	{
                 		_audiotransform = new audioTransform();
                 	}
                 	_audiotransform.setChannels(currChannels);
                 	_audiotransform.setSampleRate(info.freq);
                 	_audiotransform.setPitchSemiTones(mPitchSemiTones);
                 	_audiotransform.setTempo(mTempo);
                 	_audiotransform.setRate(mRate);

                    // write on audio track thread
                    new Thread(new Runnable() {

						// This field initializer runs when the Runnable is constructed, in
						// play()'s calling thread, so the posted position updates run on that
						// thread and not on the writer.
						Handler handler = new Handler();
                        
	                     public void run() {

	                    		// Set inside the thread; until it runs, stopPlay sees whatever
	                    		// state was there before.
	                    		mcurrPlayState = 1;
	                        	
	                            // Set the thread priority
	                            android.os.Process
	                                    .setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

	                            // One read per loop pass fills at most _minBufSize bytes.
	                            ByteBuffer bufferOutXAudio21 = ByteBuffer.allocate(_minBufSize);
	                            // The direct-write path reads the buffer through asShortBuffer in
	                            // this order; the transform path reads little-endian explicitly.
	                            bufferOutXAudio21.order(ByteOrder.nativeOrder());
	                            
	                            // The loop runs while BASS returns data; a result of 0 or a
	                            // negative error value ends the stream.
	                            int bytesRead = BASS.BASS_ChannelGetData(mChan, bufferOutXAudio21,
	                            		bufferOutXAudio21.capacity());
	                            
	                            // A negative end-of-stream result is also added to this counter.
	                            doneDecompress += bytesRead;
	                            
	                            // Each pass writes one chunk, reads the next, updates the
	                            // position, then honors pause and buffering waits before posting a
	                            // UI update.
	                            while (bytesRead > 0 && mbAbortPlay == false) {
                                    try {
                                    	
                                    	// Transform path: the bytes become shorts, go in as stereo
                                    	// frames, and the output is drained two frames at a time.
                                    	if(bSoundTouchIT == true)
                                        {
	                                    	 // Example: 4096 bytes give 2048 shorts, which are
	                                    	 // passed on as 1024 stereo frames.
	                                    	 short[] inSamples = new short[bytesRead/2];
                                    		 ByteBuffer.wrap(bufferOutXAudio21.array()).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(inSamples);
                                    		 
											// The count is in frames, so samples are divided by
											// the channel count.
											_audiotransform.putSamples(inSamples, 0, inSamples.length / currChannels);
											
	                                        // Four shorts hold two stereo frames; the inner loop
	                                        // repeats as long as the transform returns output.
	                                        _samples = new short[4];
	                                        while (_audiotransform.receiveSamples(_samples, 0, _samples.length / currChannels) > 0) {

												// The gain is applied to each output sample, and the
												// result is clamped to the 16-bit range.
												if(mVolumeBooster != 1.f)
												{
		                                       		for (int ix=0; ix<_samples.length; ix++) {
		                                       			 int pcmval = 0;
		                                       			 
		                                       			 // Example: 20000 × 1.5 = 30000 is kept, and 25000 ×
		                                       			 // 1.5 = 37500 is clamped to 32767.
		                                       			 pcmval = (int) (_samples[ix] * mVolumeBooster);
		                                       			
		                                                 if (pcmval < Short.MAX_VALUE && pcmval > Short.MIN_VALUE)
		                                                 {
		                                                	 _samples[ix] = (short)
		                                                             pcmval;
		                                                 } 
		                                                 else if (pcmval > Short.MAX_VALUE)
		                                                 {
		                                                	_samples[ix] = Short.MAX_VALUE;
		                                                 }
		                                                 else if (pcmval < Short.MIN_VALUE)
		                                                 {
		                                                	 _samples[ix] = Short.MIN_VALUE;
		                                                 }
		                                             }
												}
		                                       		
		                                       	outBytes = ShortToByte_Twiddle_Method(_samples);
	                                       		
		                                       	track.write(outBytes, 0, outBytes.length);
	                                        }
                                        }
                                    else
                                    {
                                    	if(mVolumeBooster != 1.f)
                                        {
	                                   		// The view shares the buffer's backing array, so the
	                                   		// in-place puts change the bytes that are written
	                                   		// next; the view covers the whole buffer.
	                                   		ShortBuffer shortValue = bufferOutXAudio21.asShortBuffer();
	                                   		
	                                   		 // Same clamping as in the transform path, done in
	                                   		 // place.
	                                   		 for (int ix=0; ix<shortValue.capacity(); ix++) {
	                                   			 int pcmval = 0;
		                                       			 
		                                       	 pcmval = (int) (shortValue.get(ix) * mVolumeBooster);
		                                       			
		                                         if (pcmval < Short.MAX_VALUE && pcmval > Short.MIN_VALUE)
		                                         {
		                                        	 shortValue.put(ix, (short)
		                                                     pcmval);
		                                         } 
		                                         else if (pcmval > Short.MAX_VALUE)
		                                         {
		                                        	 shortValue.put(ix, Short.MAX_VALUE);
		                                         }
		                                         else if (pcmval < Short.MIN_VALUE)
		                                         {
		                                        	 shortValue.put(ix, Short.MIN_VALUE);
		                                         }
		                                     }

	                                   		track.write(bufferOutXAudio21.array(), 0, bytesRead);
                                       	}
                                       	else
                                    	{
                                       		track.write(bufferOutXAudio21.array(), 0, bytesRead);
                                    	}
                                    }

                                    // The next chunk is read before the waits below, so a resume
                                    // continues with fresh data.
                                    bytesRead = BASS.BASS_ChannelGetData(mChan, bufferOutXAudio21,
                                   		 bufferOutXAudio21.capacity());
                                    doneDecompress += bytesRead;
                                    
                                    // BASS reports the decode position in bytes, which is
                                    // converted to seconds for mTimeElapsed.
                                    long bytepos = BASS.BASS_ChannelGetPosition(mChan, BASS.BASS_POS_BYTE);
                                    double currentpos = BASS.BASS_ChannelBytes2Seconds(mChan, bytepos);

	            					mTimeElapsed = currentpos; // SET FIRST - NOT IN UI THREAD
	            						
	            					// While paused, the thread holds here and the track receives
	            					// no more data; a fatal download error breaks out so that the
	            					// stop can go through.
	            					while (mbPause)
	            					{
	            						try{
	            							//break off the loop
	            							if(isFromYoutube() == true && youtubeVideo.bFatalError == true) 
	            							{
	            								break;
	            							} 
	            							
											Thread.sleep(200);
										} catch (InterruptedException e) {
											// An interrupt lifts the pause, so the loop continues.
											mbPause = false;
											e.printStackTrace();
										}
	            					}
	
	                               // For a download still in progress: once the downloaded audio
	                               // is within BUFFERING_DELAY seconds ahead of the position, the
	                               // loop waits until it is more than 10 seconds ahead, or the
	                               // download completes or fails. Example: streamed to 48 s at
	                               // position 45 s, the wait lasts until the streamed time passes
	                               // 55 s.
	                               if(mFromYoutube)
	                               {
	                               	//busy waiting if youtubeplayback didn't completely download
	                               	//until reach comfortable buffer
	                               	 if(!youtubeVideo.streamComplete && (youtubeVideo.getAlreadyStreamed() - currentpos) <= Constantes.BUFFERING_DELAY)
	                                       {
	                                       	// Position is in seconds, as is getAlreadyStreamed's
	                                       	// result here.
	                                       	while( (youtubeVideo.getAlreadyStreamed() - currentpos) <= 10)
	                                       	{
	                                       		try {
	                                    			if(youtubeVideo.streamComplete == true || youtubeVideo.bFatalError == true)
	                                    			{
	                                    				break;
	                                    			}
	                                       			
                                   					Thread.sleep(200);
                                				} catch (InterruptedException e) {
                                					e.printStackTrace();
                                				}
	                                       	}
	                                       }
	                               }
                                   } catch (Exception e) {
                                   	// Any failure during a pass ends the loop after this pass by
                                   	// raising the abort flag.
                                   	mbAbortPlay=true;
                                   	e.printStackTrace();
                                   }
                                    
                                      // One post per chunk; updateNotification limits the actual
                                      // notification updates to one per second.
                                      handler.post(new Runnable() {

                                          @Override
                                          public void run() {
  												// Skipped once the song is no longer meant to be
  												// playing.
  												if (mIsSupposedToBePlaying) {
  													  notifyChange(PLAYPOS_CHANGED);
  													  updateNotification();
  												}
                                          }
                                      });
	                            }

                                 // The stream ended or was aborted. A state other than 1 lets
                                 // stopPlay skip its wait; stopPlay sets 0 after its reset, and
                                 // only then does runPlaylist start the next entry.
                                 track.stop();
                                 track.flush();

                                 mcurrPlayState = 2;
                                 //IF THE SERVICE IS NOT ASKING TO PLAY
                                 mIsSupposedToBePlaying = false;

                                 stopPlay();
	                    }
	                })
	                .start();
				
    			} catch (Exception e) {
					// Marking the download fatal also makes the buffering thread take its error
					// exit.
					if(youtubeVideo != null)
					{
						youtubeVideo.cancelBuffering();
						youtubeVideo.bFatalError = true;
					}
					
					mcurrPlayState = 0;
					//IF THE SERVICE IS NOT ASKING TO PLAY
					mIsSupposedToBePlaying = false;
					stopPlay();
	                e.printStackTrace();
				}
			}
			else
			{
				// Neither decoder could open the file; the song is dropped in the same way as a
				// setup failure.
				if(youtubeVideo != null)
				{
					youtubeVideo.cancelBuffering();
					youtubeVideo.bFatalError = true;
				}
				
		        mcurrPlayState = 0;
		        //IF THE SERVICE IS NOT ASKING TO PLAY
		        mIsSupposedToBePlaying = false;
		        stopPlay();					
			}
		}
    }

    /**
     * Pauses the AudioTrack directly and clears mIsSupposedToBePlaying; unlike togglePause it
     * leaves mbPause unchanged.
     */
    public void pause() {
        synchronized(this) {
            if (isPlaying()) {
                track.pause();
                mIsSupposedToBePlaying = false;
            }
        }
    }
    /**
     * Read by the writer thread and by the phone listener; togglePause flips it.
     */
    private boolean mbPause=false;
   
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Stops call-state callbacks so the listener no longer reaches this service after
		// destruction.
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		telephonyManager.listen(mPhoneStateListener,
				PhoneStateListener.LISTEN_NONE);
	}

    
    /**
     * Sticky, so the last intent of each action stays available to receivers that register later.
     */
    private void notifyChange(String what) {
        Intent i = new Intent(what);
        // The id comes from getAudioId, which is -1 when no playlist position is set.
        i.putExtra("id", Long.valueOf(getAudioId()));
        sendStickyBroadcast(i);
    }

	/**
	 * State 2, where decoding has ended but stopPlay has not yet reset, still counts as active.
	 */
	public boolean isactive() {
		return mcurrPlayState != 0;
	}
	
	/**
	 * Must come before setEaqualizerBandLevel; a new array discards stored levels, and all bands
	 * start at 0.
	 */
	public void setMaxBandEqualizer(int bandCount){
		mBandCount=bandCount;
		mBandLevels=new int[bandCount];
	}
	
	public void setEaqualizerBandLevel(int band, int bandlevel)
	{
		try
		{
	    	// The Equalizer is created on demand on the current session, 0 when no track exists.
	    	if(mEqualizer == null)
	    	{
	    		mEqualizer = new Equalizer(0, getAudioSessionId());
	    	}
			// A null array or an out-of-range band throws, and the catch below ignores it, so the
			// level is neither stored nor applied.
			mBandLevels[band] = bandlevel;
			mEqualizer.setBandLevel((short) band,(short) bandlevel);
		}
		catch (Exception ex)
		{
			
		}
	}

	/**
	 * Creates the Equalizer on demand so the UI can ask for band information before any song has
	 * played.
	 */
	public int getNumberOfEqBands () {
		if(mEqualizer == null)
    	{
    		mEqualizer = new Equalizer(0, getAudioSessionId());
    	}
		return mEqualizer.getNumberOfBands();
	}
	
	public  int getminEQLevel () {
		if(mEqualizer == null)
    	{
    		mEqualizer = new Equalizer(0, getAudioSessionId());
    	}
		// getBandLevelRange returns the lowest and highest level in millibels; index 0 is the
		// minimum.
		return mEqualizer.getBandLevelRange()[0];
	}

	public int getmaxEQLevel () {
		if(mEqualizer == null)
    	{
    		mEqualizer = new Equalizer(0, getAudioSessionId());
    	}
		// Index 1 of the same range is the maximum.
		return mEqualizer.getBandLevelRange()[1];
	}
	
    public int getBandLevel (int band) {
		if(mEqualizer == null)
    	{
    		mEqualizer = new Equalizer(0, getAudioSessionId());
    	}

		// Reads the level from the live Equalizer, not from mBandLevels.
		return mEqualizer.getBandLevel((short) band);
	}
    
    public int getPresetIndex() {
    	return mPresetIndex;
    }
    
    public int getCurrentPlayState()
    {
    	return this.mcurrPlayState;
    }
    
    public float getVolumeBoosterLevel()
    {
    	return this.mVolumeBooster;
    }
    
    /**
     * The writer loop reads this for every chunk, so a change takes effect on the next chunk; 1
     * turns the gain step off.
     */
    public void setVolumeBoosterLevel(float inVal)
    {
    	this.mVolumeBooster = inVal;
    }

}
