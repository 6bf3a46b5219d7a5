package com.dallalia.tubeplayer;

public class audioTransform {
	public void setChannels(int channels) { }
	public void setSampleRate(int rate) { }
	public void setTempo(float tempo) { }
	public void setPitchSemiTones(float semitones) { }
	public void setRate(float rate) { }
	public void putSamples(short[] samples, int offset, int frames) { }
	public int receiveSamples(short[] out, int offset, int maxFrames) { return 0; }
}
