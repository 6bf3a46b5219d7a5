package com.dallalia.tubeplayer.views;

import android.content.Context;
import android.view.View;

import com.dallalia.tubeplayer.soundfile.CheapSoundFile;

public class WaveformView extends View {
	public interface WaveformListener {
		void waveformTouchStart(float x);
		void waveformTouchMove(float x);
		void waveformTouchEnd();
		void waveformDraw();
	}

	public boolean mbAssociated = false;

	public WaveformView(Context context) { super(context); }
	public void setListener(WaveformListener listener) { }
	public void setSoundFile(CheapSoundFile soundFile) { mbAssociated = true; }
	public void recomputeHeights(float density) { }
	public int maxPos() { return 0; }
	public void setParameters(int start, int end, int offset) { }
	public void redrawAll() { }
	public int clearAll() { return -1; }
	public int getPlayBack() { return 0; }
	public void setPlayback(double seconds) { }
	public void setStreamingPosition(int percent) { }
}
