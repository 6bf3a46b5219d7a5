package com.un4seen.bass;

import java.nio.ByteBuffer;

public class BASS {
	public static final int BASS_POS_BYTE = 0;
	public static final int BASS_STREAM_DECODE = 0x200000;

	public static class BASS_CHANNELINFO {
		public int freq;
	}

	public static boolean BASS_Init(int device, int freq, int flags) { return true; }
	public static boolean BASS_Free() { return true; }
	public static int BASS_ErrorGetCode() { return 0; }
	public static float BASS_GetVolume() { return 1f; }
	public static int BASS_StreamCreateFile(String file, long offset, long length, int flags) { return 0; }
	public static boolean BASS_StreamFree(int handle) { return true; }
	public static long BASS_ChannelGetLength(int handle, int mode) { return 0; }
	public static long BASS_ChannelGetPosition(int handle, int mode) { return 0; }
	public static boolean BASS_ChannelSetPosition(int handle, long pos, int mode) { return true; }
	public static double BASS_ChannelBytes2Seconds(int handle, long pos) { return 0; }
	public static boolean BASS_ChannelGetInfo(int handle, BASS_CHANNELINFO info) { return true; }
	public static int BASS_ChannelGetData(int handle, ByteBuffer buffer, int length) { return 0; }
}
