/*
 * Tweet list adapter that starts with an empty list; only useThemeBackground is passed on to
 * TweetAdapter.
 */
package com.lantator.ui.adapter;

import android.app.Activity;

import java.util.ArrayList;

public class SearchNearbyAdapter extends TweetAdapter {
	
	public SearchNearbyAdapter(Activity ctx, String geolookup, double latitude, double longitude, int radius, boolean useThemeBackground) {
		super(ctx, new ArrayList(), useThemeBackground);
	}
}
