/*
 * Forwards to android.util.Log: e logs errors under "SolneVik" unless a tag is given, and d logs
 * debug lines under the given tag.
 */
package com.solnevik.core.utils;

import android.util.Log;

public class LogUtils {
    private static final String TAG = "SolneVik";

    public static void e(String msg) {
        Log.e(TAG, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }
}
