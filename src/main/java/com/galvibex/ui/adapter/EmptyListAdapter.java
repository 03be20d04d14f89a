package com.galvibex.ui.adapter;

import android.app.Activity;

import java.util.ArrayList;

/**
 * Adapter that starts with an empty list.
 */
public class EmptyListAdapter extends TweetAdapter
{
  public EmptyListAdapter(final Activity context)
	{
		// The backing list starts empty, and images are always enabled here.
		super(context, new ArrayList<Object>(), true);
	}
}
