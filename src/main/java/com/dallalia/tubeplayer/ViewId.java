/*
 * One shared counter hands out ids 1, 2, 3 and so on, and its atomic increment gives concurrent
 * callers distinct values.
 */
package com.dallalia.tubeplayer;

import java.util.concurrent.atomic.AtomicInteger;

public class ViewId {
	private static ViewId INSTANCE = new ViewId();
	private AtomicInteger seq;

	private ViewId() {
		seq = new AtomicInteger(0);
	}

	public int getUniqueId() {
		return seq.incrementAndGet();
	}

	public static ViewId getInstance() {
		return INSTANCE;
	}
}
