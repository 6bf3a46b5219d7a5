package com.dallalia.tubeplayer.Demuxer;

import android.graphics.Bitmap;

import com.dallalia.tubeplayer.soundfile.CheapSoundFile;

import java.util.ArrayList;

public class youtube {
	public String mFileLocation;
	public boolean bFatalError = false;
	public boolean bshowErrorBuffering = false;
	public int gotStrVideoINFO = 0;
	public int gotPicture = 0;
	public Bitmap mBmpThumb;
	public String mtitleSTR = "";
	public String mdurationsecondsSTR = "0";
	public boolean mHeaderAnalyzedBeforeDownload = false;
	public boolean streamComplete = false;
	public boolean waveViewAssociated = false;
	public int percentStore = 0;
	public long mSizeDownloaded = 0;
	public long mSizeTotalToDownload = 0;
	public long mfileSize = 0;
	public ArrayList<songPacket> listChunkDownload = new ArrayList<songPacket>();
	public CheapSoundFile mySoundFile;

	public youtube(String url) { mFileLocation = url; bFatalError = true; }
	public void cancelBuffering() { }
	public double getAlreadyStreamed() { return 0; }
}
