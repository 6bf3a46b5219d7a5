/*
 * Scans MPEG layer III frame headers after any ID3v2 tag and records one gain per frame. Bytes
 * that do not start a valid header are stepped over one at a time, and each frame's length decides
 * where the next header is looked for. Sample rate, channels and samples per frame come from the
 * last valid header read.
 */
package com.dallalia.tubeplayer.soundfile;

import java.io.IOException;

/**
 * An MP3 file (MPEG 1, 2 and 2.5 layer III): one frame per MP3 frame, its gain the global gain of
 * the frame's first granule, read from the side information.
 */
public class CheapMP3 extends CheapSoundFile {
	private static final int[] BITRATES_V1 = { 0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320 };
	private static final int[] BITRATES_V2 = { 0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160 };
	private static final int[][] RATES = { { 11025, 12000, 8000 }, {}, { 22050, 24000, 16000 }, { 44100, 48000, 32000 } };

	@Override
	protected void read(byte[] data) throws IOException {
		int pos = 0;
		if (data.length > 10 && data[0] == 'I' && data[1] == 'D' && data[2] == '3') {
			// The ID3v2 size is 28 bits spread over four bytes with the top bit of each clear, and
			// the tag's 10-byte header is added to it. For example, size bytes 00 00 02 01 give
			// 257 + 10 = 267.
			pos = 10 + ((data[6] & 0x7F) << 21 | (data[7] & 0x7F) << 14 | (data[8] & 0x7F) << 7 | (data[9] & 0x7F));
		}
		int frame = 0;
		while (pos + 4 < data.length) {
			int b1 = data[pos + 1] & 0xFF;
			int b2 = data[pos + 2] & 0xFF;
			int version = (b1 >> 3) & 3;
			int bitrateIndex = b2 >> 4;
			int rateIndex = (b2 >> 2) & 3;
			// Requires the sync bits, a version that is not the reserved value 1, layer bits 01, a
			// bitrate that is neither free nor bad, and a rate index that is not reserved.
			if ((data[pos] & 0xFF) != 0xFF || (b1 & 0xE0) != 0xE0 || version == 1 || ((b1 >> 1) & 3) != 1
					|| bitrateIndex == 0 || bitrateIndex == 15 || rateIndex == 3) {
				pos++;
				continue;
			}
			boolean v1 = version == 3;
			mSampleRate = RATES[version][rateIndex];
			// Channel mode 3 is mono; every other mode counts as two channels.
			mChannels = (data[pos + 3] & 0xFF) >> 6 == 3 ? 1 : 2;
			mSamplesPerFrame = v1 ? 1152 : 576;
			int bitrate = (v1 ? BITRATES_V1 : BITRATES_V2)[bitrateIndex];
			// Frame length in bytes plus one padding byte when the padding bit is set. For
			// example, MPEG 1 at 128 kbps and 44100 Hz gives 144000 × 128 / 44100 = 417, or 418
			// when padded.
			int length = (v1 ? 144000 : 72000) * bitrate / mSampleRate + ((b2 >> 1) & 1);

			// Side information starts after the 4-byte header, or 2 CRC bytes later when the
			// protection bit is 0.
			Bits side = new Bits(data, pos + 4 + ((b1 & 1) == 0 ? 2 : 0));
			if (v1) {
				// Skips main_data_begin, the private bits and, for MPEG 1, scfsi; the next read
				// then skips part2_3_length and big_values to reach global_gain of the first
				// granule's first channel.
				side.read(9 + (mChannels == 1 ? 5 : 3) + 4 * mChannels);
			} else {
				side.read(8 + (mChannels == 1 ? 1 : 2));
			}
			side.read(12 + 9);
			addGain(frame++, side.read(8));
			pos += length;
			if (!progress(pos, data.length)) {
				return;
			}
		}
		if (frame == 0) {
			throw new IOException("No MP3 frame");
		}
	}

	@Override
	public String getFiletype() {
		return "MP3";
	}
}
