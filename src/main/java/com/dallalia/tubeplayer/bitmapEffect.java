/*
 * Produces artwork variants with Android's drawing classes: a darkened-edge vignette and a
 * desaturated copy. Each one draws onto a new ARGB_8888 bitmap.
 */
package com.dallalia.tubeplayer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;

/**
 * Effects for the artwork backgrounds. Each returns a new bitmap and leaves its input alone.
 */
public class bitmapEffect {

	/**
	 * Darkens the edges with a radial gradient from the centre; a higher strength darkens more of
	 * the picture (the clear radius is the half diagonal divided by strength).
	 */
	public static Bitmap vignette(Bitmap src, double strength) {
		// A mutable copy is needed so the gradient can be drawn onto it.
		Bitmap out = src.copy(Bitmap.Config.ARGB_8888, true);
		int w = out.getWidth();
		int h = out.getHeight();
		// For example, 400×300 at strength 2 gives a half diagonal of 250 and a radius of 125;
		// beyond 125 px from the centre, CLAMP keeps the gradient fully black.
		float radius = (float) (Math.hypot(w, h) / 2 / strength);
		Paint paint = new Paint();
		// The radius is held at 1 or more, since RadialGradient rejects a radius that is not
		// positive.
		paint.setShader(new RadialGradient(w / 2f, h / 2f, Math.max(radius, 1f),
				Color.TRANSPARENT, Color.BLACK, Shader.TileMode.CLAMP));
		new Canvas(out).drawRect(0, 0, w, h, paint);
		return out;
	}

	public static Bitmap toGrayscale(Bitmap src) {
		Bitmap out = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
		ColorMatrix cm = new ColorMatrix();
		// Saturation 0 makes the matrix map every colour to its luminance; alpha is kept.
		cm.setSaturation(0);
		Paint paint = new Paint();
		paint.setColorFilter(new ColorMatrixColorFilter(cm));
		new Canvas(out).drawBitmap(src, 0, 0, paint);
		return out;
	}
}
