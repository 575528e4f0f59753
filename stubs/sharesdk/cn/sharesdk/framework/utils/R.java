package cn.sharesdk.framework.utils;

import android.content.Context;

import java.io.File;

/** Stand-in for ShareSDK's resource helper: the folder where images to share are kept. */
public class R {
	/** The app's cache folder for sharing (or a folder below it), created when missing; ends in "/". */
	public static String getCachePath(Context context, String category) {
		File dir = new File(context.getCacheDir(), category == null ? "share" : "share/" + category);
		dir.mkdirs();
		return dir.getPath() + "/";
	}
}
