/*
 * Exercises saved playlists from start to end. The queue is filled through
 * functions.mPublicService and saved as XML under Constantes.FOLDER_PLAYLIST_SD through the
 * player's Save menu. Then it is listed, edited, played, appended, overwritten and deleted from
 * the Playlists screen and its row dialogs, whose items run 0 Edit, 1 Play, 2 Add, 3 Delete, 4
 * Delete all. ContainerData.getPlaylist reads a file back and PlaylistWriter.writePlaylist writes
 * one, so results are checked on disk as well as in functions.currentPlaylist. The last tests
 * cover SaveDialog, the XML round trip and Utils.getPlaylistDuration on their own.
 */
package com.dallalia.tubeplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.ServiceConnection;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import kankan.wheel.widget.WheelView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PlaylistsTest {
	private main player;

	@Before
	public void setUp() {
		Host.start();
		player = Host.launch();
	}

	@After
	public void tearDown() {
		Host.stop();
	}

	/**
	 * Arguments come in name, duration pairs, so the count must be even.
	 */
	private static void queue(String... namesAndDurations) throws Exception {
		for (int i = 0; i < namesAndDurations.length; i += 2) {
			// Each pair becomes one song with path /music/<name>.wav and the same artist, id,
			// thumb and album; these tests never play them.
			functions.mPublicService.addSongToPlaylist(namesAndDurations[i], namesAndDurations[i + 1],
					"/music/" + namesAndDurations[i] + ".wav", "Artist", "7", "/thumb.png", "Album");
		}
	}

	/** Saves the queue under name through the player's Save menu and its save dialog. */
	private void saveQueueAs(String name) {
		// Menu id 3 opens the save dialog for the current queue; idling lets it appear before it
		// is read.
		player.onOptionsItemSelected(new RoboMenuItem(3));
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.tbName)).setText(name);
		dialog.findViewById(R.id.bSave).performClick();
	}

	private static Playlists openPlaylists() {
		return Robolectric.buildActivity(Playlists.class).setup().get();
	}

	/** Clicks row position of the list, then the action at index action of its dialog. */
	private static void rowAction(Playlists screen, int position, int action) {
		ListView list = screen.getListView();
		// A null view is enough here: performItemClick hands the position to the list's click
		// listener, which opens the row's action dialog.
		list.performItemClick(null, position, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(action);
	}

	/**
	 * Finds a row by its name without extension, or -1 when none matches, so tests do not depend
	 * on the order the files are listed in.
	 */
	private static int rowOf(Playlists screen, String name) {
		for (int i = 0; i < screen.getListAdapter().getCount(); i++) {
			if (((Playlist) screen.getListAdapter().getItem(i)).getNameWithoutExtension().equals(name)) {
				return i;
			}
		}
		return -1;
	}

	private static String[] names(ArrayList<Song> songs) {
		String[] out = new String[songs.size()];
		for (int i = 0; i < out.length; i++) {
			out[i] = songs.get(i).getSongName();
		}
		return out;
	}

	private static String[] texts(View row) {
		ArrayList<String> out = new ArrayList<String>();
		collect(row, out);
		return out.toArray(new String[0]);
	}

	/**
	 * A depth-first walk that gathers every TextView's text in child order, so a row reads as
	 * name, song count, duration.
	 */
	private static void collect(View v, ArrayList<String> out) {
		if (v instanceof TextView) {
			out.add(((TextView) v).getText().toString());
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), out);
			}
		}
	}

	@Test
	public void listsEachPlaylistWithItsSongCountAndDuration() throws Exception {
		// 3:30 and 1:00:45 add up to 64 minutes 15 seconds, shown as 01:04:15.
		queue("one", "3:30", "two", "1:00:45");
		saveQueueAs("Rock");
		// Dropping the second song before the next save leaves Jazz with only 3:30.
		functions.currentPlaylist.remove(1);
		saveQueueAs("Jazz");
		Playlists screen = openPlaylists();
		assertEquals(2, screen.getListAdapter().getCount());
		View row = screen.getListAdapter().getView(rowOf(screen, "Rock"), null, screen.getListView());
		assertArrayEquals(new String[] { "Rock", "Songs: 2", "Duration: 01:04:15" }, texts(row));
		row = screen.getListAdapter().getView(rowOf(screen, "Jazz"), null, screen.getListView());
		assertArrayEquals(new String[] { "Jazz", "Songs: 1", "Duration: 00:03:30" }, texts(row));

		// A name with ".xml" in the middle must still be listed as its own playlist.
		saveQueueAs("my.xmlfile");
		for (String name : new String[] { "a", "b", "c", "d" }) {
			// Files named like playlists but not XML at all.
			Files.write(new File(Constantes.FOLDER_PLAYLIST_SD + name + ".xml").toPath(), "not xml".getBytes());
		}
		// A file holding two Playlist elements.
		Files.write(new File(Constantes.FOLDER_PLAYLIST_SD + "Two.xml").toPath(), ("<r><Playlist><song><songName>first</songName>"
				+ "</song></Playlist><Playlist><song><songName>second</songName></song></Playlist></r>").getBytes());
		screen = openPlaylists();
		// Four rows, Rock, Jazz, my.xmlfile and Two: the four unreadable files are left out.
		assertEquals(4, screen.getListAdapter().getCount());
		assertTrue(rowOf(screen, "my.xmlfile") >= 0);
		// With two Playlist elements the read returns only the second one's songs.
		assertArrayEquals(new String[] { "second" }, names(ContainerData.getPlaylist("Two.xml").getSongs()));
	}

	@Test
	public void editRemovesExactlyTheDeletedSongsAndTheListReloads() throws Exception {
		queue("one", "1:00", "two", "2:00", "three", "3:00", "four", "4:00");
		saveQueueAs("Mix");
		Playlists screen = openPlaylists();
		// Action 0 on row 0, the only playlist, is Edit, which starts EditPlaylist for a result.
		rowAction(screen, 0, 0);
		Intent edit = shadowOf(screen).getNextStartedActivityForResult().intent;
		EditPlaylist editor = Robolectric.buildActivity(EditPlaylist.class, edit).setup().get();
		LinearLayout rows = (LinearLayout) editor.findViewById(R.id.lstVideosPlaylist);
		// Both delete controls, child 2 of their rows, are taken before clicking, so the second
		// click still hits the fourth song once the list has shrunk.
		View secondDelete = ((ViewGroup) rows.getChildAt(1)).getChildAt(2);
		View fourthDelete = ((ViewGroup) rows.getChildAt(3)).getChildAt(2);
		secondDelete.performClick();
		fourthDelete.performClick();
		assertEquals(2, rows.getChildCount());
		// The editor finishes after writing the file.
		editor.savePlaylist(null);
		assertTrue(editor.isFinishing());
		Playlist saved = ContainerData.getPlaylist("Mix.xml");
		assertArrayEquals(new String[] { "one", "three" }, names(saved.getSongs()));
		// 1:00 plus 3:00 for the two songs that remain.
		assertEquals("00:04:00", saved.getDuration());
		// On RESULT_OK the list screen finishes and starts a fresh Playlists, which reloads the
		// files.
		shadowOf(screen).receiveResult(edit, android.app.Activity.RESULT_OK, null);
		assertTrue(screen.isFinishing());
		assertEquals(Playlists.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

		new File(Constantes.FOLDER_PLAYLIST_SD + "Mix.xml").delete();
		// Editing a playlist whose file is gone makes the editor finish at once.
		assertTrue(Robolectric.buildActivity(EditPlaylist.class, edit).setup().get().isFinishing());
	}

	@Test
	public void playWithAnEmptyQueueLoadsAndStartsThePlaylist() throws Exception {
		queue("one", "1:00", "two", "2:00");
		saveQueueAs("Mix");
		// Emptied so Play takes the empty-queue path, which loads the playlist without asking.
		functions.mPublicService.resetPlaylist();
		Playlists screen = openPlaylists();
		rowAction(screen, 0, 1);
		assertArrayEquals(new String[] { "one", "two" }, names(functions.currentPlaylist));
		assertTrue(screen.isFinishing());

		functions.mPublicService.resetPlaylist();
		screen = openPlaylists();
		// Telling every bound connection the service is gone leaves the screen without it; Play
		// then does nothing and the screen stays open.
		for (ServiceConnection connection : shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections()) {
			connection.onServiceDisconnected(null);
		}
		rowAction(screen, 0, 1);
		assertFalse(screen.isFinishing());
	}

	@Test
	public void playOverAQueueCanReplaceItSaveItFirstOrOverwriteAnotherPlaylist() throws Exception {
		queue("one", "1:00");
		saveQueueAs("A");
		functions.mPublicService.resetPlaylist();
		queue("two", "2:00");
		saveQueueAs("B");
		functions.mPublicService.resetPlaylist();
		queue("queued", "0:30");

		// replace
		Playlists screen = openPlaylists();
		rowAction(screen, rowOf(screen, "A"), 1);
		// With a queue present Play asks again; item 2 replaces the queue with A without saving
		// it.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		assertArrayEquals(new String[] { "one" }, names(functions.currentPlaylist));

		// save the queue first, under a typed name
		functions.mPublicService.resetPlaylist();
		queue("queued", "0:30");
		screen = openPlaylists();
		rowAction(screen, rowOf(screen, "A"), 1);
		// Item 0 saves the current queue under a typed name and then loads A.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		AlertDialog save = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) save.findViewById(R.id.tbName)).setText("Kept");
		save.findViewById(R.id.bSave).performClick();
		assertArrayEquals(new String[] { "queued" }, names(ContainerData.getPlaylist("Kept.xml").getSongs()));
		assertArrayEquals(new String[] { "one" }, names(functions.currentPlaylist));

		// overwrite another playlist with the queue, picked on the wheel
		functions.mPublicService.resetPlaylist();
		queue("queued", "0:30");
		screen = openPlaylists();
		rowAction(screen, rowOf(screen, "A"), 1);
		// Item 1 opens a wheel to pick another playlist to receive the queue.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		AlertDialog wheel = ShadowAlertDialog.getLatestAlertDialog();
		WheelView picker = (WheelView) wheel.findViewById(R.id.hour);
		String[] shown = picker.getDisplayedValues();
		assertEquals(2, shown.length);
		// The wheel lists the other playlists, B and Kept, and leaves out A, the one being played.
		assertFalse(java.util.Arrays.asList(shown).contains("A"));
		int b = java.util.Arrays.asList(shown).indexOf("B");
		picker.setValue(b);
		wheel.findViewById(R.id.bSave).performClick();
		assertArrayEquals(new String[] { "queued" }, names(ContainerData.getPlaylist("B.xml").getSongs()));
		// The queue is written over B, and A still replaces the queue.
		assertArrayEquals(new String[] { "one" }, names(functions.currentPlaylist));
	}

	@Test
	public void replaceAndTheWheelsSaveStartTheChosenPlaylistOverAPlayingSong() throws Exception {
		String wave = Host.addTrack("loudquiet.wav", "Wave", "Band", "First");
		String layer = Host.addTrack("loudquiet.mp3", "Layer", "Group", "Second");
		// Artist, cover and album are empty; only the paths matter for playback.
		functions.mPublicService.addSongToPlaylist("Wave", "0:02", wave, "", "", "", "");
		saveQueueAs("A");
		functions.mPublicService.resetPlaylist();
		functions.mPublicService.addSongToPlaylist("Layer", "0:02", layer, "", "", "", "");
		saveQueueAs("B");
		// Playback is running with B's song before the Playlists actions are taken.
		player.findViewById(R.id.ivPlay).performClick();
		Host.await(5, () -> functions.mPublicService.isPlaying());

		Playlists screen = openPlaylists();
		rowAction(screen, rowOf(screen, "A"), 1);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		// Replace on A switches playback to A's WAV.
		Host.await(5, () -> functions.mPublicService.isPlaying() && functions.mPublicService.getPath().equals(wave));

		screen = openPlaylists();
		rowAction(screen, rowOf(screen, "B"), 1);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		// Saving with the wheel left at its first entry also starts B, whose only song is the MP3.
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.bSave).performClick();
		Host.await(5, () -> functions.mPublicService.isPlaying() && functions.mPublicService.getPath().equals(layer));
	}

	@Test
	public void addAppendsToTheQueue() throws Exception {
		queue("one", "1:00", "two", "2:00");
		saveQueueAs("Mix");
		functions.mPublicService.resetPlaylist();
		queue("queued", "0:30");
		Playlists screen = openPlaylists();
		rowAction(screen, 0, 2);
		// Add appends the playlist's songs after what is already queued, in their saved order.
		assertArrayEquals(new String[] { "queued", "one", "two" }, names(functions.currentPlaylist));
	}

	@Test
	public void deleteOneAndDeleteAllAskFirst() throws Exception {
		queue("one", "1:00");
		saveQueueAs("A");
		saveQueueAs("B");
		saveQueueAs("C");
		Playlists screen = openPlaylists();
		rowAction(screen, rowOf(screen, "B"), 3);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// The confirmation shows the playlist name in parentheses.
		assertEquals("(B)", ((TextView) confirm.findViewById(R.id.txtName)).getText().toString());
		// No leaves the file in place.
		confirm.findViewById(R.id.btnNo).performClick();
		assertTrue(new File(Constantes.FOLDER_PLAYLIST_SD + "B.xml").exists());
		rowAction(screen, rowOf(screen, "B"), 3);
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btnYes).performClick();
		assertFalse(new File(Constantes.FOLDER_PLAYLIST_SD + "B.xml").exists());
		assertEquals(2, screen.getListAdapter().getCount());

		// Action 4 on any row asks once, then deletes every file in the folder and empties the
		// list.
		rowAction(screen, 0, 4);
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btnYes).performClick();
		assertEquals(0, new File(Constantes.FOLDER_PLAYLIST_SD).listFiles().length);
		assertEquals(0, screen.getListAdapter().getCount());
	}

	@Test
	public void saveDialogUsesTheTypedNameOrTheTemporaryOneAndCancelRemovesTheTemporaryFile() throws Exception {
		Playlist playlist = new Playlist();
		ArrayList<Song> songs = new ArrayList<Song>();
		Song song = new Song();
		song.setSongName("one");
		song.setSongDuration("1:00");
		song.setSongUrl("/music/one.wav");
		songs.add(song);
		playlist.setSongs(songs);
		playlist.setDuration(Utils.getPlaylistDuration(songs));

		// Created with tmp123 as the temporary name; with the name field left as it opens, Save
		// writes tmp123.xml.
		SaveDialog dialog = new SaveDialog(player, "tmp123", "");
		dialog.showSaverDialog(playlist);
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.bSave).performClick();
		assertTrue(new File(Constantes.FOLDER_PLAYLIST_SD + "tmp123.xml").exists());
		dialog.showSaverDialog(playlist);
		AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) again.findViewById(R.id.tbName)).setText("no/such");
		again.findViewById(R.id.bSave).performClick();
		assertEquals("The playlist could not be saved", ShadowToast.getTextOfLatestToast());

		// A file with the bare temporary name and no extension, which Cancel must delete.
		new File(Constantes.FOLDER_PLAYLIST_SD + "tmp456").createNewFile();
		dialog = new SaveDialog(player, "tmp456", "");
		dialog.showSaverDialog(playlist);
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.bCancel).performClick();
		assertFalse(new File(Constantes.FOLDER_PLAYLIST_SD + "tmp456").exists());
	}

	@Test
	public void writerAndParserRoundTripEverySongField() throws Exception {
		Song song = new Song();
		// The name holds & and <, and the URL an &, so the writer has to escape them for the
		// parser to return the exact strings.
		song.setSongName("Name & <tag>");
		song.setSongDuration("4:05");
		song.setSongUrl("http://www.youtube.com/watch?v=abc&x=1");
		song.setSongThumb("/thumb.png");
		song.setArtistName("Artist");
		song.setArtistId("42");
		song.setAlbum("Album");
		song.setCoverPath("/cover.png");
		ArrayList<Song> songs = new ArrayList<Song>();
		songs.add(song);
		Playlist playlist = new Playlist();
		playlist.setSongs(songs);
		playlist.setDuration("00:04:05");
		PlaylistWriter.writePlaylist(playlist, "Round.xml");

		Playlist read = ContainerData.getPlaylist("Round.xml");
		assertEquals("00:04:05", read.getDuration());
		Song back = read.getSongs().get(0);
		assertArrayEquals(new String[] { "Name & <tag>", "4:05", "http://www.youtube.com/watch?v=abc&x=1", "/thumb.png",
				"Artist", "42", "Album", "/cover.png" },
				new String[] { back.getSongName(), back.getSongDuration(), back.getSongUrl(), back.getSongThumb(),
						back.getArtistName(), back.getArtistId(), back.getAlbum(), back.getCoverPath() });

		// A song with no fields set makes the write throw.
		songs.add(new Song());
		try {
			PlaylistWriter.writePlaylist(playlist, "Round.xml");
			fail("a song without a name is written");
		} catch (Exception expected) {
		}
		// The file still holds the one song from the first write, so the failed write did not
		// replace it.
		assertEquals(1, ContainerData.getPlaylist("Round.xml").getSongs().size());
	}

	@Test
	public void durationSumReadsSecondsMinutesAndHours() {
		ArrayList<Song> songs = new ArrayList<Song>();
		// No songs gives zero in hh:mm:ss.
		assertEquals("00:00:00", Utils.getPlaylistDuration(songs));
		// Seconds, minutes:seconds and hours:minutes:seconds: 45 + 210 + 3645 = 3900 seconds,
		// which is 01:05:00.
		for (String d : new String[] { "45", "3:30", "1:00:45" }) {
			Song s = new Song();
			s.setSongDuration(d);
			songs.add(s);
		}
		assertEquals("01:05:00", Utils.getPlaylistDuration(songs));
	}
}
