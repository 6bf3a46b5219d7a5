/*
 * Each block of input passes through two stages whose buffers persist between calls: stretch moves
 * frames from in to mid, then resample moves mid to out. Each buffer keeps a fractional read
 * position and the frames it still needs, so blocks of any size join without gaps. setChannels and
 * setSampleRate rebuild the window and drop all buffered audio, while tempo, pitch and rate take
 * effect on the next putSamples.
 */
package com.dallalia.tubeplayer;

/**
 * Changes the rate, tempo and pitch of interleaved 16-bit samples as playersrv's writer thread
 * feeds them: putSamples takes frames in, receiveSamples gives the processed frames out.
 *
 * Rate resamples, so speed and pitch change together. Tempo stretches time and keeps pitch: windowed
 * segments are overlapped and added at a new spacing, each one taken where it best continues the
 * last (WSOLA). Pitch stretches by the pitch ratio and then resamples by it, so the speed comes back
 * and the pitch is shifted.
 */
public class audioTransform {
	private int channels = 2;
	private int sampleRate = 44100;
	private float tempo = 1f;
	private float pitch = 1f;
	private float rate = 1f;

	/** Segment length, output hop (half a segment) and search reach, in frames. */
	private int segment;
	private int hop;
	private int reach;
	private float[] window;

	private float[] in = new float[0];
	private int inFrames;
	private double inPos;
	/** Start of the last segment taken, or NONE. */
	private int lastStart = NONE;
	private static final int NONE = Integer.MIN_VALUE;
	private float[] overlap;

	private float[] mid = new float[0];
	private int midFrames;
	private double midPos;

	private short[] out = new short[0];
	private int outStart;
	private int outEnd;

	public audioTransform() {
		reset();
	}

	public void setChannels(int channels) {
		this.channels = channels;
		reset();
	}

	public void setSampleRate(int rate) {
		this.sampleRate = rate;
		reset();
	}

	public void setTempo(float tempo) {
		this.tempo = tempo;
	}

	public void setPitchSemiTones(float semitones) {
		this.pitch = (float) Math.pow(2, semitones / 12.0);
	}

	public void setRate(float rate) {
		this.rate = rate;
	}

	private void reset() {
		// Segments are 40 ms long, at least 64 frames, and forced even so the hop is exactly half.
		// At 44100 Hz this gives 1764 frames, a hop of 882 and a reach of 441.
		segment = Math.max(64, sampleRate * 40 / 1000) & ~1;
		hop = segment / 2;
		reach = segment / 4;
		window = new float[segment];
		for (int n = 0; n < segment; n++) {
			// Uses a periodic Hann window. At a half-segment hop the overlapped windows sum to 1,
			// so a steady signal keeps its level.
			window[n] = (float) (0.5 - 0.5 * Math.cos(2 * Math.PI * n / segment));
		}
		overlap = new float[segment * channels];
		inFrames = 0;
		inPos = 0;
		lastStart = NONE;
		midFrames = 0;
		midPos = 0;
		outStart = outEnd = 0;
	}

	public void putSamples(short[] samples, int offset, int frames) {
		in = grow(in, (inFrames + frames) * channels);
		for (int i = 0; i < frames * channels; i++) {
			in[inFrames * channels + i] = samples[offset + i];
		}
		inFrames += frames;
		// For example, tempo 1 and pitch 2 give a stretch of 0.5, making the audio twice as long,
		// and a resample step of 2, making it half as long and an octave higher, so the overall
		// length is unchanged.
		stretch(tempo / pitch);
		resample(rate * pitch);
	}

	/**
	 * Copies up to maxFrames processed frames into out from offset; returns how many it copied.
	 */
	public int receiveSamples(short[] dest, int offset, int maxFrames) {
		// Gives whole frames only. out holds interleaved shorts, so the count is divided by
		// channels.
		int frames = Math.min(maxFrames, (outEnd - outStart) / channels);
		System.arraycopy(out, outStart, dest, offset, frames * channels);
		outStart += frames * channels;
		return frames;
	}

	/** Moves the input to mid, spaced out by factor (analysis hop over output hop). */
	private void stretch(double factor) {
		// At factor 1 the frames pass straight to mid and lastStart is cleared, so the next
		// stretched block starts with an unsearched segment.
		if (Math.abs(factor - 1) < 1e-6) {
			int from = (int) inPos;
			appendMid(in, from, inFrames - from);
			dropIn(inFrames);
			inPos = 0;
			lastStart = NONE;
			return;
		}
		// Needs a full segment plus the search reach ahead of inPos; otherwise it waits for more
		// input.
		while (inPos + segment + reach < inFrames) {
			int start = bestStart((int) inPos);
			for (int n = 0; n < segment; n++) {
				for (int c = 0; c < channels; c++) {
					// Adds the windowed segment onto the running overlap. The first hop frames are
					// then complete and go to mid, and the buffer shifts down by hop with zeros
					// filling the end.
					overlap[n * channels + c] += in[(start + n) * channels + c] * window[n];
				}
			}
			appendMid(overlap, 0, hop);
			System.arraycopy(overlap, hop * channels, overlap, 0, (segment - hop) * channels);
			java.util.Arrays.fill(overlap, (segment - hop) * channels, segment * channels, 0f);
			lastStart = start;
			// The input advances hop × factor per output hop; for example, factor 0.5 with a hop
			// of 882 moves 441 frames.
			inPos += hop * factor;
			// Input is dropped only up to the point that both the next search (inPos - reach) and
			// bestStart's comparison region (lastStart + hop) no longer need. All positions then
			// shift down by the amount dropped.
			int keep = Math.min(lastStart + hop, (int) inPos - reach);
			if (keep > 0) {
				dropIn(keep);
				inPos -= keep;
				lastStart -= keep;
			}
		}
	}

	/** Around nominal, the start whose opening best matches what followed the last segment. */
	private int bestStart(int nominal) {
		if (lastStart == NONE) {
			return nominal;
		}
		// natural is where the last segment would have continued in the input. Each candidate
		// within reach of nominal is scored by correlating its first hop frames with that region,
		// sampling every fourth frame.
		int natural = lastStart + hop;
		int best = nominal;
		double bestScore = -Double.MAX_VALUE;
		for (int start = Math.max(0, nominal - reach); start <= nominal + reach; start++) {
			double score = 0;
			for (int n = 0; n < hop; n += 4) {
				for (int c = 0; c < channels; c++) {
					score += in[(start + n) * channels + c] * in[(natural + n) * channels + c];
				}
			}
			if (score > bestScore) {
				bestScore = score;
				best = start;
			}
		}
		return best;
	}

	/** Moves mid to the output, reading step input frames per output frame. */
	private void resample(double step) {
		if (Math.abs(step - 1) < 1e-6) {
			int from = (int) midPos;
			appendOut(mid, from, midFrames - from, 1, 0);
			midFrames = 0;
			midPos = 0;
			return;
		}
		// Interpolates linearly between frames i and i + 1, so it stops one frame short of the end
		// and keeps that frame for the next block. For example, with step 2, positions 0, 2, 4 and
		// so on each produce one frame.
		while (midPos + 1 < midFrames) {
			int i = (int) midPos;
			appendOut(mid, i, 1, midPos - i, 1);
			midPos += step;
		}
		// Drops the frames the read position has passed and keeps only its fractional part.
		int drop = Math.min((int) midPos, midFrames);
		System.arraycopy(mid, drop * channels, mid, 0, (midFrames - drop) * channels);
		midFrames -= drop;
		midPos -= drop;
	}

	private void appendMid(float[] from, int frame, int frames) {
		mid = grow(mid, (midFrames + frames) * channels);
		System.arraycopy(from, frame * channels, mid, midFrames * channels, frames * channels);
		midFrames += frames;
	}

	/** Appends frames from frame on, each mixed with the next one by fraction when next is 1. */
	private void appendOut(float[] from, int frame, int frames, double fraction, int next) {
		// Moves unread output to the front before checking capacity, so out grows only when unread
		// data needs the room.
		if (outStart > 0) {
			System.arraycopy(out, outStart, out, 0, outEnd - outStart);
			outEnd -= outStart;
			outStart = 0;
		}
		if (out.length < outEnd + frames * channels) {
			short[] bigger = new short[Math.max(out.length * 2, outEnd + frames * channels)];
			System.arraycopy(out, 0, bigger, 0, outEnd);
			out = bigger;
		}
		for (int f = 0; f < frames; f++) {
			for (int c = 0; c < channels; c++) {
				int i = (frame + f) * channels + c;
				// With next 0 the frame is copied as is; with next 1 it is mixed with the
				// following frame. For example, fraction 0.25 gives 0.75 of this frame plus 0.25
				// of the next. Results are rounded and clamped to the 16-bit range.
				double v = from[i] * (1 - fraction * next) + (next == 1 ? from[i + channels] * fraction : 0);
				out[outEnd++] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(v)));
			}
		}
	}

	private void dropIn(int frames) {
		System.arraycopy(in, frames * channels, in, 0, (inFrames - frames) * channels);
		inFrames -= frames;
	}

	/**
	 * Returns a unchanged when it is big enough; otherwise it at least doubles the array and keeps
	 * the old content.
	 */
	private static float[] grow(float[] a, int size) {
		if (a.length >= size) {
			return a;
		}
		float[] bigger = new float[Math.max(a.length * 2, size)];
		System.arraycopy(a, 0, bigger, 0, a.length);
		return bigger;
	}
}
