/*
 * Turns ADTS AAC into per-frame gains for the waveform in two ways. read scans a complete file
 * header by header, while the public constructor sizes an empty stream and addFrame fills in
 * frames by index as a download stores them. Both take each frame's gain from globalGain and
 * record it through addGain.
 */
package com.dallalia.tubeplayer.soundfile;

import java.io.IOException;

/**
 * An ADTS AAC stream: one frame per AAC frame (1024 samples), its gain the global gain of the
 * frame's first channel. A stream that is still arriving is made with its frame count and gets each
 * frame through addFrame as it comes, in any order.
 */
public class CheapAAC extends CheapSoundFile {
	/** Sample rates by the frequency index of ADTS headers and AAC configurations. */
	public static final int[] RATES = { 96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350 };

	CheapAAC() {
		mSamplesPerFrame = 1024;
	}

	/** An empty stream of numFrames frames, to be filled by addFrame. */
	public CheapAAC(int sampleRate, int channels, int numFrames) {
		this();
		mSampleRate = sampleRate;
		mChannels = channels;
		mFrameGains = new int[numFrames];
		mNumFrames = numFrames;
	}

	/** Frame index arrived: its raw AAC data (no ADTS header) starts at offset of data. */
	public synchronized void addFrame(int index, byte[] data, int offset, int length) {
		// Counts raw frame bytes only, without the 7-byte headers.
		mFileSize += length;
		addGain(index, globalGain(data, offset));
	}

	@Override
	protected void read(byte[] data) throws IOException {
		int pos = 0;
		int frame = 0;
		// The scan stops at the first position without an ADTS sync word, or when fewer than 7
		// bytes remain.
		while (pos + 7 <= data.length && (data[pos] & 0xFF) == 0xFF && (data[pos + 1] & 0xF6) == 0xF0) {
			mSampleRate = RATES[(data[pos + 2] & 0x3C) >> 2];
			mChannels = ((data[pos + 2] & 0x01) << 2) | ((data[pos + 3] & 0xC0) >> 6);
			// This is the 13-bit frame length, header included. A length below 7 would not move
			// pos forward, so it ends the scan.
			int length = ((data[pos + 3] & 0x03) << 11) | ((data[pos + 4] & 0xFF) << 3) | ((data[pos + 5] & 0xE0) >> 5);
			if (length < 7) {
				break;
			}
			// A protection-absent bit of 1 means a 7-byte header; 0 means two more CRC bytes, so
			// the frame data starts at 9.
			addGain(frame++, globalGain(data, pos + ((data[pos + 1] & 1) == 1 ? 7 : 9)));
			pos += length;
			if (!progress(pos, data.length)) {
				return;
			}
		}
		if (frame == 0) {
			throw new IOException("No ADTS frame");
		}
	}

	/**
	 * The global gain of the first channel stream in a raw data block: after the element's id and
	 * tag for a single channel, after the shared ics_info and M/S mask for a channel pair. 0 when
	 * the block starts with another element.
	 */
	static int globalGain(byte[] data, int offset) {
		// Following AAC syntax, the block begins with a 3-bit element id and a 4-bit instance tag.
		// Ids 0 and 3 hold one channel stream whose first field is global_gain. For a channel pair
		// (id 1) with common_window set, ics_info is skipped: the reserved bit, window sequence
		// and shape, then max_sfb as 4 bits plus 7 grouping bits for eight-short windows, or 6
		// bits plus a predictor flag otherwise.
		Bits b = new Bits(data, offset);
		int id = b.read(3);
		b.read(4);
		if (id == 0 || id == 3) {
			return b.read(8);
		}
		if (id != 1) {
			return 0;
		}
		if (b.read(1) == 1) {
			b.read(1);
			int sequence = b.read(2);
			b.read(1);
			int maxSfb;
			int groups = 1;
			if (sequence == 2) {
				maxSfb = b.read(4);
				int grouping = b.read(7);
				// Each zero grouping bit starts a new window group; for example, all ones gives 1
				// group and all zeros gives 8.
				for (int i = 0; i < 7; i++) {
					groups += ((grouping >> i) & 1) == 0 ? 1 : 0;
				}
			} else {
				maxSfb = b.read(6);
				if (b.read(1) == 1) {
					return 0;
				}
			}
			// When ms_mask_present is 1, one mask bit per band per group is skipped before the
			// gain.
			if (b.read(2) == 1) {
				b.pos += groups * maxSfb;
			}
		}
		return b.read(8);
	}

	@Override
	public String getFiletype() {
		return "AAC";
	}
}
