/*
 * Test scaffolding that recreates device conditions under Robolectric. start resets storage and
 * the queue, registers a MediaStore provider, paces the shadow AudioTrack in real time while
 * recording its bytes in played, and binds playersrv. launch opens main, and addTrack copies media
 * into storage and indexes it. await and run advance the main looper and wall-clock time together,
 * since playback depends on both. stop must follow each test, and stop(site) must follow any test
 * that called site(), to halt the service and undo the proxy settings.
 */
package com.dallalia.tubeplayer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Environment;
import android.provider.MediaStore;

import com.android.providers.media.MediaProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import videosite.VideoSite;

/**
 * The host's part of a run, for the start example and the tests: what Android would give the app.
 */
class Host {
	/** The test's player service. */
	private static playersrv last;

	/** What the AudioTrack was given, as a device's speaker would play it. */
	static final ByteArrayOutputStream played = new ByteArrayOutputStream();

	/**
	 * A fresh device and process: empty app storage and no queue. Mounts storage, registers the
	 * MediaStore stand-in, makes the AudioTrack take its data in real
	 * time, as a device does, and serves playersrv's binder for binding.
	 */
	static playersrv start() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Deleting the app folder gives every test empty app storage.
		delete(new File(Constantes.FOLDER_APP));
		// The queue is static, so it is cleared to keep one test's tracks out of the next.
		functions.currentPlaylist = null;
		Robolectric.setupContentProvider(MediaProvider.class, "media");
		// played is static and outlives a test, so it is emptied here.
		played.reset();
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
			// Data arrives on the audio thread, so writes lock on played for anyone reading it.
			synchronized (played) {
				played.write(data, 0, data.length);
			}
			try {
				// Sleeps as long as the bytes take to play as 16-bit samples: 17640 bytes of 44100
				// Hz stereo sleeps 17640 × 1000 / (44100 × 2 × 2) = 100 ms.
				Thread.sleep(data.length * 1000L / (format.getSampleRate() * format.getChannelCount() * 2));
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		});
		Application app = RuntimeEnvironment.getApplication();
		playersrv service = Robolectric.buildService(playersrv.class).create().get();
		// Binding to playersrv in the app then returns this service's binder, so tests and screens
		// share one instance.
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, playersrv.class), service.onBind(new Intent()));
		// Kept so that stop can halt this same service.
		last = service;
		return service;
	}

	private static void delete(File file) {
		File[] children = file.listFiles();
		for (int i = 0; children != null && i < children.length; i++) {
			delete(children[i]);
		}
		// Children are deleted first because a directory must be empty to delete; a missing path
		// lists no children, and its delete just returns false.
		file.delete();
	}

	/** Launches the player screen, as the launcher does, and lets it settle. */
	static main launch() {
		main player = Robolectric.buildActivity(main.class).setup().get();
		// One second of main-looper time lets posted startup work finish before a test uses the
		// screen.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		return player;
	}

	/**
	 * Puts a media file of the tests on the device's storage and into the MediaStore, as the
	 * media scanner would; returns its path.
	 */
	static String addTrack(String media, String title, String artist, String album) throws Exception {
		return addTrack(media, title, artist, album, null);
	}

	/** The same, for an album whose cover is the picture at cover. */
	static String addTrack(String media, String title, String artist, String album, String cover) throws Exception {
		// For example, "loudquiet.wav" added as "Dawn" on "Mornings" lands at FOLDER_APP +
		// "music/Mornings/Dawn.wav", so an album's titles share a folder.
		File dst = new File(Constantes.FOLDER_APP + "music/" + album + "/" + title + media.substring(media.lastIndexOf('.')));
		dst.getParentFile().mkdirs();
		Files.copy(new File("src/test/resources/media/" + media).toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
		ContentValues values = new ContentValues();
		values.put(MediaStore.Audio.Media.DATA, dst.getPath());
		values.put(MediaStore.Audio.Media.TITLE, title);
		values.put(MediaStore.Audio.Media.ARTIST, artist);
		values.put(MediaStore.Audio.Media.ALBUM, album);
		// A null cover leaves the album without art.
		values.put(MediaStore.Audio.Albums.ALBUM_ART, cover);
		RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
		return dst.getPath();
	}

	/**
	 * Starts the video site's stand-in on the test catalogue and points the JVM's http proxy at
	 * it, so the app's own URLs reach it.
	 */
	static VideoSite site() throws Exception {
		VideoSite site = new VideoSite(new File("src/test/resources/site"));
		// These are JVM-wide system properties, so stop(site) must clear them.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(site.port()));
		return site;
	}

	/**
	 * Stops the player and lets the main looper drain, at a test's end, so that no track or stream
	 * outlives its test.
	 */
	static void stop() {
		if (last != null) {
			last.stopPlayList();
			last.stopPlay();
			last = null;
		}
		// Draining the looper runs whatever the stop posted before the next test begins.
		ShadowLooper.idleMainLooper();
	}

	static void stop(VideoSite site) {
		stop();
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		site.stop();
	}

	/** Lets the main looper and real time run until done holds, for at most seconds. */
	static void await(double seconds, Callable<Boolean> done) throws Exception {
		// done is checked before each step, so a condition that is already true returns at once.
		// Otherwise the looper gets 50 ms and the thread sleeps 50 ms, and once the time is up an
		// AssertionError fails the test.
		for (long end = System.currentTimeMillis() + (long) (seconds * 1000); !done.call();) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
			Thread.sleep(50);
		}
	}

	/** Lets the main looper and real time run for seconds. */
	static void run(double seconds) throws Exception {
		long end = System.currentTimeMillis() + (long) (seconds * 1000);
		// The extra second of timeout keeps await from failing just before end is reached.
		await(seconds + 1, () -> System.currentTimeMillis() >= end);
	}
}
