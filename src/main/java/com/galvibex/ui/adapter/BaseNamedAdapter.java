/*
 * Abstract UserListAdapter that passes its activity and name straight to the parent.
 */
package com.galvibex.ui.adapter;

import android.app.Activity;

public abstract class BaseNamedAdapter extends UserListAdapter
{
	public BaseNamedAdapter(final Activity context, String name)
	{
		super(context, name);

	}
}
