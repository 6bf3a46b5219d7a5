package com.dallalia.tubeplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.dallalia.tubeplayer.Demuxer.songPacket;
import com.dallalia.tubeplayer.Demuxer.youtube;
import com.dallalia.tubeplayer.views.WaveformView;
import com.un4seen.bass.BASS;
import com.un4seen.bass.BASS_AAC;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import videosite.VideoSite;

@RunWith(RobolectricTestRunner.class)
public class StreamTest {
	private VideoSite site;
	private playersrv service;
	private main player;
	/**
	 * Titles txtTitle has shown, in order, with empty text and repeats of the previous entry left
	 * out.
	 */
	private final List<String> titles = new ArrayList<String>();

	@Before
	public void setUp() throws Exception {
		service = Host.start();
		site = Host.site();
		player = Host.launch();
		((TextView) player.findViewById(R.id.txtTitle)).addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			// Called after every change to the title text, so each status message and each song
			// title passes through here.
			public void afterTextChanged(Editable s) {
				// A title set twice in a row is kept once, but one that comes back after another
				// is added again; indexOf then finds its first showing.
				if (s.length() > 0 && (titles.isEmpty() || !titles.get(titles.size() - 1).equals(s.toString()))) {
					titles.add(s.toString());
				}
			}
		});
	}

	@After
	public void tearDown() {
		Host.stop(site);
	}

	private String text(int id) {
		return ((TextView) player.findViewById(id)).getText().toString();
	}

	/** The frequency of the tone in 16-bit stereo PCM, from its zero crossings. */
	private static double toneHz(byte[] pcm, int rate) {
		int crossings = 0;
		short last = 0;
		// Steps four bytes at a time, one 16-bit stereo frame, so only the first (left) channel of
		// each frame is read.
		for (int i = 0; i + 3 < pcm.length; i += 4) {
			// The low byte is masked with 0xFF so its sign does not spread into the high byte; the
			// shifted high byte carries the sign.
			short s = (short) ((pcm[i] & 0xFF) | pcm[i + 1] << 8);
			// A crossing is any change of sign between neighbouring samples; zero counts as
			// positive, and last starts at 0, so a negative first sample counts one crossing.
			crossings += (last < 0) != (s < 0) ? 1 : 0;
			last = s;
		}
		// A tone crosses zero twice per cycle, so for example 3 s at 44100 Hz is 132300 frames;
		// 1980 crossings are 990 cycles, and 990 * 44100 / 132300 = 330 Hz.
		return crossings / 2.0 * rate / (pcm.length / 4);
	}

	@Test
	public void playNowStreamsTheVideoWithItsStepsTitleWaveformAndAudio() throws Exception {
		YoutubeResult screen = Robolectric.buildActivity(YoutubeResult.class).setup().get();
		((EditText) screen.findViewById(R.id.txtSearch)).setText("morning");
		screen.search(null);
		ViewGroup rows = (ViewGroup) screen.findViewById(R.id.lstVideos);
		Host.await(10, () -> rows.getChildCount() == 1);
		rows.getChildAt(0).performClick();
		// Item 0 of the dialog the row opens plays the video at once.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);

		Host.await(10, () -> text(R.id.txtTitle).equals("Blue Morning"));
		assertEquals("00:03.000", text(R.id.txtDuration));
		// "Connecting youtube..." must be the first title shown, before the song's own title.
		assertEquals(titles.toString(), 0, titles.indexOf("Connecting youtube..."));
		assertTrue(titles.toString(), titles.indexOf("Retrieving info...") < titles.indexOf("Receiving packets..."));
		WaveformView waveform = (WaveformView) ((ViewGroup) player.findViewById(R.id.waveformContainer)).getChildAt(0);
		Host.await(5, () -> waveform.mbAssociated && text(R.id.txtDetails).startsWith("AAC, 44100 Hz"));
		// Playback has ended and left PCM behind: the service no longer plays and the host has
		// collected output.
		Host.await(10, () -> !service.isPlaying() && Host.played.size() > 0);
		byte[] pcm = Host.played.toByteArray();
		// 16-bit stereo is 4 bytes per frame, so bytes / 4 / 44100 is the seconds played, about 3
		// to match the 00:03.000 duration.
		assertEquals(3.0, pcm.length / 4 / 44100.0, 0.1);
		assertEquals(330, toneHz(pcm, 44100), 5);
	}

	@Test
	public void aSecondEntryStartsAfterTheStreamAndAMissingVideoIsSkipped() throws Exception {
		// The first entry names a video the site does not have; the other two follow it in the
		// queue.
		functions.mPublicService.addSongToPlaylist("Nope", "0:01", "http://www.youtube.com/watch?v=nope", "", "", "", "");
		functions.mPublicService.addSongToPlaylist("Green", "0:02", "http://www.youtube.com/watch?v=green1", "", "", "", "");
		functions.mPublicService.addSongToPlaylist("Blue", "0:03", "http://www.youtube.com/watch?v=blue2", "", "", "", "");
		player.findViewById(R.id.ivPlay).performClick();
		Host.await(10, () -> titles.contains("Blue Night & Day"));
		// "Error!" has to come before the next video's title, so the missing video is reported and
		// then skipped.
		assertTrue(titles.toString(), titles.indexOf("Error!") < titles.indexOf("Green Field"));
		assertTrue(titles.toString(), titles.indexOf("Green Field") < titles.indexOf("Blue Night & Day"));
	}

	/** Streams a catalogue video with the streamer alone, until it is complete. */
	private static youtube stream(String id) throws Exception {
		youtube video = new youtube("http://www.youtube.com/watch?v=" + id);
		// The constructor alone starts the stream, since nothing else is called before the flags
		// are polled. Either flag ends the wait, so callers check streamComplete themselves.
		Host.await(10, () -> video.streamComplete || video.bFatalError);
		return video;
	}

	/** The cache file decoded as the player does. */
	private static byte[] decodeCache() {
		// BASS_STREAM_DECODE gives a channel that is only read, never played, so the whole file
		// can be pulled here as fast as it decodes.
		int channel = BASS_AAC.BASS_AAC_StreamCreateFile(Constantes.CACHE_FILE, 0, 0, BASS.BASS_STREAM_DECODE);
		ByteBuffer buffer = ByteBuffer.allocate(8192);
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		int n;
		// Stops when BASS_ChannelGetData returns 0 or -1, which BASS gives at the end of the data
		// or on an error.
		while ((n = BASS.BASS_ChannelGetData(channel, buffer, 8192)) > 0) {
			out.write(buffer.array(), 0, n);
		}
		BASS.BASS_StreamFree(channel);
		return out.toByteArray();
	}

	@Test
	public void theHeaderSplitsTheMediaIntoPacketsAndTheirFramesAreWrittenAsAdts() throws Exception {
		youtube video = stream("blue1");
		assertTrue(video.streamComplete);
		assertEquals("Blue Morning", video.mtitleSTR);
		assertEquals("3", video.mdurationsecondsSTR);
		int frames = video.mySoundFile.getNumFrames();
		// mfileSize is the decoded size: 1024 samples per AAC frame times 2 channels times 2 bytes
		// is 4096 bytes per frame.
		assertEquals(frames * 4096L, video.mfileSize);
		assertTrue(video.listChunkDownload.size() >= 8);
		long bytes = 0;
		int samples = 0;
		for (songPacket packet : video.listChunkDownload) {
			assertEquals(samples, packet.indexSample);
			// Each frame written gains a 7-byte ADTS header, so a packet starts at the source
			// bytes before it plus 7 per earlier frame; after 2000 bytes holding 100 frames the
			// next one starts at 2700.
			assertEquals(bytes + 7L * samples, packet.offsetInDestFile);
			assertTrue(packet.proceed);
			samples += packet.sampleInChunk;
			bytes += packet.chunkBuffer.capacity();
		}
		assertEquals(frames, samples);
		assertEquals(video.mSizeTotalToDownload, bytes);
		assertEquals(video.mSizeTotalToDownload, video.mSizeDownloaded);
		// Seconds streamed are frames * 1024 / 44100; 129 frames give about 2.995 s.
		assertEquals(frames * 1024.0 / 44100, video.getAlreadyStreamed(), 0.001);
		byte[] pcm = decodeCache();
		assertEquals(video.mfileSize, pcm.length);
		assertEquals(330, toneHz(pcm, 44100), 5);
		// The tone is steady, so a frame from the middle must show some gain.
		assertTrue(video.mySoundFile.getFrameGains()[frames / 2] > 0);
	}

	@Test
	public void aChunkThatArrivesShortIsFetchedAgain() throws Exception {
		// The site cuts short the next range it answers; the streamer must notice, set its
		// buffering error flag and fetch that range again, and the cache must still decode to the
		// full size.
		site.cutNextRanges(1);
		youtube video = stream("green1");
		assertTrue(video.bshowErrorBuffering);
		assertTrue(video.streamComplete);
		assertEquals(video.mfileSize, decodeCache().length);
	}
}
