package com.lidroid.xutils.util;

import android.util.Log;

/** Stand-in for xUtils' logger. */
public class LogUtils {
	public static void e(String msg, Throwable tr) {
		// Uses the fixed tag "xUtils", unlike xUtils, which builds the tag from the calling class.
		Log.e("xUtils", msg == null ? "" : msg, tr);
	}
}
