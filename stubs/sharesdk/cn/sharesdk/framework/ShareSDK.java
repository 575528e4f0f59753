package cn.sharesdk.framework;

import android.content.Context;

/**
 * Stand-in for ShareSDK (a sharing service, not rebuilt). Sharing goes through Android's own share
 * chooser, so there is nothing to set up.
 */
public class ShareSDK {
	/**
	 * Empty here, unlike ShareSDK, which sets up its platforms.
	 */
	public static void initSDK(Context context) {
	}
}
