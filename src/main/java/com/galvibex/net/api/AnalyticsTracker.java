/*
 * Sends analytics events to Flurry. Every logging method first calls updateUserId, which tags
 * events with an MD5 hash of the current Twitter account's numeric user id, or clears the id when
 * there is no current account, and then forwards the event. Category variants name the event
 * "category/event". startSession turns off location reporting and sets coarse, low-power location
 * criteria before opening the session, and endSession closes it.
 */
package com.galvibex.net.api;

import android.app.Activity;
import android.content.Context;
import android.location.Criteria;

import com.flurry.android.FlurryAgent;
import com.galvibex.UberSocialApplication;
import com.galvibex.model.twitter.TwitterAccount;
import com.solronex.helper.util.Md5Hash;
import com.solronex.net.HttpTransport;

import java.util.HashMap;
import java.util.Map;

public class AnalyticsTracker {


    public static void init(Context c, String key) {
        FlurryAgent.init(c, key);

    }

    public static void logEvent(String event) {
        updateUserId();
        FlurryAgent.onEvent(event);
    }

    public static void logCategoryEvent(String category, String event) {
        updateUserId();
        FlurryAgent.onEvent(category + "/" + event);
    }

    /**
     * Turns alternating name and value arguments into a map by calling toString on each. A pair
     * with a null name or a null value is dropped, and a repeated name keeps its last value, so
     * ("a", 1, "b", null) gives {a=1}. With an odd count and assertions off, the final name makes
     * the loop read one past the end and throw ArrayIndexOutOfBoundsException.
     */
    public static Map<String, String> buildParams(Object... nameValuePairs) {
        assert(nameValuePairs.length % 2 == 0);
        Map<String, String> params = new HashMap<String, String>(nameValuePairs.length / 2);
        int i = 0;
        while(i < nameValuePairs.length) {
            if (nameValuePairs[i + 1] != null && nameValuePairs[i] != null)
                params.put(nameValuePairs[i].toString(), nameValuePairs[i + 1].toString());
            i += 2;
        }
        return params;
    }

    public static void logEventWithParams(String event, Map<String, String> params) {
        updateUserId();
        FlurryAgent.onEvent(event, params);
    }

    public static void logValueEvent(String category, String event, String value) {
        updateUserId();
        FlurryAgent.onEvent(category + "/" +event, HttpTransport.toMap("value", value));
    }

    public static void logTwoValueEvent(String category, String event, String value1, String value2) {
        updateUserId();
        FlurryAgent.onEvent(category + "/" +event, HttpTransport.toMap("value1", value1, "value2", value2));
    }


    public static void startSession(Activity a, String fullVersionKey) {
        FlurryAgent.setReportLocation(false);
        Criteria criteria = new Criteria();
        criteria.setPowerRequirement(Criteria.POWER_LOW);
        criteria.setAccuracy(Criteria.ACCURACY_COARSE);
        FlurryAgent.setLocationCriteria(criteria);
        FlurryAgent.onStartSession(a, fullVersionKey);
    }

    public static void endSession(Context c) {
        FlurryAgent.onEndSession(c);
    }

    /**
     * Only an MD5 hash of the user id is passed to Flurry, never the raw id. Because the id is
     * refreshed before each event, an account switch applies from the next logged event.
     */
    protected static void updateUserId() {
        TwitterAccount account = UberSocialApplication.getInstance().getTwitterApi().getCurrentAccount();
        if (account != null) {
            FlurryAgent.setUserId(Md5Hash.md5(String.valueOf(account.getUser_id())));
        } else {
            FlurryAgent.setUserId(null);
        }
    }
}
