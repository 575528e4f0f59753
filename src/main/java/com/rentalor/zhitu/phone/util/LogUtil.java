/*
 * Wraps android.util.Log and replaces a null message with "msg is null". The one-argument forms
 * log under the tag "zhitu".
 */
package com.rentalor.zhitu.phone.util;

import android.util.Log;

public class LogUtil {
    private static final String DEFAULT_LOG_TAG = "zhitu";
    private static final String NULL_EMSG = "msg is null";
    /**
     * While this constant is true, every wrapper logs; set to false, it silences them all.
     */
    private static final boolean IS_DEBUG = true;

    public static void d(String tag, String msg) {
        if (IS_DEBUG)
            Log.d(tag, (msg == null) ? NULL_EMSG : msg);
    }

    public static void d(String msg) {
        if (IS_DEBUG)
            Log.d(DEFAULT_LOG_TAG, (msg == null) ? NULL_EMSG : msg);
    }

    public static void i(String tag, String msg) {
        if (IS_DEBUG)
            Log.i(tag, (msg == null) ? NULL_EMSG : msg);
    }

    public static void w(String tag, String msg) {
        if (IS_DEBUG)
            Log.w(tag, (msg == null) ? NULL_EMSG : msg);
    }

    public static void e(String tag, String msg) {
        if (IS_DEBUG)
            Log.e(tag, (msg == null) ? NULL_EMSG : msg);
    }

    public static void e(String msg) {
        if (IS_DEBUG)
            Log.e(DEFAULT_LOG_TAG, (msg == null) ? NULL_EMSG : msg);
    }
}
