/*
 * Maps an UberBar menu item to the fragment that displays it and records that fragment on the
 * item. User items always get a new UserTimelineFragment, and list items always get a new
 * SingleListFragment. Fragment items keep any fragment they already hold, and a channel item gets
 * a new UberChannelFragment only when it has none. Each result receives a unique tag taken from
 * the item.
 */
package com.lantator.fragments.base;

import com.lantator.fragments.uberbarfragments.SingleListFragment;
import com.lantator.fragments.uberbarfragments.UberChannelFragment;
import com.lantator.fragments.uberbarfragments.UserTimelineFragment;
import com.lantator.helper.UCLogger;
import com.lantator.model.twitter.TwitterAccount;
import com.lantator.ui.uberbar.ChannelMenuItem;
import com.lantator.ui.uberbar.FragmentMenuItem;
import com.lantator.ui.uberbar.ListMenuItem;
import com.lantator.ui.uberbar.UberBarItem;
import com.lantator.ui.uberbar.UserMenuItem;

public class UberFragmentsFactory {
	private static String TAG = "UberFragmentsFactory";

	private UberFragmentsFactory() {
	}

	/**
	 * Type checks run in the order user, list, fragment item; an item matching none of them
	 * returns null.
	 */
	public static BaseUberSocialFragment createFragment(UberBarItem item, TwitterAccount twitterAccount) {

		BaseUberSocialFragment mCurrentFragment = null;
		if (item instanceof UserMenuItem) {
			UserMenuItem userBarItem = (UserMenuItem) item;
			UCLogger.i(TAG, "SCREEN_NAME4: " + (userBarItem != null && userBarItem.getName() != null ? userBarItem.getName() : ""));
			// A new fragment replaces any earlier one each call; the screen name serves as title
			// and unique tag, so broadcasts tagged with it reach this fragment.
			userBarItem.setFragment(new UserTimelineFragment(twitterAccount, userBarItem.getName()));
			userBarItem.setTitle(userBarItem.getName());
			userBarItem.getFragment().setUniqueTag(userBarItem.getName());
			mCurrentFragment = userBarItem.getFragment();
		} else if (item instanceof ListMenuItem) {
			ListMenuItem listItem = (ListMenuItem) item;
			// The list URI is used as constructor argument, title and unique tag.
			listItem.setFragment(new SingleListFragment(null, listItem.getUri()));
			listItem.setTitle(listItem.getUri());
			listItem.getFragment().setUniqueTag(listItem.getUri());
			mCurrentFragment = listItem.getFragment();
		} else if (item instanceof FragmentMenuItem) {
			FragmentMenuItem fragmentBarItem = (FragmentMenuItem) item;
			mCurrentFragment = fragmentBarItem.getFragment();
			// An existing fragment is reused, so a channel keeps its fragment and state across
			// calls.
			if (fragmentBarItem instanceof ChannelMenuItem && mCurrentFragment == null) {
				final ChannelMenuItem cbi = (ChannelMenuItem) fragmentBarItem;
				mCurrentFragment = new UberChannelFragment(twitterAccount, cbi.getId());
				fragmentBarItem.setFragment(mCurrentFragment);
			}
			// Fragment items are tagged with their app tag, whether their fragment was reused or
			// just created.
			mCurrentFragment.setUniqueTag(fragmentBarItem.getAppTag());
		}

		return mCurrentFragment;
	}

}
