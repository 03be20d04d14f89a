/*
 * A TweetAdapter that keeps a search query and turns reply hiding off at construction, so replies
 * are always listed.
 */
package com.galvibex.ui.adapter;

import android.app.Activity;

import com.galvibex.model.twitter.Tweet;

import java.util.List;

public class TweetListAdapter extends TweetAdapter {

	private int viewType = 1;
	String query;

	public TweetListAdapter(Activity activity, String query, List<Tweet> tweets, boolean isGooglePlusStream) {
		super(activity, tweets, isGooglePlusStream);
		this.query = query;
		this.setHideReplies(false);
	}
}
