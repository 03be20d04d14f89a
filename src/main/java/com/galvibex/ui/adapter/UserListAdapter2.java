/*
 * Plain list adapter over a list of users given by the caller, showing @screen name, real name and
 * avatar per row. The list is held by reference: addUser and removeUser change it and notify, and
 * containsUser scans it by id. getView looks up its views on every bind. It loads the avatar
 * through the ImageLoader set with setImageFetcher, or through AvatarLoader when none is set, and
 * falls back to the default profile image.
 */
package com.galvibex.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galvibex.UberSocialApplication;
import com.galvibex.helper.AppPreferences;
import com.galvibex.model.twitter.User;
import com.galvibex.ui.AvatarLoader;
import com.galvibex.ui.accounts.ThemeStyle;
import com.solronex.ui.widgets.ThumbView;
import com.lantator.R;

import java.util.List;

public class UserListAdapter2 extends BaseAdapter
{
	private List<User> users;
	protected com.galvibex.net.image.ImageLoader imageFetcher;
	/**
	 * Set from a dimension resource in the constructor; getView's AvatarLoader call passes its own
	 * local 48 dip size instead.
	 */
	protected int avatarSize = 10;

	private Context context;
	private ThemeStyle settings;

	public UserListAdapter2(Context context, List<User> users)
	{
		this.context = context;
		this.users = users;

		this.settings = UberSocialApplication.getInstance().getThemeStyle();
		avatarSize = context.getResources().getDimensionPixelSize(R.dimen.innercircle_manage_avatar_size);
	}

	@Override
	public View getView(int i, View contentView, ViewGroup parent)
	{
		// There is no view holder, so the three views are looked up again on every call.
		if (contentView == null)
		{
			LayoutInflater inflater = LayoutInflater.from(context);
			contentView = inflater.inflate(R.layout.list_item_simple_user_view, parent, false);
		}
		User user = users.get(i);
		ThumbView avatarView = (ThumbView)contentView.findViewById(com.elnotec.R.id.icon);
		TextView nameText1 = (TextView)contentView.findViewById(R.id.text_name1);
		TextView nameText2 = (TextView)contentView.findViewById(R.id.text_name2);

		nameText1.setText("@" + user.screenName);
		nameText2.setText(user.name);

		try
		{
			String url = user.getProfileImageUrl().toString();
			String key = AppPreferences.getExternalDataDir() + user.getAvatarHash();
			// 48 dip to pixels rounded to nearest: density 2.0 gives 96.5, cut to 96.
			int avatarSize = (int)(48 * context.getResources().getDisplayMetrics().density + 0.5f);

			boolean roundedAvatars = UberSocialApplication.getInstance().getAppSettings().isRoundAvatars();
			// With a fetcher set, the cache key, size and rounding setting are not passed on.
			if (imageFetcher != null)
			{
				imageFetcher.displayImage(url, avatarView);
			}
			else
			{
				if (!AvatarLoader.loadAvatar(this, avatarView, key, url, avatarSize, roundedAvatars, true, true))
				{
					avatarView.setImageResource(R.drawable.default_profile_normal);
				}
			}
		}
		catch (Exception e)
		{
			// Any exception while loading leaves the row with the default profile image.
			e.printStackTrace();
			avatarView.setImageResource(R.drawable.default_profile_normal);
		}

		return contentView;
	}

	/**
	 * Matches by id, not by identity; a null user gives false.
	 */
	public boolean containsUser(User user)
	{
		if (user != null)
		{
			for (User u : users)
			{
				if (u.getId() == user.getId())
					return true;
			}
		}

		return false;
	}

	@Override
	public int getCount()
	{
		return users.size();
	}

	@Override
	public Object getItem(int position)
	{
		return users.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		// Item ids are user ids.
		return users.get(position).getId();
	}

	public void addUser(User u)
	{
		users.add(u);
		notifyDataSetChanged();
	}

	public void removeUser(Object o)
	{
		// Removal uses the list's own equality check, and the view is notified whether or not
		// anything was removed.
		users.remove(o);
		notifyDataSetChanged();
	}

	public void setImageFetcher(com.galvibex.net.image.ImageLoader imageFetcher)
	{
		this.imageFetcher = imageFetcher;
	}


}
