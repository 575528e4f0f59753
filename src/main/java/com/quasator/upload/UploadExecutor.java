/*
 * Lazily builds one shared thread pool and lets callers queue upload runnables on it or withdraw
 * ones still waiting.
 */
package com.quasator.upload;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

final class UploadExecutor {
	private ThreadPoolExecutor executor = null;
	private static UploadExecutor instance;
	private BlockingQueue queue = new ArrayBlockingQueue(50);
	
	private UploadExecutor() {
		// Beyond the single core thread, up to twenty threads start only once the fifty-slot queue
		// is full; after that, execute throws a rejection exception.
		executor = new ThreadPoolExecutor(1, 20, 30, TimeUnit.SECONDS,queue);
	}


	public static UploadExecutor getInstance() {
		if (instance == null) {
			instance = new UploadExecutor();
		}
		return instance;
	}


	public final void execute(Runnable runnable) {
		executor.execute(runnable);
	}
 
	public final void remove(Runnable runnable){
		executor.remove(runnable);
	}
}
