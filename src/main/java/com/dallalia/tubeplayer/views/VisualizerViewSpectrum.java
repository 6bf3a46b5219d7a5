/*
 * An empty View subclass that only hands the context to View and draws nothing of its own.
 */
package com.dallalia.tubeplayer.views;

import android.content.Context;
import android.view.View;

/**
 * A spectrum visualizer that main declares and does not show.
 */
public class VisualizerViewSpectrum extends View {
	public VisualizerViewSpectrum(Context context) {
		super(context);
	}
}
