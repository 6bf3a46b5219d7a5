/*
 * Stand-in for the AppRate library (com.tjeannin.apprate), which no registry serves. It counts
 * launches and the days since the first launch in the app's preferences, and offers a rating
 * dialog once both minimums are met; when told not to show after a crash, a crash recorded by its
 * exception handler stops the offer.
 */
package com.tjeannin.apprate;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

public class AppRate {
	static final String PREFS = "apprate";
	private final Activity activity;
	private final SharedPreferences prefs;
	private long minDays = 0;
	private long minLaunches = 0;
	private boolean showIfCrashed = true;

	public AppRate(Activity activity) {
		this.activity = activity;
		this.prefs = activity.getSharedPreferences(PREFS, Activity.MODE_PRIVATE);
	}

	public AppRate setMinDaysUntilPrompt(long days) {
		minDays = days;
		return this;
	}

	public AppRate setMinLaunchesUntilPrompt(long launches) {
		minLaunches = launches;
		return this;
	}

	public AppRate setShowIfAppHasCrashed(boolean show) {
		showIfCrashed = show;
		return this;
	}

	/**
	 * Counts this launch and shows the dialog when it is due.
	 */
	public void init() {
		final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		if (!(previous instanceof CrashRecorder)) {
			Thread.setDefaultUncaughtExceptionHandler(new CrashRecorder(prefs, previous));
		}
		if (prefs.getBoolean("dont_show", false)) {
			return;
		}
		if (!showIfCrashed && prefs.getBoolean("crashed", false)) {
			return;
		}
		long now = System.currentTimeMillis();
		long first = prefs.getLong("first_launch", now);
		long launches = prefs.getLong("launches", 0) + 1;
		prefs.edit().putLong("first_launch", first).putLong("launches", launches).commit();
		if (launches >= minLaunches && now - first >= minDays * 24L * 3600L * 1000L) {
			showDialog();
		}
	}

	private void showDialog() {
		// The title, message and buttons are fixed here, whereas the AppRate library lets a caller
		// supply their own dialog builder.
		new AlertDialog.Builder(activity)
				.setTitle("Rate this app")
				.setMessage("If you enjoy this app, please take a moment to rate it.")
				.setPositiveButton("Rate it", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						prefs.edit().putBoolean("dont_show", true).commit();
						try {
							activity.startActivity(new Intent(Intent.ACTION_VIEW,
									Uri.parse("market://details?id=" + activity.getPackageName())));
						} catch (ActivityNotFoundException e) {
							e.printStackTrace();
						}
					}
				})
				.setNeutralButton("Later", null)
				.setNegativeButton("No, thanks", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						prefs.edit().putBoolean("dont_show", true).commit();
					}
				}).show();
	}

	static class CrashRecorder implements Thread.UncaughtExceptionHandler {
		private final SharedPreferences prefs;
		private final Thread.UncaughtExceptionHandler next;

		CrashRecorder(SharedPreferences prefs, Thread.UncaughtExceptionHandler next) {
			this.prefs = prefs;
			this.next = next;
		}

		public void uncaughtException(Thread thread, Throwable ex) {
			prefs.edit().putBoolean("crashed", true).commit();
			if (next != null) {
				next.uncaughtException(thread, ex);
			}
		}
	}
}
