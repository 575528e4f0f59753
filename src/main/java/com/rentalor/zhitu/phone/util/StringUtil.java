package com.rentalor.zhitu.phone.util;

public class StringUtil {

	public static boolean isEmpty(String str) {
		// A string of spaces is not empty.
		return str == null || str.length() == 0;
	}

	/** A duration in seconds as "mm:ss", or "h:mm:ss" from an hour on. */
	public static String Duration(int seconds) {
		// 59 gives "00:59"; 3725 gives "1:02:05", with the hours unpadded.
		int hours = seconds / 3600;
		int minutes = seconds % 3600 / 60;
		int secs = seconds % 60;
		if (hours > 0) {
			return String.format("%d:%02d:%02d", hours, minutes, secs);
		}
		return String.format("%02d:%02d", minutes, secs);
	}
}
