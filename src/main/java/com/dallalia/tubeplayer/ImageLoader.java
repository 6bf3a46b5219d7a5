/*
 * Fetches bitmaps by URL on one background thread, optionally keeps them in a map, and sets each
 * one on its ImageView through a handler on the main looper. The view's tag holds the URL last
 * asked for, and the posted update checks it, so a late fetch for a reused view is dropped. Cached
 * bitmaps are set at once, without a fetch.
 */
package com.dallalia.tubeplayer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Fetches thumbnails over http on one background thread and sets them on their ImageView from the
 * UI thread. A view shows only the last URL asked for it.
 */
public class ImageLoader {
	private static ImageLoader instance;
	private final Map<String, Bitmap> cache = Collections.synchronizedMap(new HashMap<String, Bitmap>());
	/**
	 * Holds the futures of submitted fetches so clearQueue can cancel them; it is guarded by its
	 * own lock. Finished futures stay in the list until the next clear.
	 */
	private final List<Future<?>> queue = new ArrayList<Future<?>>();
	private final ExecutorService executor = Executors.newSingleThreadExecutor();
	private final Handler handler = new Handler(Looper.getMainLooper());

	public static synchronized ImageLoader getInstance() {
		if (instance == null) {
			instance = new ImageLoader();
		}
		return instance;
	}

	/**
	 * With keepInCache, the fetched bitmap is kept and given again without a fetch.
	 */
	public void load(final ImageView imageView, final String url, final boolean keepInCache) {
		// The tag is set before any return, so an earlier fetch for this view that arrives later
		// sees a different URL and is ignored.
		imageView.setTag(url);
		Bitmap cached = cache.get(url);
		if (cached != null) {
			imageView.setImageBitmap(cached);
			return;
		}
		synchronized (queue) {
			queue.add(executor.submit(new Runnable() {
				public void run() {
					try {
						InputStream in = new URL(url).openStream();
						final Bitmap bmp = BitmapFactory.decodeStream(in);
						in.close();
						// A body that does not decode gives null, and the view keeps whatever it
						// already shows.
						if (bmp == null) {
							return;
						}
						if (keepInCache) {
							cache.put(url, bmp);
						}
						handler.post(new Runnable() {
							public void run() {
								if (url.equals(imageView.getTag())) {
									imageView.setImageBitmap(bmp);
								}
							}
						});
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}));
		}
	}

	public void clearCache() {
		cache.clear();
	}

	/**
	 * Drops the fetches not yet done.
	 */
	public void clearQueue() {
		synchronized (queue) {
			for (Future<?> f : queue) {
				// cancel(true) interrupts a fetch that is running and stops queued fetches from
				// starting.
				f.cancel(true);
			}
			queue.clear();
		}
	}
}
