/*
 * Checks audioTransform's tempo, pitch and rate controls by feeding in a known 440 Hz stereo sine
 * and measuring what comes out. It counts the frames out and the frequency, taken from zero
 * crossings of the left channel. Each test compares both against the expected speed and pitch,
 * with tolerances for the transform's buffering.
 */
package com.dallalia.tubeplayer;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AudioTransformTest {
	private static final int RATE = 44100;
	private static final int FRAMES = 44100;

	/** Runs one second of a 440 Hz stereo sine through the settings; gives frames out and Hz out. */
	private static double[] process(float tempo, float semitones, float rate) {
		audioTransform transform = new audioTransform();
		transform.setChannels(2);
		transform.setSampleRate(RATE);
		transform.setTempo(tempo);
		transform.setPitchSemiTones(semitones);
		transform.setRate(rate);
		short[] in = new short[2048];
		// The output buffer holds only two stereo frames, so receiveSamples is called until it
		// returns nothing, draining all available output after each input block.
		short[] out = new short[4];
		int frames = 0;
		int crossings = 0;
		short last = 0;
		for (int done = 0; done < FRAMES; done += 1024) {
			for (int i = 0; i < 1024; i++) {
				// Both channels get the same sample, and using done + i keeps the phase continuous
				// across blocks.
				in[2 * i] = in[2 * i + 1] = (short) (10000 * Math.sin(2 * Math.PI * 440 * (done + i) / RATE));
			}
			transform.putSamples(in, 0, 1024);
			int n;
			while ((n = transform.receiveSamples(out, 0, 2)) > 0) {
				for (int f = 0; f < n; f++) {
					// A sign change between consecutive left samples counts as one crossing; a
					// sine crosses twice per cycle.
					crossings += (last < 0) != (out[2 * f] < 0) ? 1 : 0;
					last = out[2 * f];
				}
				frames += n;
			}
		}
		// Frequency out is cycles over the output's duration: 880 crossings in 44100 frames is 440
		// cycles per second.
		return new double[] { frames, crossings / 2.0 * RATE / frames };
	}

	@Test
	public void neutralSettingsPassEverySample() {
		double[] result = process(1f, 0f, 1f);
		// Input goes in 1024-frame blocks until done reaches 44100, which is 44 blocks or 45056
		// frames, and neutral settings return all of them: 44100 + 1024 − 68.
		assertEquals(FRAMES + 1024 - FRAMES % 1024, result[0], 0);
		assertEquals(440, result[1], 5);
	}

	@Test
	public void rateChangesSpeedAndPitchTogether() {
		double[] result = process(1f, 0f, 2f);
		assertEquals(FRAMES / 2, result[0], 600);
		assertEquals(880, result[1], 10);
	}

	@Test
	public void tempoChangesSpeedAndKeepsPitch() {
		double[] result = process(2f, 0f, 1f);
		assertEquals(FRAMES / 2, result[0], 2500);
		assertEquals(440, result[1], 15);
	}

	@Test
	public void pitchShiftsBySemitonesAndKeepsSpeed() {
		double[] result = process(1f, 12f, 1f);
		assertEquals(FRAMES, result[0], 3000);
		assertEquals(880, result[1], 20);
	}
}
