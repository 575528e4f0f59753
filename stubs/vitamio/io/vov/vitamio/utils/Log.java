package io.vov.vitamio.utils;

/** Stand-in for Vitamio's logger. */
public class Log {
	public static void e(String tag, String msg) {
		android.util.Log.e(tag, msg);
	}
}
