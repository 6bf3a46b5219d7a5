/*
 * Shows the about layout and nothing else.
 */
package com.dallalia.tubeplayer;

import android.app.Activity;
import android.os.Bundle;

/**
 * The about screen.
 */
public class aboutcls extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
	}
}
