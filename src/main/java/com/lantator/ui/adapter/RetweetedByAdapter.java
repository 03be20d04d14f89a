/*
 * User-list adapter on top of FollowersAdapter. Selecting a user opens that profile, and the
 * load-more state is a plain flag.
 */
package com.lantator.ui.adapter;

import android.app.Activity;

import com.lantator.helper.ActivityHelper;

public class RetweetedByAdapter extends FollowersAdapter {	
	protected static final String TAG = "RetweetedByAdapter";

	/**
	 * Starts true; only setCanLoadMore changes it.
	 */
	private boolean canLoadMore = true;

	public RetweetedByAdapter(Activity ctx) {
		// Passes an empty username to FollowersAdapter.
		super(ctx, "");
	}
	
	@Override
	public void onUserSelected(String username) {
		 ActivityHelper.showProfile(ctx, username, -1);
	}
	
	@Override
	public boolean canLoadMore() {
		return canLoadMore;
	}

	@Override
	public void setCanLoadMore(boolean canLoadMore) {
		this.canLoadMore = canLoadMore;
	}

}
