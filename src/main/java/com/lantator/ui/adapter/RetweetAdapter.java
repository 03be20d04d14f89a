/*
 * Tweet list adapter that starts with an empty list and has the theme background turned on.
 */
package com.lantator.ui.adapter;

import android.app.Activity;

import java.util.ArrayList;

public class RetweetAdapter extends TweetAdapter {
	private static final String TAG="RetweetAdapter";

	public RetweetAdapter(Activity ctx) {
		super(ctx, new ArrayList(), true);
	}
}
