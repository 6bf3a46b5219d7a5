/*
 * Turns a CheapSoundFile's frame gains into normalised heights and paints one vertical line per
 * pixel column, centred on the view's middle. Each column is coloured by whether it lies before
 * the playback cursor or beyond the part of a stream that has arrived. setSoundFile must come
 * before recomputeHeights and drawing. redrawAll recomputes the heights and then posts an
 * invalidate, so it can be called off the UI thread. onDraw reads mHeights once into a local, so a
 * swap during drawing cannot change the array it walks. Touches become clamped fractions for the
 * listener, which also hears after every draw.
 */
package com.dallalia.tubeplayer.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import com.dallalia.tubeplayer.soundfile.CheapSoundFile;

/**
 * Draws a sound file's frame gains across its width, the part already played in another colour, the
 * playback cursor and, for a stream, the part that has not arrived yet. A touch is handed to the
 * listener as a fraction of the width.
 */
public class WaveformView extends View {

	public interface WaveformListener {
		void waveformTouchStart(float x);

		void waveformTouchMove(float x);

		void waveformTouchEnd();

		void waveformDraw();
	}

	/** True once a sound file is attached. */
	public boolean mbAssociated = false;

	private WaveformListener mListener;
	private CheapSoundFile mSoundFile;
	private float[] mHeights = new float[0];
	/**
	 * One past the last frame drawn, capped in onDraw by the number of heights.
	 */
	private int mEnd;
	private int mOffset;
	private double mPlaybackSeconds;
	private int mStreamingPercent = 100;
	private final Paint mPlayedPaint = new Paint();
	private final Paint mUnplayedPaint = new Paint();
	private final Paint mNotArrivedPaint = new Paint();
	private final Paint mCursorPaint = new Paint();

	public WaveformView(Context context) {
		super(context);
		mPlayedPaint.setColor(Color.rgb(51, 181, 229));
		mUnplayedPaint.setColor(Color.rgb(160, 160, 160));
		mNotArrivedPaint.setColor(Color.rgb(70, 70, 70));
		mCursorPaint.setColor(Color.WHITE);
	}

	public void setListener(WaveformListener listener) {
		mListener = listener;
	}

	public void setSoundFile(CheapSoundFile soundFile) {
		mSoundFile = soundFile;
		mbAssociated = true;
		// mEnd starts at the frame count at attach time; for a stream that keeps growing, later
		// frames are drawn only once setParameters raises it.
		mEnd = soundFile.getNumFrames();
		mOffset = 0;
	}

	/** Heights 0..1 from the gains, from the quietest to the loudest frame; lines scale with density. */
	public void recomputeHeights(float density) {
		// The stroke width is set even with no file attached, so the cursor line always matches
		// the screen density.
		mCursorPaint.setStrokeWidth(2 * density);
		if (mSoundFile == null) {
			return;
		}
		int n = mSoundFile.getNumFrames();
		int[] gains = mSoundFile.getFrameGains();
		int min = Integer.MAX_VALUE;
		int max = 0;
		for (int i = 0; i < n; i++) {
			// Silent frames are left out of the minimum, so the quietest audible frame, not
			// silence, sets the bottom of the scale.
			if (gains[i] > 0) {
				min = Math.min(min, gains[i]);
			}
			max = Math.max(max, gains[i]);
		}
		float[] heights = new float[n];
		for (int i = 0; i < n; i++) {
			// Silence maps to 0, and when every nonzero gain is equal each maps to 1. Otherwise
			// heights run from 0.1 to 1: with min 20 and max 220, a gain of 120 gives 0.1 + 0.9 ×
			// 100 / 200 = 0.55.
			heights[i] = gains[i] == 0 || max <= min ? (gains[i] == 0 ? 0 : 1) : 0.1f + 0.9f * (gains[i] - min) / (max - min);
		}
		mHeights = heights;
	}

	/** The last position, in frames. */
	public int maxPos() {
		return mSoundFile == null ? 0 : mSoundFile.getNumFrames();
	}

	/** Shows frames start to end, the first one drawn being offset. */
	public void setParameters(int start, int end, int offset) {
		mEnd = end;
		mOffset = offset;
	}

	/** Recomputes the heights (a stream's grow) and redraws, from any thread. */
	public void redrawAll() {
		recomputeHeights(getResources().getDisplayMetrics().density);
		postInvalidate();
	}

	/** Drops the sound file; below 0 when there was none. */
	public int clearAll() {
		if (mSoundFile == null) {
			return -1;
		}
		mSoundFile = null;
		mbAssociated = false;
		// Heights and stream percent are reset so a later file starts from a blank, fully arrived
		// waveform until its heights are recomputed.
		mHeights = new float[0];
		mPlaybackSeconds = 0;
		mStreamingPercent = 100;
		return 0;
	}

	/** Whole seconds of the cursor. */
	public int getPlayBack() {
		return (int) mPlaybackSeconds;
	}

	public void setPlayback(double seconds) {
		mPlaybackSeconds = seconds;
	}

	/** How much of a stream has arrived, in percent. */
	public void setStreamingPosition(int percent) {
		// Clamped, so 130 draws as 100 and -5 as 0; invalidate, unlike postInvalidate, must be
		// called on the UI thread.
		mStreamingPercent = Math.max(0, Math.min(100, percent));
		invalidate();
	}

	private double durationSeconds() {
		// Frames × samples per frame over the rate, with the max avoiding division by a zero rate.
		return (double) mSoundFile.getNumFrames() * mSoundFile.getSamplesPerFrame() / Math.max(1, mSoundFile.getSampleRate());
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int width = getWidth();
		float[] heights = mHeights;
		if (mSoundFile == null || width == 0 || heights.length == 0) {
			return;
		}
		// Frames shown, at least 1: with 500 heights, mEnd 400 and offset 100, frames 100..399
		// spread across the width.
		int frames = Math.max(1, Math.min(mEnd, heights.length) - mOffset);
		float center = getHeight() / 2f;
		// The cursor's column is the played share of the duration: 30 s of 120 s on 800 pixels is
		// column 200.
		int cursor = (int) (width * mPlaybackSeconds / durationSeconds());
		// At 40 percent on 800 pixels, columns from 320 on are drawn as not yet arrived.
		int arrived = width * mStreamingPercent / 100;
		for (int x = 0; x < width; x++) {
			// Column x maps to frame offset + x × frames / width, computed in long and clamped to
			// the last height; with 300 frames on 600 pixels, each frame covers two columns.
			int frame = Math.min(heights.length - 1, mOffset + (int) ((long) x * frames / width));
			// At least 1 pixel each way, so silence still shows as a thin line.
			float half = Math.max(1, heights[frame] * (center - 1));
			// Not-arrived is tested first, so columns past the arrived part show as missing even
			// when the cursor is beyond them.
			Paint paint = x >= arrived ? mNotArrivedPaint : x < cursor ? mPlayedPaint : mUnplayedPaint;
			canvas.drawLine(x, center - half, x, center + half, paint);
		}
		canvas.drawLine(cursor, 0, cursor, getHeight(), mCursorPaint);
		if (mListener != null) {
			// Called after every draw, including those posted by redrawAll.
			mListener.waveformDraw();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mListener == null || getWidth() == 0) {
			return false;
		}
		// The touch's share of the width, clamped so a drag past either edge reports 0 or 1.
		float x = Math.max(0, Math.min(1, event.getX() / getWidth()));
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mListener.waveformTouchStart(x);
			break;
		case MotionEvent.ACTION_MOVE:
			mListener.waveformTouchMove(x);
			break;
		case MotionEvent.ACTION_UP:
			mListener.waveformTouchEnd();
			break;
		}
		// Returning true for every action, including those not forwarded, keeps the rest of the
		// gesture coming to this view.
		return true;
	}
}
