/*
 * Abstract FollowersAdapter subclass that passes its username argument straight to the superclass
 * constructor.
 */
package com.lantator.ui.adapter;

import android.app.Activity;

public abstract class SearchUsersAdapter extends FollowersAdapter {
	protected static final String TAG = "SearchUsersAdapter";

	public SearchUsersAdapter(Activity ctx, String username) {
		super(ctx, username);
	}
}
