package com.garrotor.advert;

import android.util.Log;

/**
 * The ad code's log, written to android.util.Log.
 */
public class DebugLog {

    private static final String TAG = "advert";

    public static void log(String message) {
        Log.i(TAG, message);
    }

    public static void debug(String message) {
        Log.d(TAG, message);
    }
}
