/*
 * Menu entry for a user, typed TYPE_USER, that keeps a screen name separate from its title; load()
 * uses the no-argument form and sets both from the stored caption.
 */
package com.lantator.ui.uberbar;

import com.lantator.fragments.base.BaseUberSocialFragment;
import com.lantator.model.twitter.User;

public class UserMenuItem extends FragmentMenuItem {

	private String screename;
	public User user;

	public UserMenuItem() {
		super("no_app_tag_assigned_to_item");
		type = TYPE_USER;
	}
		
	/**
	 * user must be non-null; its profile image url becomes the icon.
	 */
	public UserMenuItem(BaseUberSocialFragment fragment, User user) {
		super(fragment,user.screenName);
		this.user = user;
		this.screename = user.screenName;
		type = TYPE_USER;
		setIconUrl(user.getProfileImageUrl());
	}

	public UserMenuItem(BaseUberSocialFragment userFeedFragment, String screename) {
		super(userFeedFragment,screename);
		this.screename = screename;
		type = TYPE_USER;
	}

	public String getName() {
		return screename;
	}

	public void setName(String name) {
		this.screename = name;
	}
	
	
}
