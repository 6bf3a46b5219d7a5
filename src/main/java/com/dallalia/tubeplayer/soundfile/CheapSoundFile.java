package com.dallalia.tubeplayer.soundfile;

public class CheapSoundFile {
	public interface ProgressListener {
		boolean reportProgress(double fractionComplete);
	}

	public static CheapSoundFile create(String fileName, ProgressListener progressListener) throws java.io.IOException {
		return null;
	}

	public String getFiletype() { return ""; }
	public int getSampleRate() { return 0; }
	public int getAvgBitrateKbps() { return 0; }
}
