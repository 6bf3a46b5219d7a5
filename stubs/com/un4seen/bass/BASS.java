/*
 * Stand-in for the BASS audio library (com.un4seen.bass), a native library that no registry
 * serves: the calls playersrv and main make, for decoding channels only. It decodes for real,
 * handing on to served packages: WAV and AIFF through javax.sound.sampled, MP3 through mp3spi. Its
 * output is 16-bit little-endian stereo at the file's rate, and lengths and positions are bytes of
 * that output. Handles are negative, 0 means failure, and BASS_ErrorGetCode tells why.
 */
package com.un4seen.bass;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

public class BASS {
	public static final int BASS_OK = 0;
	public static final int BASS_ERROR_FILEOPEN = 2;
	public static final int BASS_ERROR_HANDLE = 5;
	public static final int BASS_ERROR_FILEFORM = 41;
	public static final int BASS_ERROR_ENDED = 45;

	public static final int BASS_POS_BYTE = 0;
	public static final int BASS_STREAM_DECODE = 0x200000;

	public static class BASS_CHANNELINFO {
		public int freq;
		public int chans;
	}

	/** A decoding channel: stereo 16-bit output read from position on. */
	abstract static class Channel {
		int freq;
		long position;

		abstract int read(byte[] out, int len) throws IOException;

		abstract long length();

		abstract void seek(long pos) throws IOException;

		void close() throws IOException {
		}
	}

	/** A file decoded whole when it is opened. */
	static class MemoryChannel extends Channel {
		final byte[] pcm;

		MemoryChannel(byte[] pcm, int freq) {
			this.pcm = pcm;
			this.freq = freq;
		}

		int read(byte[] out, int len) {
			int n = (int) Math.min(len, pcm.length - position);
			System.arraycopy(pcm, (int) position, out, 0, n);
			position += n;
			return n;
		}

		long length() {
			return pcm.length;
		}

		void seek(long pos) {
			position = Math.max(0, Math.min(pos - pos % 4, pcm.length));
		}
	}

	private static final Map<Integer, Channel> channels = new ConcurrentHashMap<Integer, Channel>();
	private static int nextHandle = 0x80000001;
	static volatile int error = BASS_OK;

	static synchronized int register(Channel channel) {
		int handle = nextHandle++;
		channels.put(handle, channel);
		error = BASS_OK;
		return handle;
	}

	static Channel get(int handle) {
		Channel c = channels.get(handle);
		error = c == null ? BASS_ERROR_HANDLE : BASS_OK;
		return c;
	}

	/**
	 * Device, rate and flags are ignored and nothing is opened, so this always succeeds; BASS
	 * itself starts an output device here and can fail.
	 */
	public static boolean BASS_Init(int device, int freq, int flags) {
		error = BASS_OK;
		return true;
	}

	public static boolean BASS_Free() {
		for (Integer handle : channels.keySet()) {
			BASS_StreamFree(handle);
		}
		return true;
	}

	public static int BASS_ErrorGetCode() {
		return error;
	}

	/** The output device's volume; the stand-in has no mixer, so it is always full. */
	public static float BASS_GetVolume() {
		return 1f;
	}

	/**
	 * Opens a WAV, AIFF or MP3 file. ADTS AAC is left to BASS_AAC, as BASS itself does without
	 * its AAC add-on.
	 */
	public static int BASS_StreamCreateFile(String file, long offset, long length, int flags) {
		// Offset, length and flags are ignored: the whole file is decoded into memory now and
		// always becomes a decoding channel. BASS reads the given part of the file as it plays and
		// gives a playable channel unless BASS_STREAM_DECODE is set.
		try {
			if (isAdts(file)) {
				error = BASS_ERROR_FILEFORM;
				return 0;
			}
			AudioInputStream source = AudioSystem.getAudioInputStream(new File(file));
			AudioFormat from = source.getFormat();
			int chans = Math.min(from.getChannels(), 2);
			AudioFormat pcm = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, from.getSampleRate(), 16,
					from.getChannels(), from.getChannels() * 2, from.getSampleRate(), false);
			AudioInputStream decoded = AudioSystem.getAudioInputStream(pcm, source);
			byte[] data = readAll(decoded);
			decoded.close();
			int frameBytes = from.getChannels() * 2;
			int frames = data.length / frameBytes;
			// A mono file is doubled to two channels, and a file with more than two channels keeps
			// only its first two; BASS keeps the file's own channel count.
			byte[] stereo = new byte[frames * 4];
			for (int i = 0; i < frames; i++) {
				int in = i * frameBytes;
				int right = chans == 2 ? in + 2 : in;
				stereo[i * 4] = data[in];
				stereo[i * 4 + 1] = data[in + 1];
				stereo[i * 4 + 2] = data[right];
				stereo[i * 4 + 3] = data[right + 1];
			}
			return register(new MemoryChannel(stereo, (int) from.getSampleRate()));
		} catch (UnsupportedAudioFileException e) {
			error = BASS_ERROR_FILEFORM;
		} catch (IOException e) {
			error = BASS_ERROR_FILEOPEN;
		} catch (IllegalArgumentException e) {
			error = BASS_ERROR_FILEFORM;
		}
		return 0;
	}

	static boolean isAdts(String file) throws IOException {
		RandomAccessFile f = new RandomAccessFile(file, "r");
		try {
			return f.length() >= 2 && f.read() == 0xFF && (f.read() & 0xF6) == 0xF0;
		} finally {
			f.close();
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[16384];
		int n;
		while ((n = in.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	public static boolean BASS_StreamFree(int handle) {
		Channel c = channels.remove(handle);
		if (c == null) {
			error = BASS_ERROR_HANDLE;
			return false;
		}
		try {
			c.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		error = BASS_OK;
		return true;
	}

	/**
	 * The mode is ignored, so the length is always in bytes.
	 */
	public static long BASS_ChannelGetLength(int handle, int mode) {
		Channel c = get(handle);
		return c == null ? -1 : c.length();
	}

	public static long BASS_ChannelGetPosition(int handle, int mode) {
		Channel c = get(handle);
		return c == null ? -1 : c.position;
	}

	public static boolean BASS_ChannelSetPosition(int handle, long pos, int mode) {
		Channel c = get(handle);
		if (c == null) {
			return false;
		}
		synchronized (c) {
			try {
				c.seek(pos);
				return true;
			} catch (IOException e) {
				error = BASS_ERROR_FILEOPEN;
				return false;
			}
		}
	}

	public static double BASS_ChannelBytes2Seconds(int handle, long pos) {
		Channel c = get(handle);
		return c == null ? -1 : pos / (c.freq * 4.0);
	}

	public static boolean BASS_ChannelGetInfo(int handle, BASS_CHANNELINFO info) {
		Channel c = get(handle);
		if (c == null) {
			return false;
		}
		info.freq = c.freq;
		// This is always 2, whatever the file holds.
		info.chans = 2;
		return true;
	}

	/**
	 * Decodes up to length bytes into buffer from its start. Returns the byte count, or -1 once
	 * the channel has ended.
	 */
	public static int BASS_ChannelGetData(int handle, ByteBuffer buffer, int length) {
		Channel c = get(handle);
		if (c == null) {
			return -1;
		}
		byte[] out = new byte[Math.min(length, buffer.capacity()) & ~3];
		int n;
		synchronized (c) {
			try {
				n = c.read(out, out.length);
			} catch (IOException e) {
				n = 0;
			}
		}
		if (n <= 0) {
			error = BASS_ERROR_ENDED;
			return -1;
		}
		ByteBuffer target = buffer.duplicate();
		target.clear();
		target.put(out, 0, n);
		return n;
	}
}
