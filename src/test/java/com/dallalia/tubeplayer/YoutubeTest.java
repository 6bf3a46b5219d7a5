package com.dallalia.tubeplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dallalia.videodownloader.utils;

import java.util.ArrayList;
import java.util.Arrays;

import kankan.wheel.widget.WheelView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import videosite.VideoSite;

@RunWith(RobolectricTestRunner.class)
public class YoutubeTest {
	private VideoSite site;
	private YoutubeResult screen;

	@Before
	public void setUp() throws Exception {
		Host.start();
		site = Host.site();
		Host.launch();
		screen = Robolectric.buildActivity(YoutubeResult.class).setup().get();
	}

	@After
	public void tearDown() {
		Host.stop(site);
	}

	private ViewGroup rows() {
		return (ViewGroup) screen.findViewById(R.id.lstVideos);
	}

	private String[] rowTexts(int index) {
		// A row holds its thumbnail ImageView at 0 and, at 1, a group whose first two TextViews
		// are the title and the duration or track count.
		ViewGroup texts = (ViewGroup) ((ViewGroup) rows().getChildAt(index)).getChildAt(1);
		return new String[] { ((TextView) texts.getChildAt(0)).getText().toString(), ((TextView) texts.getChildAt(1)).getText().toString() };
	}

	/**
	 * what is the spinner's index: 0 searches videos and 1 playlists, as the tests below use them.
	 */
	private void search(String text, int what) throws Exception {
		((Spinner) screen.findViewById(R.id.spinnerwhat)).setSelection(what);
		((EditText) screen.findViewById(R.id.txtSearch)).setText(text);
		screen.search(null);
		// Waits only for a first row; tests check the exact count themselves.
		Host.await(10, () -> rows().getChildCount() > 0);
	}

	/** Scrolls the results to their bottom, where the next page is asked for. */
	private void scrollToTheBottom() {
		ScrollView scroller = (ScrollView) screen.findViewById(R.id.scroller);
		// Laying the scroller out as tall as its content puts the content's end at the scroller's
		// bottom at scroll offset 0, which the zero offsets passed below stand for.
		scroller.layout(0, 0, scroller.getWidth(), scroller.getChildAt(0).getBottom());
		screen.onScrollChanged((ObservableScrollView) scroller, 0, 0, 0, 0);
	}

	private void rowAction(int row, int action) {
		rows().getChildAt(row).performClick();
		// Clicking a row opens a list dialog, and action is the index of the item picked in it.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(action);
	}

	@Test
	public void searchListsTheMatchingVideosWithDurationsAndThumbnails() throws Exception {
		search("blue", 0);
		assertEquals(2, rows().getChildCount());
		assertArrayEquals(new String[] { "Blue Morning", "0:03" }, rowTexts(0));
		assertArrayEquals(new String[] { "Blue Night & Day", "0:03" }, rowTexts(1));
		// Thumbnails load after the rows appear, so the image is waited for instead of checked at
		// once.
		Host.await(5, () -> ((ImageView) ((ViewGroup) rows().getChildAt(1)).getChildAt(0)).getDrawable() != null);
		assertTrue(site.requests().contains("http://i.ytimg.com/vi/blue2/default.jpg"));
		// The first page is asked for as results?search_query=...&page=1.
		assertTrue(site.requests().contains("http://www.youtube.com/results?search_query=blue&page=1"));
	}

	@Test
	public void anEmptySearchFieldRunsNothing() throws Exception {
		screen.search(null);
		// Gives any search half a second to start; then neither a progress dialog nor a results
		// request may have happened.
		Host.run(0.5);
		assertNull(ShadowDialog.getLatestDialog());
		for (String request : site.requests()) {
			assertFalse(request, request.contains("/results"));
		}
	}

	@Test
	public void scrollingToTheBottomLoadsTheNextPage() throws Exception {
		search("e", 0);
		assertEquals(2, rows().getChildCount());
		// The first page of "e" has two rows, and reaching the bottom asks for page 2, whose one
		// row comes third.
		scrollToTheBottom();
		Host.await(5, () -> rows().getChildCount() == 3);
		assertTrue(site.requests().contains("http://www.youtube.com/results?search_query=e&page=2"));
		assertArrayEquals(new String[] { "Green Field", "0:02" }, rowTexts(2));
	}

	@Test
	public void aPlaylistSearchListsThePlaylistAndShowTracksListsItsTracks() throws Exception {
		search("collection", 1);
		assertEquals(1, rows().getChildCount());
		assertArrayEquals(new String[] { "Blue Collection", "3 Tracks" }, rowTexts(0));
		// Item 2 on a playlist row replaces the list with its tracks, so the count goes from 1 to
		// 3.
		rowAction(0, 2);
		Host.await(5, () -> rows().getChildCount() == 3);
		assertArrayEquals(new String[] { "Blue Morning", "0:03" }, rowTexts(0));
		assertArrayEquals(new String[] { "Green Field", "0:02" }, rowTexts(2));
	}

	private static String[] queueUrls() {
		ArrayList<String> urls = new ArrayList<String>();
		for (Song song : functions.currentPlaylist) {
			urls.add(song.getSongUrl());
		}
		return urls.toArray(new String[0]);
	}

	@Test
	public void aVideoCanBeQueuedPlayedAddedToAPlaylistOrSavedAsOne() throws Exception {
		// An empty playlist named Mix is written first so the wheel in the add dialog has it to
		// offer.
		Playlist saved = new Playlist();
		saved.setSongs(new ArrayList<Song>());
		saved.setDuration("00:00:00");
		PlaylistWriter.writePlaylist(saved, "Mix.xml");
		search("blue", 0);

		// Item 1 on a video row adds it to the queue.
		rowAction(1, 1);
		assertArrayEquals(new String[] { "http://www.youtube.com/watch?v=blue2" }, queueUrls());

		// Item 2 opens a wheel of saved playlists; Mix is chosen by its index among the displayed
		// names.
		rowAction(0, 2);
		AlertDialog wheel = ShadowAlertDialog.getLatestAlertDialog();
		WheelView picker = (WheelView) wheel.findViewById(R.id.hour);
		picker.setValue(Arrays.asList(picker.getDisplayedValues()).indexOf("Mix"));
		wheel.findViewById(R.id.bSave).performClick();
		Playlist mix = ContainerData.getPlaylist("Mix.xml");
		assertEquals("Blue Morning", mix.getSongs().get(0).getSongName());
		assertEquals("http://i.ytimg.com/vi/blue1/default.jpg", mix.getSongs().get(0).getSongThumb());
		// The playlist's length grows by the row's 0:03, from 00:00:00 to 00:00:03.
		assertEquals("00:00:03", mix.getDuration());

		// Item 3 saves the video as a new playlist, named here Morning and stored as Morning.xml.
		rowAction(0, 3);
		AlertDialog save = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) save.findViewById(R.id.tbName)).setText("Morning");
		save.findViewById(R.id.bSave).performClick();
		assertEquals("http://www.youtube.com/watch?v=blue1", ContainerData.getPlaylist("Morning.xml").getSongs().get(0).getSongUrl());

		// Item 0 adds the video after those already queued and closes the search screen.
		rowAction(0, 0);
		assertArrayEquals(new String[] { "http://www.youtube.com/watch?v=blue2", "http://www.youtube.com/watch?v=blue1" }, queueUrls());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void aPlaylistCanBePlayedWholeOrSavedUnderItsTitle() throws Exception {
		search("collection", 1);
		// Item 1 on a playlist row saves it under its own title, as Blue Collection.xml.
		rowAction(0, 1);
		AlertDialog save = ShadowAlertDialog.getLatestAlertDialog();
		save.findViewById(R.id.bSave).performClick();
		Playlist saved = ContainerData.getPlaylist("Blue Collection.xml");
		assertEquals(3, saved.getSongs().size());
		// The three tracks last 0:03, 0:03 and 0:02, which add up to 00:00:08.
		assertEquals("00:00:08", saved.getDuration());

		// the row still stands for the playlist
		rowAction(0, 0);
		assertArrayEquals(new String[] { "http://www.youtube.com/watch?v=blue1", "http://www.youtube.com/watch?v=blue2",
				"http://www.youtube.com/watch?v=green1" }, queueUrls());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void anArtistPassedInIsSearchedAtOnce() throws Exception {
		Intent intent = new Intent().putExtra("artist", "green");
		// The artist extra makes the screen search at once as it is set up, with no search call.
		screen = Robolectric.buildActivity(YoutubeResult.class, intent).setup().get();
		Host.await(10, () -> rows().getChildCount() == 1);
		assertArrayEquals(new String[] { "Green Field", "0:02" }, rowTexts(0));
	}

	@Test
	public void cancelStopsTheSearch() throws Exception {
		// Every results page is held back by 1000 so that the search can be cancelled while it
		// waits.
		site.delayPages(1000);
		((EditText) screen.findViewById(R.id.txtSearch)).setText("blue");
		screen.search(null);
		AlertDialog progress = (AlertDialog) ShadowDialog.getLatestDialog();
		progress.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.run(2);
		assertTrue(site.requests().contains("http://www.youtube.com/results?search_query=blue&page=1"));
		// The request was still made, but its late answer must add no rows after the cancel.
		assertEquals(0, rows().getChildCount());
	}

	@Test
	public void aSearchAfterACancelListsOnlyItsOwnResultsAndItsNextPage() throws Exception {
		site.delayPages(500);
		((EditText) screen.findViewById(R.id.txtSearch)).setText("blue");
		screen.search(null);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Lets the cancelled search's delayed answer arrive before the next search starts.
		Host.run(1.5);
		site.delayPages(0);
		search("e", 0);
		// Exactly two rows, the "e" results, so nothing from the cancelled "blue" search is mixed
		// in; the next page must also be that of "e".
		assertEquals(2, rows().getChildCount());
		scrollToTheBottom();
		Host.await(5, () -> rows().getChildCount() == 3);
		assertArrayEquals(new String[] { "Green Field", "0:02" }, rowTexts(2));
	}

	@Test
	public void markersAreScrapedFromPagesAndEntitiesDecoded() throws Exception {
		// rGetString gives the text between the two markers, or "" when either marker is missing.
		assertEquals("b", utils.rGetString("<a>b</a>", "<a>", "</a>"));
		assertEquals("", utils.rGetString("<a>b", "<a>", "</a>"));
		assertEquals("", utils.rGetString("b</a>", "<a>", "</a>"));
		// Named and numeric entities are both decoded: &amp;, &quot;, &lt; and &#233;.
		assertEquals("Rock & \"Roll\" <3 é", utils.relpaceUnWantedString("Rock &amp; &quot;Roll&quot; &lt;3 &#233;"));
		// Spaces become + and & becomes %26, ready for the search URL.
		assertEquals("rock+%26+roll", utils.ReplaceChar("rock & roll"));
		// Ends are trimmed and a line break with its surrounding spaces becomes one space.
		assertEquals("A title", utils.formatTitle("  A\n  title "));

		Searcher searcher = new Searcher();
		// Searcher fetches and parses the results page directly, with no screen involved.
		searcher.youtubeSearch("blue");
		assertEquals(2, searcher.getCount());
		VideoUint second = searcher.getItem(1);
		assertArrayEquals(new String[] { "http://www.youtube.com/watch?v=blue2", "http://i.ytimg.com/vi/blue2/default.jpg",
				"Blue Night & Day", "0:03" }, new String[] { second.getUrl(), second.getThumbs(), second.getTitle(), second.getDuration() });
	}
}
