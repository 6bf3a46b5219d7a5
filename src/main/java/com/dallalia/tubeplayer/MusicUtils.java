/*
 * Starts and binds the playback service for the screens and returns a token pairing the context
 * with its connection, so the same pair can later be unbound. It also holds one shared sound file
 * reference for drawing.
 */
package com.dallalia.tubeplayer;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;

import com.dallalia.tubeplayer.soundfile.CheapSoundFile;

/**
 * Binding to playersrv for the screens, and the sound file that the streamer fills for the
 * waveform.
 */
public class MusicUtils {

	/**
	 * The sound file of the YouTube stream being downloaded; the player screen draws it.
	 */
	public static CheapSoundFile THESOUNDFILE;

	/**
	 * Keeps the wrapper that did the bind, because unbindService must be called with the same
	 * connection on the context that bound it.
	 */
	public static class ServiceToken {
		ContextWrapper mWrappedContext;
		ServiceConnection mCallback;

		ServiceToken(ContextWrapper context, ServiceConnection callback) {
			mWrappedContext = context;
			mCallback = callback;
		}
	}

	/**
	 * Starts playersrv so it outlives the screens, then binds to it. Returns null when the bind
	 * fails.
	 */
	public static ServiceToken bindToService(Context context, ServiceConnection callback) {
		ContextWrapper cw = new ContextWrapper(context);
		// The service is both started and bound, so unbinding alone does not stop it.
		cw.startService(new Intent(cw, playersrv.class));
		if (cw.bindService(new Intent(cw, playersrv.class), callback, Context.BIND_AUTO_CREATE)) {
			return new ServiceToken(cw, callback);
		}
		return null;
	}

	public static void unbindFromService(ServiceToken token) {
		// A null token, as returned when the bind failed, is ignored.
		if (token == null) {
			return;
		}
		token.mWrappedContext.unbindService(token.mCallback);
	}
}
