/*
 * Profile fragment holding a User passed to its constructor. showContent and updateContent do
 * nothing, and getCaption returns fixed text.
 */
package com.lantator.fragments.twitterprofile;

import com.lantator.fragments.base.BaseUberSocialFragment;
import com.lantator.model.twitter.User;

public class ProfileBaseFragment extends BaseUberSocialFragment {
	
	User user;
	
	/**
	 * Leaves user null, so getUser returns null.
	 */
	public ProfileBaseFragment(){}
	
	public ProfileBaseFragment(final User user){
		super();
		this.user = user;
		
	}

	@Override
	protected void showContent() {
		
	}

	@Override
	public void updateContent() {
		
	}
	
	protected User getUser() {
		return this.user;
	}

	@Override
	public String getCaption() {
		return "No caption set";
	}
	
	

}
