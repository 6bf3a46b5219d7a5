/*
 * Drives the main player activity under Robolectric and checks its start-up, layout, menus and
 * shutdown. Each test runs between Host.start() and Host.stop(), and most get their activity from
 * Host.launch(). The queue tests reach the running service through the static
 * functions.mPublicService and read the shared functions.currentPlaylist and functions.isStopped.
 * Menu actions are triggered by passing RoboMenuItem ids straight to onOptionsItemSelected, and
 * the dialogs they open are read back through ShadowAlertDialog.
 */
package com.dallalia.tubeplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.dallalia.tubeplayer.views.VisualizerView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

	@Before
	public void setUp() {
		Host.start();
	}

	@After
	public void tearDown() {
		Host.stop();
	}

	private main launch() {
		return Host.launch();
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void theSpectrumDrawsEveryColumnFromTheBottomEdgeUp() {
		VisualizerView spectrum = (VisualizerView) launch().findViewById(R.id.eqView);
		// The layout is 340 wide but the bitmap below is 450, because the last of the 34 columns
		// starts at 33 * 13 = 429 and ends at 439.
		spectrum.layout(0, 0, 340, 208); // 34 columns of 10 by 10 pixel tiles, 13 pixels apart
		// Two bytes per column: 68 bytes feed the 34 columns, so index 0 belongs to the first
		// column and index 66 = 33 * 2 to the last, and every other byte stays zero.
		byte[] fft = new byte[68];
		fft[0] = 100; // the first and the last column at 40 dB, 17 tiles high
		fft[66] = 100;
		spectrum.updateVisualizerWithFft(fft);
		Bitmap bitmap = Bitmap.createBitmap(450, 208, Bitmap.Config.ARGB_8888);
		spectrum.draw(new Canvas(bitmap)); // clears after the screen's erase
		spectrum.draw(new Canvas(bitmap));
		// x 5 is the middle of the first 10-pixel column, y 206 lies in the bottom rows of the
		// 208-pixel height and y 70 well above it, so both being painted shows the column rising
		// from the bottom edge.
		assertNotEquals(0, bitmap.getPixel(5, 206));
		assertNotEquals(0, bitmap.getPixel(5, 70));
		// 33 * 13 + 5 = 434 is the middle of the last column, which lands inside the bitmap only
		// because the bitmap is wider than the layout.
		assertNotEquals(0, bitmap.getPixel(33 * 13 + 5, 70));
	}

	@Test
	public void closingThePlayerEndsItsPolls() {
		// Built with its own controller rather than launch(), so the test can walk the activity
		// through pause, stop and destroy.
		ActivityController<main> controller = Robolectric.buildActivity(main.class).setup();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		controller.pause().stop().destroy();
		// Stopped ahead of the final idle, so the check below covers what is left once both the
		// activity and Host are gone; tearDown calls Host.stop() again afterwards.
		Host.stop();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertTrue(shadowOf(Looper.getMainLooper()).isIdle());
		// Robolectric reports Duration.ZERO when nothing is scheduled, so a poll that keeps
		// posting itself would fail this check.
		assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
	}

	@Test
	public void opensWithLabelsButtonsAndThreePagesTheButtonsSwitch() {
		main activity = launch();
		// Both time labels start at zero in the mm:ss.SSS form before anything plays.
		assertEquals("00:00.000", ((TextView) activity.findViewById(R.id.txtElapsed)).getText().toString());
		assertEquals("00:00.000", ((TextView) activity.findViewById(R.id.txtDuration)).getText().toString());
		for (int id : new int[] { R.id.ivPlay, R.id.ivStop, R.id.ivNext, R.id.ivPrevious, R.id.txtTitle }) {
			assertNotNull(activity.findViewById(id));
		}
		ViewPager pager = (ViewPager) activity.findViewById(R.id.viewpager);
		// The default configuration has three pages; the tablet test below expects a different
		// split.
		assertEquals(3, pager.getAdapter().getCount());
		activity.findViewById(R.id.buttonEqualizer).performClick();
		// instantiateItem on the current index hands back the fragment the pager already holds, so
		// this checks which page the button selected.
		assertTrue(pager.getAdapter().instantiateItem(pager, pager.getCurrentItem()) instanceof EqualizerFragment);
		activity.findViewById(R.id.buttonEffects).performClick();
		assertTrue(pager.getAdapter().instantiateItem(pager, pager.getCurrentItem()) instanceof PitchFragment);
		activity.findViewById(R.id.buttonPLaylist).performClick();
		assertTrue(pager.getAdapter().instantiateItem(pager, pager.getCurrentItem()) instanceof PlaylistFragment);
	}

	@Test
	@Config(qualifiers = "sw720dp-land")
	public void tabletLandscapeGivesThePlaylistItsOwnPager() {
		main activity = launch();
		ViewPager playlistPager = (ViewPager) activity.findViewById(R.id.viewpager720PLAND);
		ViewPager pager = (ViewPager) activity.findViewById(R.id.viewpager);
		assertEquals(1, playlistPager.getAdapter().getCount());
		assertEquals(2, pager.getAdapter().getCount());
		activity.findViewById(R.id.buttonEffects).performClick();
		// On the default layout the Effects page is at index 2 (playedBytesWith in PlayerTest
		// selects it there); with the playlist page moved out, it is at index 1.
		assertEquals(1, pager.getCurrentItem());
	}

	@Test
	public void firstLaunchCreatesFoldersAndConfigAndSendsOneStatsRequest() throws Exception {
		final List<String> requests = new CopyOnWriteArrayList<String>();
		// Port 0 lets the system pick a free port; the handler records each request URI and
		// answers 200 with length -1, meaning no body.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			requests.add(exchange.getRequestURI().toString());
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		// Pointing http.proxyHost and http.proxyPort at the local server routes the app's
		// plain-HTTP requests to it, and a proxied request carries the full URL, which is why the
		// check below uses endsWith.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		try {
			// First launch: afterwards the three folders and config.dat must exist.
			launch();
			for (String folder : new String[] { Constantes.FOLDER_PLAYLIST_SD, Constantes.FOLDER_CACHE_PIC, Constantes.FOLDER_CACHE_XML }) {
				assertTrue(folder, new File(folder).isDirectory());
			}
			assertTrue(new File(Constantes.FOLDER_APP + "config.dat").exists());
			// The second launch finds config.dat already present, and the count of one below shows
			// it sends no second stats request.
			launch();
			// The request does not arrive on the test thread, so the test waits before counting.
			Thread.sleep(1500);
			assertEquals(1, requests.size());
			assertTrue(requests.get(0), requests.get(0).endsWith("/setup.php?soft=TubePlayer"));
		} finally {
			// Cleared in finally so a failing assertion does not leave later tests routed through
			// a stopped proxy.
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
			server.stop(0);
		}
	}

	@Test
	public void menuEntriesOpenTheirScreens() {
		main activity = launch();
		// Each pair is a menu id and the activity class that id must start.
		Object[][] entries = { { R.id.menuFilters, selectAlbumActivity.class }, { R.id.menuYoutube, YoutubeResult.class },
				{ R.id.menuPlaylist, Playlists.class }, { R.id.menuAbout, aboutcls.class } };
		for (Object[] entry : entries) {
			activity.onOptionsItemSelected(new RoboMenuItem((Integer) entry[0]));
			Intent started = shadowOf(activity).getNextStartedActivity();
			assertEquals(((Class<?>) entry[1]).getName(), started.getComponent().getClassName());
			// The screen is built from the very Intent that was captured, and it must not finish
			// at once on that input.
			Activity screen = Robolectric.buildActivity(((Class<?>) entry[1]).asSubclass(Activity.class), started).setup().get();
			assertFalse(screen.isFinishing());
		}
	}

	@Test
	public void clearAsksFirstThenEmptiesTheQueue() throws Exception {
		main activity = launch();
		// One song so the clear has something to empty.
		functions.mPublicService.addSongToPlaylist("a", "0:10", "/x.wav", "", "", "", "");
		activity.onOptionsItemSelected(new RoboMenuItem(4));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Still one song while the dialog is open: clearing waits for the positive button.
		assertEquals(1, functions.currentPlaylist.size());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idled so any work the button posts runs before the size is checked.
		ShadowLooper.idleMainLooper();
		assertEquals(0, functions.currentPlaylist.size());
	}

	@Test
	public void saveOffersTheSaveDialogForTheQueue() throws Exception {
		main activity = launch();
		functions.mPublicService.addSongToPlaylist("a", "0:10", "/x.wav", "", "", "", "");
		activity.onOptionsItemSelected(new RoboMenuItem(3));
		// Idled for a second before the dialog is read, so whatever the Save item schedules on the
		// main looper has already run.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		// tbName is the name field of the save dialog, the same field saveQueueAs in PlaylistsTest
		// types into.
		assertNotNull(dialog.findViewById(R.id.tbName));
	}

	@Test
	public void exitStopsThePlayerAndCloses() throws Exception {
		main activity = launch();
		activity.onOptionsItemSelected(new RoboMenuItem(5));
		// Polls up to 50 times at 100 ms, about five seconds, because finishing does not happen at
		// once.
		for (int i = 0; i < 50 && !activity.isFinishing(); i++) {
			Thread.sleep(100);
		}
		assertTrue(activity.isFinishing());
		// Both the activity and the shared functions.isStopped flag must report the shutdown.
		assertTrue(functions.isStopped);
	}
}
