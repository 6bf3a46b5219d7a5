/*
 * Robolectric tests of browsing by album: the album list, one album's track screen, and the four
 * actions in a track's dialog. setUp starts the player service, launches main and puts three
 * tracks into storage and the MediaStore, two of them on an album with a cover. tearDown stops
 * playback so nothing carries into the next test. Rows are read by building each adapter view,
 * taps go through the list's item click, and a started screen is rebuilt from the intent its
 * starter recorded.
 */
package com.dallalia.tubeplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;

import kankan.wheel.widget.WheelView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AlbumTest {
	private playersrv service;
	private main player;
	/**
	 * Paths from Host.addTrack; the "Noon" path is not kept because the test derives it from
	 * first's folder.
	 */
	private String first;
	private String second;

	@Before
	public void setUp() throws Exception {
		service = Host.start();
		Host.launch();
		first = Host.addTrack("loudquiet.wav", "Dawn", "Band", "Mornings", "src/main/res/drawable/album.png");
		second = Host.addTrack("loudquiet.mp3", "Dusk", "Group", "Evenings");
		// A second "Mornings" track, so that album has two rows sharing one cover.
		Host.addTrack("loudquiet.wav", "Noon", "Band", "Mornings", "src/main/res/drawable/album.png");
	}

	@After
	public void tearDown() {
		Host.stop();
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/**
	 * Reads two text views from every adapter row, laid out in pairs: for two rows the result is
	 * row 0's first and second, then row 1's first and second.
	 */
	private static String[] rows(Activity screen, int first, int second) {
		ListView list = (ListView) screen.findViewById(android.R.id.list);
		String[] out = new String[list.getAdapter().getCount() * 2];
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			out[2 * i] = text(row, first);
			out[2 * i + 1] = text(row, second);
		}
		return out;
	}

	/**
	 * Taps the row at position of the list as it is laid out on the screen; like a tap, it asks the
	 * adapter for the row's id first.
	 */
	private static void tap(ListView list, int position) {
		// Lays out the list's children so getChildAt finds the row view to pass along with the
		// click.
		shadowOf(list).populateItems();
		list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
	}

	/** Opens the album list, chooses the album at position and opens its track screen. */
	private selectTrackAlbumActivity openAlbum(int position) {
		selectAlbumActivity albums = Robolectric.buildActivity(selectAlbumActivity.class).setup().get();
		tap(albums.getListView(), position);
		// The album screen starts the track screen for a result; the recorded intent carries what
		// the track screen needs.
		Intent tracks = shadowOf(albums).getNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(selectTrackAlbumActivity.class, tracks).setup().get();
	}

	private static void trackAction(selectTrackAlbumActivity screen, int position, int action) {
		tap(screen.getListView(), position);
		// Tapping a track opens a dialog whose item indices are the actions the tests use: 0 play
		// now, 1 add to queue, 2 add to a saved playlist, 3 save as playlist.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(action);
	}

	/** The MediaStore when the app is not allowed to read it. */
	public static class DeniedMediaStore extends ContentProvider {
		public boolean onCreate() { return true; }
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Every query fails the way a denied read permission does, so a test can check that
			// the screens survive it.
			throw new SecurityException("Permission Denial: reading " + uri);
		}
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String selection, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	@Test
	public void theAlbumListShowsEachAlbumWithItsArtist() {
		selectAlbumActivity albums = Robolectric.buildActivity(selectAlbumActivity.class).setup().get();
		// Albums come sorted by name, "Evenings" before "Mornings", each listed once although
		// "Mornings" has two tracks.
		assertArrayEquals(new String[] { "Evenings", "Group", "Mornings", "Band" }, rows(albums, R.id.row_album, R.id.row_artist));

		// From here on the MediaStore refuses reads; both screens must still open without
		// finishing, the track screen receiving its album and cover as extras just as the album
		// screen would pass them.
		Robolectric.setupContentProvider(DeniedMediaStore.class, "media");
		assertFalse(Robolectric.buildActivity(selectAlbumActivity.class).setup().get().isFinishing());
		Intent tracks = new Intent().putExtra("mAlbum", "Mornings").putExtra("mCoverPath", "src/main/res/drawable/album.png");
		assertFalse(Robolectric.buildActivity(selectTrackAlbumActivity.class, tracks).setup().get().isFinishing());
	}

	@Test
	public void choosingAnAlbumListsOnlyItsTracksOverItsCover() {
		// Position 1 is "Mornings", by the order the first test asserts.
		selectTrackAlbumActivity tracks = openAlbum(1);
		assertEquals("Mornings", tracks.getTitle().toString());
		// Only that album's tracks are listed, with durations shown as mm:ss, here 00:02 for the
		// test media.
		assertArrayEquals(new String[] { "Dawn", "00:02", "Noon", "00:02" }, rows(tracks, R.id.row_title, R.id.row_duration));
		// The album's cover picture becomes the screen's background.
		assertTrue(tracks.findViewById(R.id.backArt).getBackground() instanceof BitmapDrawable);
		selectTrackAlbumActivity other = openAlbum(0);
		assertArrayEquals(new String[] { "Dusk", "00:02" }, rows(other, R.id.row_title, R.id.row_duration));
	}

	@Test
	public void playNowQueuesAndStartsTheTrackAndClosesBothScreens() throws Exception {
		selectAlbumActivity albums = Robolectric.buildActivity(selectAlbumActivity.class).setup().get();
		// Position 0 is "Evenings", whose only track is second.
		tap(albums.getListView(), 0);
		Intent intent = shadowOf(albums).getNextStartedActivityForResult().intent;
		selectTrackAlbumActivity tracks = Robolectric.buildActivity(selectTrackAlbumActivity.class, intent).setup().get();
		trackAction(tracks, 0, 0);
		assertTrue(tracks.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(tracks).getResultCode());
		// The track screen's OK result is delivered to the album screen by hand, and the album
		// screen must then finish too.
		shadowOf(albums).receiveResult(intent, Activity.RESULT_OK, null);
		assertTrue(albums.isFinishing());
		assertEquals(second, functions.currentPlaylist.get(0).getSongUrl());
		// Playback is waited for, with up to 5 seconds of looper and real time, rather than
		// checked at once.
		Host.await(5, () -> service.isPlaying() && second.equals(service.getPath()));
	}

	@Test
	public void addToQueueAppendsWithoutInterrupting() throws Exception {
		selectTrackAlbumActivity tracks = openAlbum(1);
		trackAction(tracks, 0, 1);
		// Adding to an empty queue starts that track; waiting until its position passes 0.1 makes
		// sure it is really playing before the second add.
		Host.await(5, () -> first.equals(service.getPath()) && service.getPosition() > 0.1);
		trackAction(tracks, 1, 1);
		assertEquals(2, functions.currentPlaylist.size());
		// After half a second more, the player must still be on first, showing that the second add
		// did not switch tracks; the track screen also stays open.
		Host.run(0.5);
		assertEquals(first, service.getPath());
		assertFalse(tracks.isFinishing());
	}

	@Test
	public void addToASavedPlaylistAndSaveAsPlaylistWriteTheTrack() throws Exception {
		// An empty playlist "Mix" is written first so the picker has an entry to choose.
		Playlist mix = new Playlist();
		mix.setSongs(new java.util.ArrayList<Song>());
		mix.setDuration("00:00:00");
		PlaylistWriter.writePlaylist(mix, "Mix.xml");
		selectTrackAlbumActivity tracks = openAlbum(1);

		trackAction(tracks, 1, 2);
		AlertDialog wheel = ShadowAlertDialog.getLatestAlertDialog();
		WheelView picker = (WheelView) wheel.findViewById(R.id.hour);
		// The wheel is set by the index of "Mix" among its displayed names, so the test does not
		// depend on their order.
		picker.setValue(Arrays.asList(picker.getDisplayedValues()).indexOf("Mix"));
		wheel.findViewById(R.id.bSave).performClick();
		Song added = ContainerData.getPlaylist("Mix.xml").getSongs().get(0);
		// The added song keeps its name, duration, path, artist and album; Noon's path is first's
		// folder because addTrack puts an album's tracks in one folder.
		assertArrayEquals(new String[] { "Noon", "00:02", new File(first).getParent() + "/Noon.wav", "Band", "Mornings" },
				new String[] { added.getSongName(), added.getSongDuration(), added.getSongUrl(), added.getArtistName(), added.getAlbum() });

		// Save as playlist asks for a name, and "Dawn only" must come back as the file "Dawn
		// only.xml" holding just that track.
		trackAction(tracks, 0, 3);
		AlertDialog save = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) save.findViewById(R.id.tbName)).setText("Dawn only");
		save.findViewById(R.id.bSave).performClick();
		Song saved = ContainerData.getPlaylist("Dawn only.xml").getSongs().get(0);
		assertArrayEquals(new String[] { "Dawn", "00:02", first, "Band", "Mornings" },
				new String[] { saved.getSongName(), saved.getSongDuration(), saved.getSongUrl(), saved.getArtistName(), saved.getAlbum() });
	}
}
