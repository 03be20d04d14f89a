/*
 * Serves the main screen's tabs to a view pager. It builds each fragment on demand through
 * UberFragmentsFactory from a MainPagerItem and the current account. Fragments are matched back to
 * their items by comparing the fragment's unique tag with the bar item's app tag. getItemPosition
 * uses each item's stored position to decide whether a fragment moved, stayed or was removed.
 * changeItems stamps the old indices before it replaces the list.
 */
package com.lantator.fragments.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;

import com.lantator.fragments.base.BaseUberSocialFragment;
import com.lantator.fragments.base.UberFragmentsFactory;
import com.lantator.helper.UCLogger;
import com.lantator.model.twitter.TwitterAccount;
import com.lantator.ui.uberbar.UberBarItem;
import com.viewpagerindicator.TitleProviderWithMark;

import java.util.ArrayList;

public class MainScreenPager extends FragmentPagerAdapter implements TitleProviderWithMark {

    private static final String TAG = "MainScreenPager";
    private Context mContext;
    /**
     * The constructor keeps the caller's list object itself, so addItem and changeItems also
     * change the caller's list.
     */
    private ArrayList<MainPagerItem> mItems;
    private TwitterAccount mAccount;

    public MainScreenPager(FragmentManager fm, Context ctx, ArrayList<MainPagerItem> items) {
        super(fm);
        mContext = ctx;
        mItems = items;
    }

    @Override
    public Fragment getItem(int position) {
        // A new fragment is built on every call, using whatever account is set at that moment; the
        // account is null until setAccount runs.
        return UberFragmentsFactory.createFragment(mItems.get(position).getItem(), mAccount);
    }

    @Override
    public int getCount() {
        // A null list counts as zero tabs.
        return mItems != null ? mItems.size() : 0;
    }

    public void setAccount(TwitterAccount account) {
        mAccount = account;
    }

    @Override
    public String getTitle(int position) {
        // toString drops any styling the title CharSequence carries.
        return mItems.get(position).getmTitle().toString();
    }

    @Override
    public int getUnreadCount(int position) {
        return mItems.get(position).getUnreadCount();
    }

    @Override
    public long getItemId(int position) {
        // FragmentPagerAdapter names its fragments from this id. Keying the id on the bar item
        // rather than on the position lets a tab keep its existing fragment after it moves.
        return mItems.get(position).getItem().getId();
    }

    public void addItem(MainPagerItem newItem) {
        mItems.add(newItem);
        // notifyDataSetChanged makes the pager call getItemPosition for each live fragment.
        notifyDataSetChanged();
    }

    @Override
    public int getItemPosition(Object object) {
        // Objects that are not a BaseUberSocialFragment skip the lookup and fall through to
        // POSITION_UNCHANGED.
        int actualPosition = 0;
        MainPagerItem pagerItem = null;
        if (object instanceof BaseUberSocialFragment) {
            BaseUberSocialFragment fragment = (BaseUberSocialFragment) object;
            String fTag = fragment.getUniqueTag();
            // This is a linear scan, and the first item whose app tag equals the fragment's tag
            // wins.
            for (MainPagerItem barItem : mItems) {
                if (fTag.equals(barItem.getItem().getAppTag())) {
                    pagerItem = barItem;
                    break;
                }
            }
            //Item has moved position
            if(pagerItem != null ){
                actualPosition = mItems.indexOf(pagerItem);
                int oldPosition = pagerItem.getPosition();
                // For example, an item stamped 3 that is now found at index 1 is restamped 1 and
                // reported at 1. The next call sees 1 equal to 1 and returns POSITION_UNCHANGED.
                if(oldPosition != actualPosition){
                    UCLogger.d(TAG, "Position changed from "+oldPosition+" to "+actualPosition);
                    pagerItem.setPosition(actualPosition);
                    return actualPosition;
                }
            } else {
                //Item was removed
                UCLogger.d(TAG, "Item with tag "+fragment.getUniqueTag()+" was removed from adapter");
                return PagerAdapter.POSITION_NONE;
            }

        }
        UCLogger.d(TAG, "Position unchanged");
        return PagerAdapter.POSITION_UNCHANGED;
    }

    /**
     * Unlike addItem and setItems, this does not call notifyDataSetChanged. Incoming items found
     * in the current list (by equals) get their old index as their stored position, and then the
     * list is refilled in place.
     */
    public void changeItems(ArrayList<MainPagerItem> newItems) {
        if (mItems.size() == 0) {
            mItems.addAll(newItems);
        } else {
            for (MainPagerItem item : newItems) {
                int oldIndex = mItems.indexOf(item);
                if (oldIndex != -1) {
                    item.setPosition(oldIndex);
                }
            }
            // Clear old items list
            mItems.clear();
            // Add all items from temp list to old list
            mItems.addAll(newItems);
        }
    }

    public void setItems(ArrayList<MainPagerItem> newItems) {
        // The caller's list object is kept as given rather than copied.
        mItems = newItems;
        notifyDataSetChanged();
    }

    public String getItemTag(int pos) {
        return mItems.get(pos).getItem().getAppTag();
    }

    public int getPositionByTag(String tag) {
        for (int i = 0; i < mItems.size(); i++) {
            if (mItems.get(i).getItem().getAppTag().equals(tag)) {
                return i;
            }
        }
        // Returns -1 when no tab has the tag.
        return -1;
    }

    /**
     * Each count goes to the tab whose app tag is the matching fixed constant. Tabs with none of
     * these tags keep their count, and duplicate tags all receive the same value.
     */
    public void setIndicators(int tweet, int mentions, int directmessages, int innercircle) {
        for (int i = 0; i < mItems.size(); i++) {
            if (mItems.get(i).getItem().getAppTag().equals("TAB_TIMELINE")) {
                mItems.get(i).setUnreadCount(tweet);
            }
            if (mItems.get(i).getItem().getAppTag().equals("TAB_MENTIONS")) {
                mItems.get(i).setUnreadCount(mentions);
            }
            if (mItems.get(i).getItem().getAppTag().equals("TAB_DIRECT_MESSAGES")) {
                mItems.get(i).setUnreadCount(directmessages);
            }
            if (mItems.get(i).getItem().getAppTag().equals("TAB_INNER_CIRCLE")) {
                mItems.get(i).setUnreadCount(innercircle);
            }
        }
    }

    /**
     * Describes one tab: the bar item it shows, its title, its unread count, and mPosition, the
     * index it was last known at. getItemPosition compares mPosition with the tab's current index.
     */
    public static class MainPagerItem {

        private CharSequence mTitle;
        private boolean mCanShowAll;
        private UberBarItem mItem;
        private int mUnreadCount;
        private int mPosition;

        public CharSequence getmTitle() {
            return mTitle;
        }

        public void setTitle(CharSequence title) {
            mTitle = title;
        }

        public boolean isCanShowAll() {
            return mCanShowAll;
        }

        public void setCanShowAll(boolean canShowAll) {
            mCanShowAll = canShowAll;
        }

        public UberBarItem getItem() {
            return mItem;
        }

        public void setItem(UberBarItem item) {
            mItem = item;
        }

        public int getUnreadCount() {
            return mUnreadCount;
        }

        public void setUnreadCount(int unreadCount) {
            mUnreadCount = unreadCount;
        }

        public int getPosition() {
            return mPosition;
        }

        public void setPosition(int position) {
            mPosition = position;
        }
    }

}
