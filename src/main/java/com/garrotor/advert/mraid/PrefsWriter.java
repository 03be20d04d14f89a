/*
 * Stores one boolean under key in the app-private SharedPreferences file called name. apply()
 * commits asynchronously and reports no failure.
 */
package com.garrotor.advert.mraid;

import android.content.Context;

public class PrefsWriter {
    public static void putBoolean(Context context, String name, String key, boolean value) {
        context.getSharedPreferences(name, Context.MODE_PRIVATE).edit().putBoolean(key, value).apply();
    }
}
