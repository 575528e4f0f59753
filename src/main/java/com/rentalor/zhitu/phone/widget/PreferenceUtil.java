/*
 * Reads and writes single string values in a private SharedPreferences file named per call; saving
 * uses commit, so the write ends before saveValue returns.
 */
package com.rentalor.zhitu.phone.widget;

import android.content.Context;

/** Settings kept as strings in a named SharedPreferences file. */
public class PreferenceUtil {

	public static String getValue(Context context, String file, String key, String defValue) {
		return context.getSharedPreferences(file, Context.MODE_PRIVATE).getString(key, defValue);
	}

	public static void saveValue(Context context, String file, String key, String value) {
		context.getSharedPreferences(file, Context.MODE_PRIVATE).edit().putString(key, value).commit();
	}
}
