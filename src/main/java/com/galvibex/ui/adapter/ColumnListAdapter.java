/*
 * TweetAdapter built over a new empty list with the caller's image flag, keeping a column count
 * that starts at 1.
 */
package com.galvibex.ui.adapter;

import android.app.Activity;

import java.util.ArrayList;

public class ColumnListAdapter extends TweetAdapter
{
	int columnCount= 1;

	public ColumnListAdapter(final Activity context, boolean hasImages)
	{
		super(context, new ArrayList<Object>(), hasImages);
	}
}
