/*
 * Tweet list adapter that starts with an empty list, with a page counter that begins at 1.
 */
package com.lantator.ui.adapter;

import android.app.Activity;

import java.util.ArrayList;

public class SearchTweetsAdapter extends TweetAdapter {
	protected static final String TAG = "SearchTweetsAdapter";
	int page = 1;

	public SearchTweetsAdapter(Activity ctx, boolean useThemeBackground) {
		super(ctx, new ArrayList(), useThemeBackground);
	}	
	
	public void setSearchText(String searchText) {
	}

}
