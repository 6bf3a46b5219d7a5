package com.dallalia.tubeplayer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.providers.media.MediaProvider;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The app's start under Robolectric, its host here: does the host's part (storage mounted, the
 * player service handed to the binding), launches main and prints what its screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	/** What the AudioTrack was given, as a device's speaker would play it. */
	static final ByteArrayOutputStream played = new ByteArrayOutputStream();

	/**
	 * The host's part, shared with the tests: mounts storage, registers the MediaStore stand-in,
	 * makes the AudioTrack take its data in real time, as a device does, and serves playersrv's
	 * binder for binding.
	 */
	static playersrv host() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Robolectric.setupContentProvider(MediaProvider.class, "media");
		played.reset();
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
			synchronized (played) {
				played.write(data, 0, data.length);
			}
			try {
				Thread.sleep(data.length * 1000L / (format.getSampleRate() * format.getChannelCount() * 2));
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		});
		Application app = RuntimeEnvironment.getApplication();
		playersrv service = Robolectric.buildService(playersrv.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, playersrv.class), service.onBind(new Intent()));
		return service;
	}

	@Test
	public void start() {
		host();
		main activity = Robolectric.buildActivity(main.class).setup().get();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		System.out.println("== " + activity.getTitle() + " ==");
		print(activity.getWindow().getDecorView(), "");
	}

	private static void print(View v, String indent) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView) {
			System.out.println(indent + v.getClass().getSimpleName() + ": " + ((TextView) v).getText());
		} else {
			System.out.println(indent + v.getClass().getSimpleName());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				print(((ViewGroup) v).getChildAt(i), indent + "  ");
			}
		}
	}
}
