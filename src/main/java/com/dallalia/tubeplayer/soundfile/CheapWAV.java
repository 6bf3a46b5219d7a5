/*
 * Walks a RIFF WAVE file's chunks, taking channel count, sample rate and sample width from the fmt
 * chunk. It then cuts the data chunk into frames of 1024 samples per channel, each given its peak
 * absolute sample scaled to 0..255. Reading stops at the first data chunk.
 */
package com.dallalia.tubeplayer.soundfile;

import java.io.IOException;

/**
 * A PCM WAV file: frames of 1024 samples, each frame's gain its loudest sample (0..255).
 */
public class CheapWAV extends CheapSoundFile {

	@Override
	protected void read(byte[] data) throws IOException {
		if (data.length < 12 || !"RIFF".equals(new String(data, 0, 4, "US-ASCII"))
				|| !"WAVE".equals(new String(data, 8, 4, "US-ASCII"))) {
			throw new IOException("Not a WAV file");
		}
		// 16 bits is assumed when no fmt chunk comes before the data chunk.
		int bits = 16;
		int pos = 12;
		while (pos + 8 <= data.length) {
			String id = new String(data, pos, 4, "US-ASCII");
			// Each chunk is a four-letter id followed by a little-endian 32-bit size.
			int size = le(data, pos + 4, 4);
			pos += 8;
			if (id.equals("fmt ")) {
				mChannels = le(data, pos + 2, 2);
				mSampleRate = le(data, pos + 4, 4);
				bits = le(data, pos + 14, 2);
			} else if (id.equals("data")) {
				// The length is clipped to the bytes actually present, so a truncated file still
				// yields the frames it has.
				readSamples(data, pos, Math.min(size, data.length - pos), bits);
				return;
			}
			// Chunks are padded to an even size, so a chunk of size 5 advances 6 bytes.
			pos += size + (size & 1);
		}
	}

	private void readSamples(byte[] data, int start, int length, int bits) {
		mSamplesPerFrame = 1024;
		int bytesPerSample = bits / 8;
		// For example, 1024 samples × 2 channels × 2 bytes is 4096 bytes per frame.
		int frameBytes = mSamplesPerFrame * mChannels * bytesPerSample;
		for (int frame = 0; frame * frameBytes < length; frame++) {
			int peak = 0;
			int end = Math.min(length, (frame + 1) * frameBytes);
			for (int i = frame * frameBytes; i + bytesPerSample <= end; i += bytesPerSample) {
				// 8-bit samples are unsigned around 128 and shifted into the 16-bit range. Wider
				// samples take their top two little-endian bytes, the high byte keeping its sign,
				// so 24-bit samples are reduced to their upper 16 bits.
				int s = bytesPerSample == 1 ? ((data[start + i] & 0xFF) - 128) << 8
						: data[start + i + bytesPerSample - 1] << 8 | (data[start + i + bytesPerSample - 2] & 0xFF);
				peak = Math.max(peak, Math.abs(s));
			}
			// peak >> 7 maps 0..32768 onto 0..256, clamped to 255; a peak of 12800 gives 100.
			addGain(frame, Math.min(255, peak >> 7));
			if (!progress(end, length)) {
				return;
			}
		}
	}

	private static int le(byte[] data, int pos, int n) {
		int v = 0;
		for (int i = n - 1; i >= 0; i--) {
			v = (v << 8) | (data[pos + i] & 0xFF);
		}
		return v;
	}

	@Override
	public String getFiletype() {
		return "WAV";
	}
}
