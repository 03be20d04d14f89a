/*
 * Holds an ordered, replaceable list of fragments that already exist and serves them to a view
 * pager. Titles, unread counts and fragment-manager names all come from the fragments themselves.
 * When changeFragments swaps the list, each fragment that survives is stamped with its former
 * index. getItemPosition later compares that stamp with the fragment's new index. It returns the
 * new index when the fragment moved, POSITION_UNCHANGED when it stayed, and POSITION_NONE when the
 * fragment is gone.
 */
package com.lantator.fragments.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.PagerAdapter;

import com.lantator.fragments.base.BaseTimelineFragment;
import com.lantator.fragments.base.BaseUberSocialFragment;
import com.lantator.helper.UCLogger;
import com.viewpagerindicator.TitleProviderWithMark;

import java.util.ArrayList;

public class EditableFragmentPager extends USPagerAdapter implements TitleProviderWithMark {

    private static final String TAG = "EditableFragmentPager";
    /**
     * The capacity of 40 only presizes the backing array; the list still grows past it.
     */
    private ArrayList<BaseUberSocialFragment> items = new ArrayList<BaseUberSocialFragment>(40);

    public EditableFragmentPager(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        // Positions at or past the end of the list return null instead of throwing.
        if(position >= items.size()){
            UCLogger.d(TAG, "Invalid index supplied; Returning null");
            return null;
        }
        return items.get(position);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    /**
     * Refills the same list object and does not notify the pager itself. First, each incoming
     * fragment found in the current list (by equals) is stamped with its old index. For example, a
     * fragment at index 2 that moves to 0 is stamped 2, so getItemPosition later sees that 2
     * differs from 0 and reports the move.
     */
    public void changeFragments(ArrayList<BaseUberSocialFragment> newItems) {
        // An empty list has no old order to record, so the new items are simply appended.
        if (items.size() == 0) {
            items.addAll(newItems);
        } else {
            for (BaseUberSocialFragment fragment : newItems) {
                int oldIndex = items.indexOf(fragment);
                if (oldIndex != -1) {
                    fragment.setPosition(oldIndex);
                }
            }
            // Clear old items list
            items.clear();
            // Add all items from temp list to old list
            items.addAll(newItems);
        }
    }

    public void addFragment(BaseUberSocialFragment listTab) {
        items.add(listTab);
    }

    @Override
    public int getItemPosition(Object object) {
        // indexOf uses equals, so the fragment is found only if it is still in the current list.
        int actualPosition = items.indexOf(object);
        if(actualPosition == -1){
            // item is no longer in the list, mark it to be removed from pager
            actualPosition = PagerAdapter.POSITION_NONE;
            UCLogger.d(TAG, "Position invalid, needs to be removed!");
        } else {
            BaseUberSocialFragment frg = items.get(actualPosition);
            // Get fragment position
            int oldPosition = frg.getPosition();
            // Restamping the fragment makes the next call for it report POSITION_UNCHANGED.
            if(oldPosition != actualPosition){
                frg.setPosition(actualPosition);
            } else {
                actualPosition = PagerAdapter.POSITION_UNCHANGED;
                UCLogger.d(TAG, "Position unchanged");
            }
        }
        return actualPosition;
    }

    public int getPositionByType(String type) {
        for (int i = 0; i < items.size(); i++) {
            // Class.toString() yields "class " followed by the fully qualified name, so type must
            // be given in that same form.
            if (items.get(i).getClass().toString().equals(type)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public String getTitle(int position) {
        return items.get(position).getCaption();
    }

    @Override
    public int getUnreadCount(int position) {
        Fragment fragment = items.get(position);
        // Only timeline fragments carry an unread count; every other fragment reports 0.
        if (fragment instanceof BaseTimelineFragment) {
            return ((BaseTimelineFragment) fragment).getUnreadItemsCount();
        } else {
            return 0;
        }
    }

    @Override
    public String makeFragmentName(int viewId, int index) {
        // The fragment's own unique tag is used as its name, so the name does not depend on the
        // index.
        return items.get(index).getUniqueTag();
    }
}
