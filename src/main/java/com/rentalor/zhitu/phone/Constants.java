package com.rentalor.zhitu.phone;

import android.os.Environment;

/**
 * Server addresses and storage folders.
 */
public class Constants {

	/**
	 * The course server, "http://host:port/": every cmd call posts here, and "pad.*.do" calls and
	 * image paths are appended to it. The system property zhitu.server sets it.
	 */
	public static final String Http_ZhiTu_Prefix = System.getProperty("zhitu.server", "http://localhost:8080/");

	/** Relative image paths are appended to this: the same server. */
	public static final String Http_RentaLor = Http_ZhiTu_Prefix;

	/** The app's folder on external storage: images, downloaded lectures. */
	public static final String ZhiTu_Folder_Name = Environment.getExternalStorageDirectory().getPath() + "/zhitu/";

	/** Cached files: subtitles, the update apk. */
	public static final String sdCachePath = ZhiTu_Folder_Name + "cache/";
}
