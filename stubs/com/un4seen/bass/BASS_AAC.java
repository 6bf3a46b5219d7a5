package com.un4seen.bass;

public class BASS_AAC {
	public static int BASS_AAC_StreamCreateFile(String file, long offset, long length, int flags) { return 0; }
}
