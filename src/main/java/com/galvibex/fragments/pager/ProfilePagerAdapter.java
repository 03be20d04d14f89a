/*
 * Builds a profile screen's pager of five fragments for another user, or six for one's own
 * profile, each created from the same User. getItem creates all the fragments together on first
 * use and returns them by position. getCount reports how many pages exist, and a supplies each
 * page's title, mostly from string resources.
 */
package com.galvibex.fragments.pager;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.galvibex.UberSocialProfile;
import com.galvibex.fragments.profile.FavoritesFragment;
import com.galvibex.fragments.profile.FavoritesFragment2;
import com.galvibex.fragments.profile.FollowersFragment;
import com.galvibex.fragments.profile.ProfileAboutFragment;
import com.galvibex.fragments.profile.UserListFragment;
import com.galvibex.fragments.profile.UserTweetsFragment;
import com.galvibex.model.twitter.User;
import com.lantator.R;
import com.viewpagerindicator.c;

import java.util.ArrayList;
import java.util.List;

public class ProfilePagerAdapter extends FragmentPagerAdapter implements c
{
  private FragmentManager fragmentManager;
  protected int count = 5;
  private User user;
  private Context context;
  private boolean isOwnProfile;

  private List<Fragment> fragments;

  public ProfilePagerAdapter(FragmentManager fm, User user, Context context, boolean isOwnProfile)
  {
    super(fm);
    fragmentManager = fm;
    this.user = user;
    this.context = context;
    this.isOwnProfile = isOwnProfile;

    if(this.isOwnProfile)
      count = 6;
  }


  private void populateFragments()
  {
    // Reusing and clearing the list means a rebuild replaces every fragment at once, not only a
    // missing one.
    if(fragments == null)
      fragments = new ArrayList<Fragment>();
    else
      fragments.clear();

    fragments.add(0, ProfileAboutFragment.newInstance(user));
    fragments.add(1, UserTweetsFragment.newInstance(user));
    fragments.add(2, FollowersFragment.newInstance(user));
    fragments.add(3, UserListFragment.newInstance(user));
    fragments.add(4, FavoritesFragment.newInstance(user));

    if(isOwnProfile)
      fragments.add(5, FavoritesFragment2.newInstance(user));

  }

  @Override
  public Fragment getItem(int position)
  {
    Fragment f = null;
    // The list is rebuilt when it is absent or shorter than the expected count, which is 6 for
    // one's own profile and 5 otherwise.
    if(fragments == null || fragments.size() < (isOwnProfile ? 6 : 5))
      populateFragments();

    switch(position)
    {
      case 0:
      {
        f = fragments.get(0);
        break;
      }
      case 1:
      {
        f = fragments.get(1);
        break;
      }
      case 2:
      {
        f = fragments.get(2);
        break;
      }

      case 3:
      {
        f =  fragments.get(3);
        break;
      }
      case 4:
      {
        f =  fragments.get(4);
        break;
      }
      case 5:
      {
        f =  fragments.get(5);
        break;
      }
       // Positions beyond the last case return null. Position 5 is only valid on one's own
       // profile, since only then does the list hold six entries.
       default:
         break;
    }

    return f;
  }

  @Override
  public int getCount()
  {
    // With no user the pager reports no pages, so getItem is not asked for fragments built from a
    // null user.
    return user == null ? 0 : isOwnProfile ? 6 : 5;
  }

  @Override
  public String a(int position)
  {
    switch(position)
    {
      case 0:
      {
        return context.getText(R.string.menu_profile_about).toString();
      }
      case 1:
      {
        return "Tweets";
      }
      case 2:
      {
        return context.getText(R.string.menu_followers).toString();
      }

      case 3:
      {
        return context.getText(R.string.menu_friends).toString();
      }
      case 4:
      {
          return context.getText(R.string.menu_likes).toString();
      }
      case 5:
      {
        // The sixth title depends on the hosting context: an UberSocialProfile whose
        // isRetweetsOfMe is true gets the retweets_yours_retweeted string, and any other context
        // gets the menu_retweets string.
        return context instanceof UberSocialProfile && ((UberSocialProfile)context).isRetweetsOfMe() ? context.getText(R.string.retweets_yours_retweeted).toString() : context.getText(R.string.menu_retweets).toString();
      }

    }
    return null;
  }

  @Override
  public int b(int index)
  {
    // Every index gives 0.
    return 0;
  }
}
