/*
 * Stand-in for BASS's AAC add-on (com.un4seen.bass.BASS_AAC), native and not served: opens ADTS
 * AAC files, such as the streamer's cache file, as BASS decoding channels. Frames are read from
 * the file as they are needed, so a file that is still being written can be played while it
 * grows, and decoded by the AAC decoder that org.jcodec serves (net.sourceforge.jaad.aac).
 */
package com.un4seen.bass;

import java.io.IOException;
import java.io.RandomAccessFile;

import net.sourceforge.jaad.aac.Decoder;
import net.sourceforge.jaad.aac.SampleBuffer;

public class BASS_AAC {

	/** Output bytes of one AAC frame: 1024 stereo 16-bit samples. */
	static final int FRAME_BYTES = 1024 * 4;

	static class AacChannel extends BASS.Channel {
		final RandomAccessFile file;
		final Decoder decoder;
		final SampleBuffer samples = new SampleBuffer();
		long filePos = 0;
		int headerLength;
		byte[] pending = new byte[0];
		int pendingPos = 0;

		AacChannel(String path) throws IOException {
			file = new RandomAccessFile(path, "r");
			byte[] h = new byte[7];
			if (file.read(h) != 7 || (h[0] & 0xFF) != 0xFF || (h[1] & 0xF6) != 0xF0) {
				file.close();
				throw new IOException("not ADTS");
			}
			int profile = ((h[2] & 0xC0) >> 6) + 1;
			int freqIndex = (h[2] & 0x3C) >> 2;
			int chanConfig = ((h[2] & 0x01) << 2) | ((h[3] & 0xC0) >> 6);
			freq = new int[] { 96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350 }[freqIndex];
			decoder = new Decoder(new byte[] { (byte) ((profile << 3) | (freqIndex >> 1)),
					(byte) (((freqIndex & 1) << 7) | (chanConfig << 3)) });
			samples.setBigEndian(false);
		}

		/** The length of the whole frame at filePos, or 0 when no whole frame is there yet. */
		int frameLength() throws IOException {
			byte[] h = new byte[7];
			file.seek(filePos);
			if (file.read(h) != 7 || (h[0] & 0xFF) != 0xFF || (h[1] & 0xF6) != 0xF0) {
				return 0;
			}
			int length = ((h[3] & 0x03) << 11) | ((h[4] & 0xFF) << 3) | ((h[5] & 0xE0) >> 5);
			headerLength = (h[1] & 0x01) == 1 ? 7 : 9;
			return length > headerLength && filePos + length <= file.length() ? length : 0;
		}

		/** The next whole frame from the file, without its header, or null when none is there yet. */
		byte[] nextFrame() throws IOException {
			int length = frameLength();
			if (length == 0) {
				return null;
			}
			byte[] raw = new byte[length - headerLength];
			file.seek(filePos + headerLength);
			file.readFully(raw);
			filePos += length;
			return raw;
		}

		int read(byte[] out, int len) throws IOException {
			int n = 0;
			while (n < len) {
				if (pendingPos == pending.length) {
					byte[] raw = nextFrame();
					if (raw == null) {
						break;
					}
					decoder.decodeFrame(raw, samples);
					pending = toStereo(samples.getData(), samples.getChannels());
					pendingPos = 0;
				}
				int take = Math.min(len - n, pending.length - pendingPos);
				System.arraycopy(pending, pendingPos, out, n, take);
				pendingPos += take;
				n += take;
			}
			position += n;
			return n;
		}

		static byte[] toStereo(byte[] pcm, int chans) {
			if (chans == 2) {
				return pcm;
			}
			// A frame with other than two channels becomes stereo from its first channel alone,
			// where BASS_AAC keeps the channel count.
			byte[] stereo = new byte[pcm.length / chans / 2 * 4];
			for (int i = 0, in = 0; i < stereo.length; i += 4, in += chans * 2) {
				stereo[i] = stereo[i + 2] = pcm[in];
				stereo[i + 1] = stereo[i + 3] = pcm[in + 1];
			}
			return stereo;
		}

		/** The whole frames in the file now, as output bytes. */
		long length() {
			try {
				long saved = filePos;
				long frames = 0;
				filePos = 0;
				while (skipFrame()) {
					frames++;
				}
				filePos = saved;
				return frames * FRAME_BYTES;
			} catch (IOException e) {
				return 0;
			}
		}

		boolean skipFrame() throws IOException {
			int length = frameLength();
			filePos += length;
			return length > 0;
		}

		/** Goes to the frame that holds pos, from the file's start. */
		void seek(long pos) throws IOException {
			long frame = pos / FRAME_BYTES;
			filePos = 0;
			long done = 0;
			while (done < frame && skipFrame()) {
				done++;
			}
			position = done * FRAME_BYTES;
			pending = new byte[0];
			pendingPos = 0;
		}

		void close() throws IOException {
			file.close();
		}
	}

	/**
	 * Offset, length and flags are ignored, and only ADTS files open; BASS_AAC also opens AAC held
	 * in MP4 files.
	 */
	public static int BASS_AAC_StreamCreateFile(String file, long offset, long length, int flags) {
		try {
			return BASS.register(new AacChannel(file));
		} catch (IOException e) {
			BASS.error = BASS.BASS_ERROR_FILEFORM;
			return 0;
		}
	}
}
