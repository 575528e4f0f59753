/*
 * Installs itself as the process-wide handler for uncaught exceptions and keeps the handler it
 * replaced. On a crash it logs the full stack trace and asks the application to finish its
 * activities, then passes the crash on so the earlier handling still runs.
 */
package com.rentalor.zhitu.phone;

import android.content.Context;

import com.rentalor.zhitu.phone.util.LogUtil;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * The uncaught-exception handler: logs the crash, closes the app's screens, then hands the
 * exception to the handler that was there before.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

	private static final String TAG = "CrashHandler";
	private static final CrashHandler INSTANCE = new CrashHandler();

	private Thread.UncaughtExceptionHandler mDefaultHandler;
	private ZhituApplication app;

	public static CrashHandler getInstance() {
		return INSTANCE;
	}

	public void init(Context context, ZhituApplication app) {
		this.app = app;
		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		// Without this check, a second init would store this object as its own predecessor, and
		// uncaughtException would then call itself without end.
		if (current != this) {
			mDefaultHandler = current;
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		StringWriter trace = new StringWriter();
		ex.printStackTrace(new PrintWriter(trace));
		LogUtil.e(TAG, "uncaught in " + thread.getName() + ":\n" + trace);
		// app stays null until init has run, so a crash before that is only logged.
		if (app != null) {
			app.finishAllActivity();
		}
		// With no earlier handler, handling ends after the log and the finished activities.
		if (mDefaultHandler != null) {
			mDefaultHandler.uncaughtException(thread, ex);
		}
	}
}
