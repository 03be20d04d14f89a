/*
 * UserListAdapter with an empty name whose checked state is a local visible flag, starting true.
 */
package com.galvibex.ui.adapter;

import android.app.Activity;

public class VisibleAdapter extends UserListAdapter
{
	private boolean visible = true;

	public VisibleAdapter(final Activity context)
	{
    super(context, "");
	}

	@Override
	public boolean isChecked()
	{
		return visible;
	}

	@Override
	public void setChecked(boolean checked)
	{
		visible = checked;
	}
}
