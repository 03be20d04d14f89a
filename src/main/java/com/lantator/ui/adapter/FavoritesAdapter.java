/*
 * Shows a user's favourite tweets with the same rendering as the tweet adapter, but with unread
 * marks switched off. The shorter constructor starts from an empty list.
 */
package com.lantator.ui.adapter;

import android.app.Activity;

import com.lantator.model.twitter.Tweet;

import java.util.ArrayList;
import java.util.List;

public class FavoritesAdapter extends TweetAdapter{

	static final String TAG = "FavoritesAdapter";
	private int page = 1;

	String username;
	
	public FavoritesAdapter(Activity ctx, String username, List<Tweet> tweets, boolean useThemeBackground){
		super(ctx, tweets, useThemeBackground);
		this.username = username;
		setUnreadMarksEnabled(false);
	}
	
	public FavoritesAdapter(Activity ctx, String username, boolean useThemeBackground){
		this(ctx, username, new ArrayList<Tweet>(), useThemeBackground);
	}

}
