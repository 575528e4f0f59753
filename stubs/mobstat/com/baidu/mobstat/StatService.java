/*
 * Calls are only logged, and only when debug is on; Baidu's real service sends these reports to
 * its servers.
 */
package com.baidu.mobstat;

import android.content.Context;
import android.util.Log;

/** Stand-in for Baidu's analytics service (not rebuilt): events go to the log only. */
public class StatService {

	private static final String TAG = "StatService";
	private static boolean debugOn;

	public static void setAppKey(String appKey) {
	}

	public static void setDebugOn(boolean on) {
		debugOn = on;
	}

	public static void onResume(Context context) {
		log("resume " + context.getClass().getSimpleName());
	}

	public static void onPause(Context context) {
		log("pause " + context.getClass().getSimpleName());
	}

	public static void onEvent(Context context, String eventId, String label, int acc) {
		log("event " + eventId + " " + label + " " + acc);
	}

	private static void log(String msg) {
		if (debugOn) {
			Log.d(TAG, msg);
		}
	}
}
