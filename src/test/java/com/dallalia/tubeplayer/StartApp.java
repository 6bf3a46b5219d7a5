/*
 * Launches the app once and prints its visible view tree as indented lines, giving a readable
 * picture of the first screen instead of asserting anything.
 */
package com.dallalia.tubeplayer;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start under Robolectric, its host here: does the host's part (Host: storage, the
 * MediaStore stand-in, the player service handed to the binding, the JVM's http proxy pointed at
 * the video site's stand-in), launches main and prints what its screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		Host.start();
		Host.site();
		main activity = Host.launch();
		System.out.println("== " + activity.getTitle() + " ==");
		print(activity.getWindow().getDecorView(), "");
	}

	private static void print(View v, String indent) {
		// A view that is not VISIBLE is dropped together with all its children, so GONE and
		// INVISIBLE parts of the layout never appear.
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		// Buttons and EditTexts are TextViews too, so their text is printed as well.
		if (v instanceof TextView) {
			System.out.println(indent + v.getClass().getSimpleName() + ": " + ((TextView) v).getText());
		} else {
			System.out.println(indent + v.getClass().getSimpleName());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				// Each level of depth adds two spaces of indent.
				print(((ViewGroup) v).getChildAt(i), indent + "  ");
			}
		}
	}
}
