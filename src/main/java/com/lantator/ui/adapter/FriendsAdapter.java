/*
 * Follower-list adapter reused unchanged for friends lists; only its log tag differs.
 */
package com.lantator.ui.adapter;

import android.app.Activity;

public abstract class FriendsAdapter extends FollowersAdapter{

	protected static final String TAG = "FriendsAdapter";

	public FriendsAdapter(Activity ctx, String username){
		super(ctx, username);
	}
	
}
