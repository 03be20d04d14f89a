/*
 * Supplies the main screen's pages to a ViewPager from a list of TabInfo entries. Each page's
 * fragment is created through FragmentFactory with the account that was current when the adapter
 * was built. Callers change the list with addTab or setTabs. setTabs records each surviving tab's
 * old index, so that getItemPosition, run when the pager refreshes, can compare the old and new
 * indexes and report where an existing fragment moved or that it was dropped. Tabs are matched to
 * fragments by the page's default name.
 */
package com.galvibex.fragments.pager;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.galvibex.UberSocialApplication;
import com.galvibex.fragments.base.BaseUberSocialFragment;
import com.galvibex.fragments.base.FragmentFactory;
import com.galvibex.model.twitter.TwitterAccount;
import com.galvibex.ui.screens.Tab;
import com.solronex.helper.LogHelper;
import com.viewpagerindicator.c;

import java.util.ArrayList;

public class MainScreenPagerAdapter extends FragmentPagerAdapter implements c
{

  private ArrayList<TabInfo> tabs;
  private TwitterAccount account;
  private Context context;

  public MainScreenPagerAdapter(FragmentManager fm, Context context, ArrayList<TabInfo> tabs)
  {
    super(fm);
    this.context = context;
    this.tabs = tabs;
    // The account is read only once, here, so every fragment this adapter creates gets this same
    // account.
    this.account = UberSocialApplication.getInstance().getTwitterApi().getCurrentAccount();
  }

  @Override
  public Fragment getItem(int position)
  {
    return FragmentFactory.create(tabs.get(position).getPage(), account, context);
  }

  @Override
  public int getCount()
  {
    return tabs != null ? tabs.size() : 0;
  }

  @Override
  public String a(int position)
  {
    return tabs.get(position).getTitle().toString();
  }

  @Override
  public int b(int index)
  {
    return tabs.get(index).getId();
  }

  @Override
  public long getItemId(int position)
  {
    // FragmentPagerAdapter builds a fragment's tag from this id, so using the page's id instead of
    // the position lets an existing fragment be found again after its tab moves.
    return tabs.get(position).getPage().getId();
  }

  public void addTab(TabInfo newTab)
  {
    tabs.add(newTab);
    notifyDataSetChanged();
  }

  @Override
  public int getItemPosition(Object object)
  {
    if(object instanceof BaseUberSocialFragment)
    {
      BaseUberSocialFragment fragment = (BaseUberSocialFragment) object;
      TabInfo tab = null;
      final String tag = fragment.getFragmentTag();
      for(TabInfo t:tabs)
      {
        if(tag.equals(t.getPage().getDefaultName()))
        {
          tab = t;
          break;
        }
      }

      if(tab == null)
      {
        LogHelper.logDebug("MainScreenPager", "Item with tag " + fragment.getFragmentTag() + " was removed from adapter");
        return POSITION_NONE;
      }

      // Example: old list [A, B], and setTabs with [B, A] leaves B.position at 1. B's index is now
      // 0, so B is updated to 0 and 0 is returned; a later call finds the two equal.
      final int newPosition = tabs.indexOf(tab);
      final int oldPosition = tab.getPosition();
      if(oldPosition != newPosition)
      {
        LogHelper.logDebug("MainScreenPager", "Position changed from " + oldPosition + " to " + newPosition);
        tab.setPosition(newPosition);
        return newPosition;
      }
    }

    LogHelper.logDebug("MainScreenPager", "Position unchanged");
    return POSITION_UNCHANGED;
  }

  public void setTabs(ArrayList<TabInfo> updatedTabsList)
  {
    if(tabs.size() == 0)
      tabs.addAll(updatedTabsList);
    else
    {
      for(TabInfo tab:updatedTabsList)
      {
        // indexOf uses equals, which TabInfo does not override, so only the same TabInfo instance
        // counts as surviving; new instances keep whatever position they already had.
        final int i = tabs.indexOf(tab);
        if(i != -1)
        {
          tab.setPosition(i);
        }
      }

      // The same list object is refilled rather than replaced, so a caller holding the list passed
      // to the constructor sees the change. Unlike addTab, this method sends no
      // notifyDataSetChanged.
      tabs.clear();
      tabs.addAll(updatedTabsList);
    }
  }

  public String getTabTag(int position)
  {
    return tabs.get(position).getPage().getDefaultName();
  }


  public int indexOfTag(String tag)
  {
    for(int i = 0; i < tabs.size(); i++)
    {
      if(tabs.get(i).getPage().getDefaultName().equals(tag))
        return i;
    }
    return -1;
  }

  /**
   * Despite the name, this sets the id of each of the four named tabs, and those ids are what b
   * returns. A tab whose default name matches none of the four keeps its id.
   */
  public void setTabPositions(int timelineIndex, int mentionsIndex, int messagesIndex,int friendsIndex)
  {
    for (int i=0;i<tabs.size();i++)
    {
      if(tabs.get(i).getPage().getDefaultName().equals("TAB_TIMELINE"))
      {
        tabs.get(i).setId(timelineIndex);
      }
      if(tabs.get(i).getPage().getDefaultName().equals("TAB_MENTIONS"))
      {
        tabs.get(i).setId(mentionsIndex);
      }
      if(tabs.get(i).getPage().getDefaultName().equals("TAB_DIRECT_MESSAGES"))
      {
        tabs.get(i).setId(messagesIndex);
      }
      if(tabs.get(i).getPage().getDefaultName().equals("TAB_INNER_CIRCLE"))
      {
        tabs.get(i).setId(friendsIndex);
      }
    }
  }

  public static class TabInfo
  {
    private int id;
    private CharSequence title;
    private Tab page;
    private int position;

    public CharSequence getTitle()
    {
      return title;
    }

    public void setTitle(CharSequence title)
    {
      this.title = title;
    }

    public Tab getPage()
    {
      return page;
    }

    public void setPage(Tab page)
    {
      this.page = page;
    }

    public int getId()
    {
      return id;
    }

    public void setId(int id)
    {
      this.id = id;
    }

    public int getPosition()
    {
      return position;
    }

    public void setPosition(int position)
    {
      this.position = position;
    }
  }

}
