/*
 * Forwards debug, info and error messages to android.util.Log under one shared tag, so logcat can
 * filter all of them together.
 */
package com.brividex.mechikaboola.app;

import android.util.Log;

/**
 * Log output under the app's tag.
 */
public class Loga {
    private static final String TAG = "MB";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void i(String msg) {
        Log.i(TAG, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }
}
