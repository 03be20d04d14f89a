// Stand-in for the Flurry analytics SDK (com.flurry.android.FlurryAgent): the members the app
// calls. Nothing is sent anywhere; events are only written to the log.
package com.flurry.android;

import android.content.Context;
import android.location.Criteria;
import android.util.Log;

import java.util.Map;

public final class FlurryAgent {

    private static final String TAG = "FlurryAgent";

    public static void onStartSession(Context context, String apiKey) {
    }

    public static void onEndSession(Context context) {
    }

    public static void onEvent(String eventId) {
        Log.d(TAG, eventId);
    }

    public static void onEvent(String eventId, Map<String, String> parameters) {
        Log.d(TAG, eventId + " " + parameters);
    }

    public static void onPageView() {
    }

    public static void setReportLocation(boolean reportLocation) {
    }

    public static void setLocationCriteria(Criteria criteria) {
    }
}
