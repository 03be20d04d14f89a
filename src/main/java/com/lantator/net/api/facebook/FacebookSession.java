package com.lantator.net.api.facebook;

import android.content.Context;
import android.content.SharedPreferences;

import com.facebook.android.Facebook;

/**
 * The Facebook login (access token, user id and name), kept in shared preferences.
 */
public class FacebookSession {
    private static final String PREFS_NAME = "facebook-session";
    private static final String KEY_APP_ID = "app_id";
    private static final String KEY_TOKEN = "access_token";
    private static final String KEY_EXPIRES = "access_expires";
    private static final String KEY_UID = "uid";
    private static final String KEY_NAME = "name";

    /** The instance whose authorization is running, for the activity's onActivityResult. */
    private static Facebook authWaiting;

    private final Facebook fb;
    private final String uid;
    private final String name;

    public FacebookSession(Facebook fb, String uid, String name) {
        this.fb = fb;
        this.uid = uid;
        this.name = name;
    }

    public Facebook getFb() {
        return fb;
    }

    public String getUid() {
        return uid;
    }

    public String getName() {
        return name;
    }

    public void save(Context context) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString(KEY_APP_ID, fb.getAppId())
                .putString(KEY_TOKEN, fb.getAccessToken())
                .putLong(KEY_EXPIRES, fb.getAccessExpires())
                .putString(KEY_UID, uid)
                .putString(KEY_NAME, name)
                .commit();
    }

    /**
     * Returns the saved login, or null when none is saved or its token has expired.
     */
    public static FacebookSession restore(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String appId = prefs.getString(KEY_APP_ID, null);
        String token = prefs.getString(KEY_TOKEN, null);
        if (appId == null || token == null) {
            return null;
        }
        Facebook fb = new Facebook(appId);
        fb.setAccessToken(token);
        fb.setAccessExpires(prefs.getLong(KEY_EXPIRES, 0));
        if (!fb.isSessionValid()) {
            return null;
        }
        return new FacebookSession(fb, prefs.getString(KEY_UID, null), prefs.getString(KEY_NAME, null));
    }

    public static void clearSavedSession(Context context) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().clear().commit();
    }

    public static synchronized void waitForAuthCallback(Facebook fb) {
        authWaiting = fb;
    }

    /**
     * Returns the instance waiting for its authorization result, once; null when none is waiting.
     */
    public static synchronized Facebook wakeupForAuthCallback() {
        Facebook fb = authWaiting;
        authWaiting = null;
        return fb;
    }
}
