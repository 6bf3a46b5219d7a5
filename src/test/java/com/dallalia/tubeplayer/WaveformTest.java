/*
 * Checks the waveform path for local files. A track the host adds is queued and played; the
 * progress dialog shows during the scan, then the details line appears and the drawing is loud
 * then quiet. Touch seeks the service, and an unknown extension raises an alert. CheapSoundFile is
 * also driven alone: its progress listener can stop the scan, and each format's frame gains must
 * split into a loud and a quiet half. No VideoSite is started here, so tearDown calls Host.stop
 * without one.
 */
package com.dallalia.tubeplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dallalia.tubeplayer.soundfile.CheapSoundFile;
import com.dallalia.tubeplayer.views.WaveformView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class WaveformTest {
	private playersrv service;
	private main player;

	@Before
	public void setUp() {
		service = Host.start();
		player = Host.launch();
	}

	@After
	public void tearDown() {
		Host.stop();
	}

	private WaveformView waveform() {
		return (WaveformView) ((ViewGroup) player.findViewById(R.id.waveformContainer)).getChildAt(0);
	}

	private void play(String path) throws Exception {
		// The path goes in as the song's url, with a listed length of 0:02; the play button then
		// starts the queue.
		functions.mPublicService.addSongToPlaylist("t", "0:02", path, "", "", "", "");
		player.findViewById(R.id.ivPlay).performClick();
	}

	/** Ink in a column of the waveform drawn 200 by 100 pixels. */
	private static int ink(WaveformView view, int column) {
		// The view has to be laid out before draw, or it has no size to draw into.
		view.layout(0, 0, 200, 100);
		Bitmap bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		int ink = 0;
		for (int y = 0; y < 100; y++) {
			// The new bitmap starts all transparent (0), so any pixel that is not 0 was painted by
			// the waveform.
			ink += bitmap.getPixel(column, y) != 0 ? 1 : 0;
		}
		return ink;
	}

	/**
	 * NATIVE graphics mode makes Robolectric really paint into the Bitmap, which ink needs to find
	 * pixels.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aLocalFileIsScannedBehindTheDialogAndDrawnLoudThenQuiet() throws Exception {
		play(Host.addTrack("loudquiet.wav", "Wave", "Band", "First"));
		Host.await(5, () -> ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		Host.await(5, () -> waveform() != null && waveform().mbAssociated);
		assertTrue(((TextView) player.findViewById(R.id.txtDetails)).getText().toString()
				.matches("WAV, 11025 Hz, 17[0-9] kbps, "));
		// Column 50 lies in the first half of the 200-pixel drawing and column 150 in the second,
		// so the first half must carry over three times the ink.
		assertTrue(ink(waveform(), 50) > 3 * ink(waveform(), 150));
	}

	@Test
	public void touchingTheWaveformSeeksTheServiceThere() throws Exception {
		play(Host.addTrack("loudquiet.wav", "Wave", "Band", "First"));
		// Waiting until playback has passed 0.1 s makes the seek below a real move from where the
		// service already is.
		Host.await(5, () -> waveform() != null && waveform().mbAssociated && service.getPosition() > 0.1);
		WaveformView view = waveform();
		view.layout(0, 0, 200, 100);
		long now = SystemClock.uptimeMillis();
		// x 150 of a 200-pixel width is three quarters across, so on a track of about 2 s the
		// position should land near 1.5 s; the bounds below allow 1.5 to 1.9.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 150, 50, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 150, 50, 0));
		Host.await(2, () -> service.getPosition() >= 1.5);
		assertTrue(service.getPosition() < 1.9);
	}

	@Test
	public void aFileOfAnotherExtensionShowsTheUnrecognizedExtensionAlert() throws Exception {
		play(Host.addTrack("tone.aif", "Tone", "Band", "First"));
		Host.await(5, () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& "Unrecognized extension aif".equals(String.valueOf(
						org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		// The rejected file never gets associated with the waveform.
		assertFalse(waveform().mbAssociated);
	}

	@Test
	public void theScanStopsWhenTheListenerSaysSo() throws Exception {
		String path = Host.addTrack("loudquiet.wav", "Wave", "Band", "First");
		int[] reports = new int[1];
		// The listener answers true for its first two reports and false on the third, so the scan
		// stops there with only 3 frames read, against 22 for the full file.
		CheapSoundFile cancelled = CheapSoundFile.create(path, fraction -> ++reports[0] < 3);
		assertEquals(3, reports[0]);
		assertEquals(3, cancelled.getNumFrames());
		assertEquals(22, CheapSoundFile.create(path, fraction -> true).getNumFrames());
		// create gives null for a name ending in .ogg.
		assertEquals(null, CheapSoundFile.create(path.replace(".wav", ".ogg"), fraction -> true));
	}

	@Test
	public void eachFormatGivesLoudGainsInItsLoudHalfAndQuietOnesInTheOther() throws Exception {
		String[][] formats = { { "loudquiet.wav", "WAV", "11025" }, { "loudquiet.mp3", "MP3", "44100" }, { "loudquiet.aac", "AAC", "44100" } };
		for (String[] format : formats) {
			// A null listener is accepted, which runs the scan to its end without reports.
			CheapSoundFile file = CheapSoundFile.create("src/test/resources/media/" + format[0], null);
			assertEquals(format[1], file.getFiletype());
			assertEquals(format[2], String.valueOf(file.getSampleRate()));
			int n = file.getNumFrames();
			// Length in seconds is frames times samples per frame over the rate; every format must
			// come to 2 s within 0.1.
			double seconds = (double) n * file.getSamplesPerFrame() / file.getSampleRate();
			assertEquals(format[0], 2.0, seconds, 0.1);
			int[] gains = file.getFrameGains();
			int loudest = 0;
			int quietest = Integer.MAX_VALUE;
			// Only the second and third eighths and the sixth and seventh are read, which leaves
			// out the ends and the middle where the level switches; with 22 frames that is frames
			// 2 to 7 and 13 to 18.
			for (int i = n / 8; i < n * 3 / 8; i++) {
				quietest = Math.min(quietest, gains[i]);
			}
			for (int i = n * 5 / 8; i < n * 7 / 8; i++) {
				loudest = Math.max(loudest, gains[i]);
			}
			// Despite their names, quietest is the lowest gain of the first half and loudest the
			// highest of the second, so the first half must be louder throughout.
			assertTrue(format[0] + ": " + quietest + " vs " + loudest, quietest > loudest);
		}
	}
}
