package com.quasator.videoplayer.utils;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/** The video downloads' threads: two run at a time, the rest wait in order. */
public class ThreadPoolWrap {
	private static final ThreadPoolWrap INSTANCE = new ThreadPoolWrap();

	/**
	 * Core and maximum are both 2 and the queue has no bound, so a third task waits instead of
	 * getting a thread.
	 */
	private final ThreadPoolExecutor executor = new ThreadPoolExecutor(2, 2, 30, TimeUnit.SECONDS,
			new LinkedBlockingQueue<Runnable>());

	public static ThreadPoolWrap getThreadPool() {
		return INSTANCE;
	}

	public void executeTask(Runnable task) {
		executor.execute(task);
	}

	/** Drops a task that has not started yet. */
	public void removeTask(Runnable task) {
		executor.remove(task);
	}
}
