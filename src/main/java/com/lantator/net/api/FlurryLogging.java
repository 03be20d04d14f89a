/*
 * Wraps FlurryAgent analytics calls in static helpers, and adds small builders that turn
 * alternating key/value arguments or a Map into a String map or a JSONObject. Callers open a
 * session with startSession, send events through trackPageView and the trackEvent overloads, and
 * close it with endSession. Events are named by the page, or by joining category and action with a
 * slash. The builders share no state with the tracking methods.
 */
package com.lantator.net.api;

import android.app.Activity;
import android.content.Context;
import android.location.Criteria;

import com.flurry.android.FlurryAgent;
import com.lantator.net.HttpTransport;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FlurryLogging {

	/**
	 * Tracking a page view
	 * 
	 * @param page
	 */
	public static void trackPageView(String page) {
		FlurryAgent.onEvent(page);
	}

	/**
	 * Tracking an event
	 * 
	 * @param category
	 * @param action
	 */
	public static void trackEvent(String category, String action) {

		// The event name joins category and action with a slash, so ("menu", "refresh") is logged
		// as "menu/refresh".
		FlurryAgent.onEvent(category + "/" + action);

	}

	 /**
	  * Reads the arguments as key, value, key, value and stores both sides through toString. The
	  * assert only fires when assertions are enabled, and an odd count makes the read at i+1 throw
	  * ArrayIndexOutOfBoundsException. A pair with a null key or value is dropped, and a repeated
	  * key keeps its last value: ("a", 1, "b", null, "a", 2) gives {a=2}.
	  */
	 public static Map<String, String> asMap(Object... keyValuePairs) {
	        assert keyValuePairs.length % 2 == 0;
	        Map<String, String> map = new HashMap<String, String>(
	        		keyValuePairs.length / 2);
	        for (int i = 0; i < keyValuePairs.length; i += 2) {
	            if (keyValuePairs[i+1] != null && keyValuePairs[i] != null) {
	                map.put(
	                        keyValuePairs[i].toString(),
	                        keyValuePairs[i+1].toString());
	            }
	        }
	        return map;
	    }
	  public static void trackEvent(String action, Map<String, String> parameters) {
		
		  FlurryAgent.onEvent(action, parameters);
		
		
		}

	/**
	 * Tracking an event
	 * 
	 * @param category
	 * @param action
	 * @param opt_value
	 */
	public static void trackEvent(String category, String action,
			String opt_value) {
		

		// The parameters come from HttpTransport.asMap, not from this class's asMap.
		FlurryAgent.onEvent(category + "/" + action, HttpTransport.asMap("value",opt_value));

	}

	/**
	 * Tracking an event
	 * 
	 * @param category
	 * @param action
	 * @param opt_value1
	 * @param opt_value2
	 */
	public static void trackEvent(String category, String action,
			String opt_value1, String opt_value2) {
		
		FlurryAgent.onEvent(category + "/" + action, HttpTransport.asMap("value1",opt_value1,"value2",opt_value2));

	
	}

	/**
	 * Starting a session for statistic tracking
	 * 
	 * @param ctx
	 */
	public static void startSession(Activity ctx, String key) {
		
		// Location reporting is turned off, yet coarse, low-power criteria are still registered
		// before the session opens with the given key.
		FlurryAgent.setReportLocation(false);
		
		Criteria criteria = new Criteria();
		criteria.setPowerRequirement(Criteria.POWER_LOW);
		criteria.setAccuracy(Criteria.ACCURACY_COARSE);
		FlurryAgent.setLocationCriteria(criteria);

		FlurryAgent.onStartSession(ctx, key);
	

	}

	/**
	 * Ending a session for statistic tracking
	 * 
	 * @param ctx
	 */
	public static void endSession(Context ctx) {
		
		FlurryAgent.onEndSession( ctx );
	

	}
	
	  /**
	   * Uses the same pairing and null-skipping rules as asMap. A pair whose put throws
	   * JSONException is printed and left out.
	   */
	  public static JSONObject asJSON(Object... keyValuePairs) {
	        JSONObject obj = new JSONObject();
	        assert keyValuePairs.length % 2 == 0;
	        for (int i = 0; i < keyValuePairs.length; i += 2) {
	            if (keyValuePairs[i+1] != null && keyValuePairs[i] != null) {
	                try {
	                    obj.put(keyValuePairs[i].toString(), keyValuePairs[i+1].toString());
	                } catch (JSONException e) {
	                    e.printStackTrace();
	                }
	            }
	        }
	        return obj;
	    }

	    @SuppressWarnings("unchecked")
	    public static JSONObject hashAsJSON(Map map) {
	        JSONObject object = new JSONObject();
	        String key;
	        Iterator<String> i = map.keySet().iterator();
	        while (i.hasNext()) {
	            key = i.next();
	            try {
	                object.put(key, map.get(key));
	            } catch (JSONException e) {
	                e.printStackTrace();
	            }
	        }
	        return object;
	    }
}
