/*
 * Plays real tracks through the playersrv service and the main screen, then checks what the screen
 * shows and what reaches the output. setUp starts Host and keeps the service it returns and the
 * launched activity. It then registers a WAV and an MP3 with Host.addTrack, and the tests queue
 * the returned paths through functions.mPublicService. Time is let pass with Host.run, and
 * Host.await waits for a condition up to a limit. Host.played collects the written bytes, which
 * the effects tests count and scan for peaks.
 */
package com.dallalia.tubeplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.audiofx.Equalizer;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.DataOutputStream;
import java.io.File;
import java.util.concurrent.TimeUnit;
import java.io.FileOutputStream;

import kankan.wheel.widget.WheelView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
	/**
	 * The playersrv instance returned by Host.start(); tests read position, pause state and effect
	 * settings from it directly.
	 */
	private playersrv service;
	private main player;
	private String wav;
	private String mp3;

	@Before
	public void setUp() throws Exception {
		service = Host.start();
		player = Host.launch();
		// Name and artist come back in the title label as "Wave - Band", the text awaitTitle waits
		// for.
		wav = Host.addTrack("loudquiet.wav", "Wave", "Band", "First");
		mp3 = Host.addTrack("loudquiet.mp3", "Layer", "Group", "Second");
	}

	@After
	public void tearDown() {
		Host.stop();
	}

	private static void queue(String... paths) throws Exception {
		for (String path : paths) {
			// The song name is the file name and every duration is "0:02"; artist, id, cover and
			// album are left empty.
			functions.mPublicService.addSongToPlaylist(new File(path).getName(), "0:02", path, "", "", "", "");
		}
	}

	private String text(int id) {
		return ((TextView) player.findViewById(id)).getText().toString();
	}

	private void awaitTitle(String title) throws Exception {
		// Polled rather than read once, since track changes reach the label only after a while; 8
		// is the limit given to Host.await.
		Host.await(8, () -> text(R.id.txtTitle).equals(title));
	}

	/** Plays the queue from the player screen's play button. */
	private void playQueue(String... paths) throws Exception {
		queue(paths);
		player.findViewById(R.id.ivPlay).performClick();
	}

	@Test
	public void queuePlaysInTurnWithTitleDurationAndElapsedTimeThenStops() throws Exception {
		playQueue(wav, mp3);
		awaitTitle("Wave - Band");
		// The WAV reports exactly two seconds.
		assertEquals("00:02.000", text(R.id.txtDuration));
		// The fixed-width, zero-padded form makes a string compare work:
		// "00:01.250".compareTo("00:01.000") is positive, while any time up to one second is not.
		Host.await(3, () -> text(R.id.txtElapsed).compareTo("00:01.000") > 0);
		awaitTitle("Layer - Group");
		// The MP3 comes out at 2.063 seconds, slightly longer than the WAV.
		assertEquals("00:02.063", text(R.id.txtDuration));
		Host.await(5, () -> !functions.mPublicService.isPlaying() && functions.isStopped);
		// Every byte written for both tracks, 88200 for the WAV plus 364032 for the MP3, so
		// nothing is cut or repeated across the change of track.
		assertEquals(88200 + 364032, Host.played.size());
	}

	@Test
	public void pauseHoldsThePositionAndPlayResumes() throws Exception {
		playQueue(wav);
		// Waits past 0.3 seconds so the pause comes mid-track.
		Host.await(5, () -> service.getPosition() > 0.3);
		player.findViewById(R.id.ivPlay).performClick();
		assertTrue(service.getPauseStatus());
		Host.run(0.3);
		double held = service.getPosition();
		Host.run(0.6);
		// A delta of 0.0 demands the very same position after another 0.6 seconds of run time, so
		// nothing advances while paused.
		assertEquals(held, service.getPosition(), 0.0);
		player.findViewById(R.id.ivPlay).performClick();
		// The second click on the same button resumes from held instead of restarting.
		Host.await(2, () -> service.getPosition() > held);
	}

	@Test
	public void stopNextAndPreviousAct() throws Exception {
		playQueue(wav, mp3);
		awaitTitle("Wave - Band");
		player.findViewById(R.id.ivNext).performClick();
		awaitTitle("Layer - Group");
		// Previous is pressed only about 0.2 seconds into the MP3, so it steps back to the WAV;
		// previousAfterFifteenSecondsReplaysTheSong covers a late press.
		Host.await(2, () -> service.getPosition() > 0.2);
		player.findViewById(R.id.ivPrevious).performClick();
		awaitTitle("Wave - Band");
		Host.await(2, () -> service.getPosition() > 0.2);
		player.findViewById(R.id.ivStop).performClick();
		// Stop clears the title label as well as halting playback.
		Host.await(3, () -> !service.isPlaying() && text(R.id.txtTitle).isEmpty());
		// After another 1.5 seconds playback must still be off, so nothing restarts on its own.
		Host.run(1.5);
		assertFalse(service.isPlaying());
	}

	@Test
	public void previousAfterFifteenSecondsReplaysTheSong() throws Exception {
		File longWav = new File(Constantes.FOLDER_APP + "music/long.wav");
		// Twenty seconds of silence gives a track long enough to get past the fifteen-second mark.
		writeSilentWav(longWav, 20);
		playQueue(wav, longWav.getPath());
		awaitTitle("Wave - Band");
		player.findViewById(R.id.ivNext).performClick();
		awaitTitle("long");
		// 0.9 of a 20-second track is 18 seconds, which is why the wait below looks for more than
		// 17.
		player.waveformTouchStart(0.9f);
		player.waveformTouchEnd();
		Host.await(3, () -> service.getPosition() > 17);
		player.findViewById(R.id.ivPrevious).performClick();
		// A position between 0.1 and 5 with the title still "long" shows that Previous restarted
		// this song rather than going back to the WAV.
		Host.await(3, () -> service.isPlaying() && service.getPosition() > 0.1 && service.getPosition() < 5);
		assertEquals("long", text(R.id.txtTitle));
	}

	/**
	 * Writes a mono 16-bit PCM WAV of all-zero samples; for 20 seconds that is 8000 * 2 * 20 =
	 * 320000 data bytes after a 44-byte header.
	 */
	private static void writeSilentWav(File file, int seconds) throws Exception {
		int rate = 8000;
		int bytes = rate * 2 * seconds;
		DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
		out.writeBytes("RIFF");
		// DataOutputStream writes big-endian but WAV fields are little-endian, so every integer
		// goes through Integer.reverseBytes; the RIFF size counts the 36 header bytes after this
		// field plus the data.
		out.writeInt(Integer.reverseBytes(36 + bytes));
		out.writeBytes("WAVEfmt ");
		out.writeInt(Integer.reverseBytes(16));
		// Two 16-bit fields packed into one int: format 1 (PCM) in the low half and 1 channel in
		// the high half, which reverseBytes puts in file order.
		out.writeInt(Integer.reverseBytes(1 | 1 << 16));
		out.writeInt(Integer.reverseBytes(rate));
		// Byte rate: 8000 samples of 2 bytes each per second, 16000.
		out.writeInt(Integer.reverseBytes(rate * 2));
		// Block align 2 in the low half and 16 bits per sample in the high half.
		out.writeInt(Integer.reverseBytes(2 | 16 << 16));
		out.writeBytes("data");
		out.writeInt(Integer.reverseBytes(bytes));
		out.write(new byte[bytes]);
		out.close();
	}

	@Test
	public void waveformTouchSeeksWhereTouched() throws Exception {
		playQueue(wav);
		Host.await(5, () -> service.getPosition() > 0.1);
		// Touching half-way along a two-second track shows 00:01.000 at once, before the touch
		// ends.
		player.waveformTouchStart(0.5f);
		assertEquals("00:01.000", text(R.id.txtElapsed));
		player.waveformTouchEnd();
		// Release performs the seek, so the position lands at or just after one second and stays
		// under 1.4.
		Host.await(2, () -> service.getPosition() >= 1.0);
		assertTrue(service.getPosition() < 1.4);
	}

	/** The bytes the AudioTrack gets for the WAV, with the Effects page's bars at these settings. */
	private int playedBytesWith(int pitch, int tempo, int rate, int volume) throws Exception {
		((ViewPager) player.findViewById(R.id.viewpager)).setCurrentItem(2);
		// Idling lets the pager create the Effects page so the seek bars below can be found.
		ShadowLooper.idleMainLooper();
		((SeekBar) player.findViewById(R.id.pitchView)).setProgress(pitch);
		((SeekBar) player.findViewById(R.id.tempoView)).setProgress(tempo);
		((SeekBar) player.findViewById(R.id.rateView)).setProgress(rate);
		((SeekBar) player.findViewById(R.id.volumeBoosterView)).setProgress(volume);
		// Emptied first so the count covers only this one play of the WAV.
		Host.played.reset();
		playQueue(wav);
		// Waits until some bytes were written and playback has ended, so the count covers the
		// whole track.
		Host.await(8, () -> Host.played.size() > 0 && !service.isPlaying());
		return Host.played.size();
	}

	/**
	 * Largest absolute value among the 16-bit little-endian samples written out. The low byte is
	 * masked to 0..255 and the high byte keeps its sign, so bytes 0xFF, 0x7F give 32767, and 0x00,
	 * 0x80 give -32768, whose Math.abs in int arithmetic is 32768.
	 */
	private static int peak() {
		byte[] pcm = Host.played.toByteArray();
		int peak = 0;
		// i + 1 < length leaves out a trailing odd byte instead of reading past the end.
		for (int i = 0; i + 1 < pcm.length; i += 2) {
			peak = Math.max(peak, Math.abs((short) ((pcm[i] & 0xFF) | pcm[i + 1] << 8)));
		}
		return peak;
	}

	@Test
	public void effectsChangeTheSamplesThatReachTheAudioTrackAndResetSetsThemBack() throws Exception {
		// With the rate bar at 20 the service reports rate 2, and the WAV's 88200 bytes shrink to
		// about half, within 4000.
		int twiceTheRate = playedBytesWith(10, 10, 20, 0);
		assertEquals(2f, service.getRate(), 0f);
		assertEquals(88200 / 2, twiceTheRate, 4000);
		// Empties the queue between runs so each playedBytesWith call plays the WAV alone.
		functions.mPublicService.resetPlaylist();
		// Pitch at 20 reads back as 10 semitones while the byte count stays near 88200, within
		// 12000: pitch changes the sound, not the length.
		int octaveUp = playedBytesWith(20, 10, 10, 0);
		assertEquals(10f, service.getPitchSemiTones(), 0f);
		assertEquals(88200, octaveUp, 12000);
		functions.mPublicService.resetPlaylist();
		// Volume at 10 gives booster level 2, which drives at least one sample to full scale.
		playedBytesWith(10, 10, 10, 10);
		assertEquals(2f, service.getVolumeBoosterLevel(), 0f);
		assertTrue(peak() >= 32767);
		// Reset must put every effect back to its neutral value in the service itself, not just
		// move the bars.
		player.findViewById(R.id.reset).performClick();
		assertEquals(0f, service.getPitchSemiTones(), 0f);
		assertEquals(1f, service.getTempo(), 0f);
		assertEquals(1f, service.getRate(), 0f);
		assertEquals(1f, service.getVolumeBoosterLevel(), 0f);
	}

	@Test
	public void equalizerBarsAndPresetReachTheServiceAndEachNewTrack() throws Exception {
		ViewPager pager = (ViewPager) player.findViewById(R.id.viewpager);
		// Page 1 of the pager is the equalizer; its first child holds six rows, of which the row
		// at index 5 carries the preset spinner.
		ViewGroup bands = (ViewGroup) ((ViewGroup) ((EqualizerFragment) pager.getAdapter().instantiateItem(pager, 1)).getView()).getChildAt(0);
		assertEquals(6, bands.getChildCount());
		// In the first band row the seek bar is child 2.
		SeekBar low = (SeekBar) ((ViewGroup) bands.getChildAt(0)).getChildAt(2);
		// Set before any track plays, so the check below shows it is applied when the track's
		// equalizer is created.
		low.setProgress(2500);
		playQueue(wav);
		Host.await(5, () -> service.isPlaying());
		// mEqualizer is private in playersrv and is read by reflection; progress 2500 must arrive
		// both there and in the service as band level 1000.
		Equalizer trackEqualizer = ReflectionHelpers.getField(service, "mEqualizer");
		assertEquals(1000, trackEqualizer.getBandLevel((short) 0));
		assertEquals(1000, service.getBandLevel(0));

		Spinner presets = (Spinner) ((ViewGroup) bands.getChildAt(5)).getChildAt(1);
		// Choosing preset index 1 must reach the service and disable the manual band bars.
		presets.setSelection(1);
		ShadowLooper.idleMainLooper();
		assertEquals(1, service.getPresetIndex());
		assertFalse(low.isEnabled());

		// the pager takes the page's view down and builds it again
		EqualizerFragment page = (EqualizerFragment) pager.getAdapter().instantiateItem(pager, 1);
		// Detach and then attach, each run at once through executePendingTransactions, destroy and
		// recreate the fragment's view.
		player.getSupportFragmentManager().beginTransaction().detach(page).commit();
		player.getSupportFragmentManager().executePendingTransactions();
		player.getSupportFragmentManager().beginTransaction().attach(page).commit();
		player.getSupportFragmentManager().executePendingTransactions();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		// The rebuilt view must again have all six rows.
		assertEquals(6, ((ViewGroup) ((ViewGroup) page.getView()).getChildAt(0)).getChildCount());
	}

	@Test
	public void anUnsupportedFileIsSkipped() throws Exception {
		File text = new File(Constantes.FOLDER_APP + "music/notes.txt");
		// An empty file with a .txt name is queued ahead of the WAV, so playback has to move past
		// it to reach "Wave - Band".
		new FileOutputStream(text).close();
		playQueue(text.getPath(), wav);
		awaitTitle("Wave - Band");
	}

	@Test
	public void aRingingCallPausesAPlayingTrack() throws Exception {
		playQueue(wav);
		Host.await(5, () -> service.isPlaying());
		TelephonyManager telephony = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
		// Setting the call state through the shadow notifies the registered listeners, so the
		// pause is checked right away without waiting.
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
		assertTrue(service.getPauseStatus());
	}

	@Test
	public void theNotificationShowsTheElapsedTime() throws Exception {
		playQueue(wav);
		// Past 1.1 seconds the elapsed part reads 00:01 in whole seconds.
		Host.await(5, () -> service.getPosition() > 1.1);
		ShadowLooper.idleMainLooper();
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(manager).size());
		// The notification's RemoteViews are inflated with apply so its text can be read, shown as
		// elapsed and total in mm:ss / mm:ss.
		TextView time = (TextView) shadowOf(manager).getNotification(playersrv.PLAYBACKSERVICE_STATUS).contentView
				.apply(RuntimeEnvironment.getApplication(), null).findViewById(R.id.artistalbum);
		assertEquals("00:01 / 00:02", time.getText().toString());
	}

	@Test
	public void removingAnEntryKeepsTheQueueOnThePlayingSong() throws Exception {
		// A third track, "Other - Band", follows the MP3 in the queue.
		String other = Host.addTrack("loudquiet.wav", "Other", "Band", "First");
		playQueue(wav, mp3, other);
		awaitTitle("Wave - Band");
		player.findViewById(R.id.ivNext).performClick();
		awaitTitle("Layer - Group");
		assertEquals(1, functions.posCurrentSong);
		// Removing a row above the playing song shifts posCurrentSong down by one, from 1 to 0, so
		// it still points at the MP3.
		functions.mPublicService.removeFromCurrentPlaylist(0);
		assertEquals(0, functions.posCurrentSong);
		// Index 0 is now the playing MP3 itself; removing it moves playback on to "Other", which
		// becomes the only entry, at index 0.
		functions.mPublicService.removeFromCurrentPlaylist(0);
		awaitTitle("Other - Band");
		assertEquals(1, functions.currentPlaylist.size());
		assertEquals(0, functions.posCurrentSong);
	}

	@Test
	public void deletingThePlayingLastRowStopsItAndPlayStartsTheQueueAgain() throws Exception {
		playQueue(wav, mp3);
		awaitTitle("Wave - Band");
		player.findViewById(R.id.ivNext).performClick();
		awaitTitle("Layer - Group");
		// Row 1 is the playing MP3 and action 2 is Delete; deleting it stops playback at once and
		// leaves one song.
		queueRowAction(1, 2);
		assertFalse(service.isPlaying());
		assertEquals(1, functions.currentPlaylist.size());
		// After 1.5 seconds the list has redrawn with a single row.
		Host.run(1.5);
		assertEquals(1, queueRows().getChildCount());
		player.findViewById(R.id.ivPlay).performClick();
		// Play on the stopped queue starts again from its first remaining song, the WAV.
		Host.await(5, () -> service.isPlaying() && service.getPath().equals(wav));
	}

	private ViewGroup queueRows() {
		return (ViewGroup) player.findViewById(R.id.lstVideosCurrentPlaylist);
	}

	/**
	 * Clicks a row of the current-playlist list, then the given item of the dialog it opens: 0
	 * Play, 1 Add to a playlist, 2 Delete, 3 Search, 4 Set cover, as the row-actions test uses
	 * them.
	 */
	private void queueRowAction(int row, int action) {
		queueRows().getChildAt(row).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(action);
	}

	private void queueWithArtists() throws Exception {
		// Unlike queue, these calls give artist, id, cover path and album, which the row texts and
		// the search and cover actions read.
		functions.mPublicService.addSongToPlaylist("Wave", "0:02", wav, "Band", "1", "/covers/first.png", "First");
		functions.mPublicService.addSongToPlaylist("Layer", "0:02", mp3, "Group", "2", "/covers/second.png", "Second");
	}

	@Test
	public void currentPlaylistPageShowsTheQueueAndMarksThePlayingRow() throws Exception {
		queueWithArtists();
		player.findViewById(R.id.ivPlay).performClick();
		awaitTitle("Wave - Band");
		// Host.run lets the list catch up before its rows are read.
		Host.run(0.5);
		assertEquals(2, queueRows().getChildCount());
		// Each row holds the cover image at child 0 and, at child 1, two texts: "name - artist"
		// and the duration string as queued.
		ViewGroup texts = (ViewGroup) ((ViewGroup) queueRows().getChildAt(1)).getChildAt(1);
		assertEquals("Layer - Group", ((TextView) texts.getChildAt(0)).getText().toString());
		assertEquals("0:02", ((TextView) texts.getChildAt(1)).getText().toString());
		// The playing row shows the play icon and the others the small album image; the marks swap
		// once the MP3 starts.
		assertEquals(R.drawable.play, cover(0));
		assertEquals(R.drawable.album_small, cover(1));
		awaitTitle("Layer - Group");
		Host.run(0.5);
		assertEquals(R.drawable.album_small, cover(0));
		assertEquals(R.drawable.play, cover(1));
	}

	private int cover(int row) {
		ImageView image = (ImageView) ((ViewGroup) queueRows().getChildAt(row)).getChildAt(0);
		// getCreatedFromResId tells which drawable resource the row's image was set from.
		return shadowOf(image.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void currentPlaylistRowActionsPlayAddDeleteSearchAndSetTheCover() throws Exception {
		// An empty Mix.xml is written first so the Add action's wheel has a playlist to pick.
		Playlist saved = new Playlist();
		saved.setSongs(new java.util.ArrayList<Song>());
		saved.setDuration("00:00:00");
		PlaylistWriter.writePlaylist(saved, "Mix.xml");
		queueWithArtists();
		Host.run(0.5);

		queueRowAction(1, 0);
		awaitTitle("Layer - Group");

		queueRowAction(1, 1);
		// Mix is chosen by its position among the wheel's displayed names.
		AlertDialog wheel = ShadowAlertDialog.getLatestAlertDialog();
		((WheelView) wheel.findViewById(R.id.hour)).setValue(java.util.Arrays.asList(
				((WheelView) wheel.findViewById(R.id.hour)).getDisplayedValues()).indexOf("Mix"));
		wheel.findViewById(R.id.bSave).performClick();
		// Add stores the row's song, and the playlist duration becomes its "0:02" in hh:mm:ss
		// form.
		assertEquals("Layer", ContainerData.getPlaylist("Mix.xml").getSongs().get(0).getSongName());
		assertEquals("00:00:02", ContainerData.getPlaylist("Mix.xml").getDuration());

		queueRowAction(1, 3);
		Intent search = shadowOf(player).getNextStartedActivity();
		assertEquals(YoutubeResult.class.getName(), search.getComponent().getClassName());
		// Search passes the row's artist to YoutubeResult.
		assertEquals("Group", search.getStringExtra("artist"));

		queueRowAction(1, 4);
		Intent cover = shadowOf(player).getNextStartedActivity();
		assertEquals(selectTrackAlbumActivity.class.getName(), cover.getComponent().getClassName());
		assertEquals("Group", cover.getStringExtra("mArtist"));
		assertEquals("Second", cover.getStringExtra("mAlbum"));
		// Set cover passes the row's artist, album and cover path.
		assertEquals("/covers/second.png", cover.getStringExtra("mCoverPath"));

		// Deleting row 0 leaves only the MP3 entry.
		queueRowAction(0, 2);
		assertEquals(1, functions.currentPlaylist.size());
		assertEquals("Layer", functions.currentPlaylist.get(0).getSongName());
	}

	@Test
	public void setAlbumCoverOnASongWithoutACoverShowsTheToast() throws Exception {
		// With a null cover path, Set cover must start no screen and show the sameArtistError
		// string as a toast instead.
		functions.mPublicService.addSongToPlaylist("Wave", "0:02", wav, "Band", "1", null, "First");
		Host.run(0.5);
		queueRowAction(0, 4);
		assertNull(shadowOf(player).getNextStartedActivity());
		assertEquals(player.getString(R.string.sameArtistError), ShadowToast.getTextOfLatestToast());
	}
}
