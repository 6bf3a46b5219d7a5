/*
 * Reads a whole sound file into memory and reduces it to one gain per frame for drawing a
 * waveform. create chooses a subclass by the name's extension and sets the listener. It then reads
 * every byte, records the byte count and calls the subclass's read, which fills the frame fields
 * through addGain and reports through progress. Bits reads bit fields that need not start on a
 * byte boundary. getAvgBitrateKbps depends on mFileSize, mNumFrames, mSamplesPerFrame and
 * mSampleRate all having been set by read.
 */
package com.dallalia.tubeplayer.soundfile;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * A sound file read for its waveform only: it is cut into frames and each frame gets one gain, read
 * from the file itself without decoding it (the samples of a WAV, the global gain that MP3 and AAC
 * frames carry). create picks the reader by the file's extension.
 */
public abstract class CheapSoundFile {

	public interface ProgressListener {
		/** Returns false to stop reading. */
		boolean reportProgress(double fractionComplete);
	}

	protected ProgressListener mProgressListener;
	protected int mSampleRate;
	protected int mChannels;
	protected int mSamplesPerFrame;
	protected int mNumFrames;
	protected int[] mFrameGains = new int[0];
	protected long mFileSize;

	/**
	 * The sound file at fileName read as .wav, .mp3 or .aac (ADTS), or null for another extension.
	 */
	public static CheapSoundFile create(String fileName, ProgressListener progressListener) throws IOException {
		// Lower-cased so that ".WAV" or ".Mp3" match as well.
		String name = fileName.toLowerCase();
		CheapSoundFile soundFile;
		if (name.endsWith(".wav")) {
			soundFile = new CheapWAV();
		} else if (name.endsWith(".mp3")) {
			soundFile = new CheapMP3();
		} else if (name.endsWith(".aac")) {
			soundFile = new CheapAAC();
		} else {
			return null;
		}
		// Set before read so the subclass can report progress from its first step.
		soundFile.mProgressListener = progressListener;
		File file = new File(fileName);
		byte[] data = new byte[(int) file.length()];
		FileInputStream in = new FileInputStream(file);
		try {
			int read = 0;
			// A read may return fewer bytes than asked, so the loop runs until the buffer is full
			// or the stream ends; after an early end the rest of the buffer stays zero.
			while (read < data.length) {
				int n = in.read(data, read, data.length - read);
				if (n < 0) {
					break;
				}
				read += n;
			}
		} finally {
			in.close();
		}
		soundFile.mFileSize = data.length;
		soundFile.read(data);
		return soundFile;
	}

	/** Reads frames and their gains from the file's bytes. */
	protected abstract void read(byte[] data) throws IOException;

	/** Tells the listener how far reading is; false when it asked to stop. */
	protected boolean progress(int position, int length) {
		// With no listener, reading always continues; position 512 of length 2048 reports 0.25.
		return mProgressListener == null || mProgressListener.reportProgress((double) position / length);
	}

	/**
	 * Stores a frame's gain, growing the array when index is past its end: from an empty array the
	 * first growth gives 16 slots, then 48, then 112, and a jump further ahead grows straight to
	 * index + 1. Skipped slots stay 0, and mNumFrames becomes the highest index stored plus one,
	 * so frames may arrive out of order.
	 */
	protected void addGain(int index, int gain) {
		if (index >= mFrameGains.length) {
			int[] bigger = new int[Math.max(index + 1, mFrameGains.length * 2 + 16)];
			System.arraycopy(mFrameGains, 0, bigger, 0, mFrameGains.length);
			mFrameGains = bigger;
		}
		mFrameGains[index] = gain;
		mNumFrames = Math.max(mNumFrames, index + 1);
	}

	public abstract String getFiletype();

	public int getNumFrames() {
		return mNumFrames;
	}

	public int getSamplesPerFrame() {
		return mSamplesPerFrame;
	}

	/** One gain per frame; only the first getNumFrames() count. */
	public int[] getFrameGains() {
		// The array itself is returned, so changes a caller makes reach this object.
		return mFrameGains;
	}

	public int getSampleRate() {
		return mSampleRate;
	}

	public int getChannels() {
		return mChannels;
	}

	/** The file's bytes over its length in time, in kilobits per second. */
	public int getAvgBitrateKbps() {
		// Duration is frames times samples per frame over the rate, with the max guarding a zero
		// rate. For example, 100 frames of 1152 samples at 44100 Hz is about 2.612 s, and a
		// 104490-byte file then gives 104490 × 8 / 2.612 / 1000 ≈ 320 kbps.
		double seconds = (double) mNumFrames * mSamplesPerFrame / Math.max(mSampleRate, 1);
		// No frames means zero seconds, which is answered as 0 rather than divided by.
		return seconds == 0 ? 0 : (int) (mFileSize * 8 / seconds / 1000);
	}

	/** Reads bits big-endian first, as MP3 side information and AAC elements are laid out. */
	static class Bits {
		final byte[] data;
		long pos;

		Bits(byte[] data, int byteOffset) {
			this.data = data;
			// pos counts bits, so the byte offset is multiplied by 8 in long arithmetic.
			this.pos = byteOffset * 8L;
		}

		/**
		 * Returns the next n bits as an unsigned value, most significant first, and advances pos
		 * by n; bits past the array's end read as 0. For example, starting at bit 4 of byte 0xA5,
		 * read(4) yields 0101, which is 5.
		 */
		int read(int n) {
			int v = 0;
			for (int i = 0; i < n; i++, pos++) {
				int b = (int) (pos >> 3);
				int bit = b < data.length ? (data[b] >> (7 - (pos & 7))) & 1 : 0;
				v = (v << 1) | bit;
			}
			return v;
		}
	}
}
