/*
 * Supplies the six fixed pages of a user profile to a view pager. It creates each page's fragment
 * for the single User passed to the constructor and gives each page its title. Page order is set
 * by the ITEM_ constants, which both getItem and getTitle switch on. Reordering pages therefore
 * means changing those values together with ITEMS_COUNT.
 */
package com.lantator.fragments.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.lantator.R;
import com.lantator.UberSocialProfile;
import com.lantator.fragments.twitterprofile.AboutFragment;
import com.lantator.fragments.twitterprofile.FavoritesFragment;
import com.lantator.fragments.twitterprofile.FollowersFragment;
import com.lantator.fragments.twitterprofile.FollowingFragment;
import com.lantator.fragments.twitterprofile.RetweetsFragment;
import com.lantator.fragments.twitterprofile.TweetFragment;
import com.lantator.model.twitter.User;
import com.viewpagerindicator.TitleProvider;

public class ProfileFragmentsAdapter extends FragmentPagerAdapter implements TitleProvider {

	// viewpager items
	public static final int ITEMS_COUNT = 6;
	
	/**
	 * The indices run from 0 to 5 with no gaps. getCount reports ITEMS_COUNT, so every index below
	 * it needs a case in getItem.
	 */
	public static final int ITEM_FOLLOWERS = 0;

	public static final int ITEM_ABOUT = 1;

	public static final int ITEM_TWEETS = 2;

	public static final int ITEM_FOLLOWING = 3;

	public static final int ITEM_FAVORITES = 4;

	public static final int ITEM_RETWEETS = 5;
	
	private Context mContext;
	private User mUser;
    private FragmentManager fm;

	public ProfileFragmentsAdapter(FragmentManager fm, User user, Context ctx) {
		super(fm);
        this.fm = fm;
		mUser = user;
		mContext = ctx;
	}

	@Override
	public Fragment getItem(int position) {
        // Each call builds a new fragment for mUser, and indices outside 0 to 5 return null.
        Fragment frg = null;
		switch (position) {
    		case ITEM_TWEETS:
    			frg = TweetFragment.newInstance(mUser);
    			break;
    		case ITEM_ABOUT:
    			frg = AboutFragment.newInstance(mUser);
    			break;
    		case ITEM_FOLLOWERS:
    			frg = FollowersFragment.newInstance(mUser);
    			break;
    		case ITEM_FOLLOWING:
    			frg = FollowingFragment.newInstance(mUser);
    			break;
    		case ITEM_FAVORITES:
    			frg = FavoritesFragment.newInstance(mUser);
    			break;
    		case ITEM_RETWEETS:
    			frg = RetweetsFragment.newInstance(mUser);
    			break;
			default:
                return null;
		}
        return frg;
	}

	@Override
	public int getCount() {
		return ITEMS_COUNT;
	}

	@Override
	public String getTitle(int position) {
		switch (position) {
			case ITEM_FOLLOWERS:
				return mContext.getText(R.string.menu_followers).toString();
			case ITEM_ABOUT:
				return mContext.getText(R.string.menu_profile).toString();
			case ITEM_TWEETS:
				// This title is a literal rather than a string resource, so it stays the same in
				// every locale.
				return "Tweets";
			case ITEM_FOLLOWING:
				return mContext.getText(R.string.menu_friends).toString();
			case ITEM_FAVORITES:
				return mContext.getText(R.string.menu_favorites).toString();
			case ITEM_RETWEETS:
			    // The retweets_by_you text is used only when the context is an UberSocialProfile
			    // showing its own account; any other context gets menu_retweets.
			    if(mContext instanceof UberSocialProfile){
			        UberSocialProfile profile = (UberSocialProfile) mContext;
			        if(profile.isMyAccount()){
			            return mContext.getText(R.string.retweets_by_you).toString();
			        }
			    }
                return mContext.getText(R.string.menu_retweets).toString();
		}
		// Positions without a case get a null title.
		return null;
	}

}
