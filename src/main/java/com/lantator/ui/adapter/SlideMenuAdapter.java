/*
 * Backs a slide-out menu with two row kinds, headers and normal entries, kept in an internal list
 * of menu items. getItemViewType picks the kind from isHeader(), and getViewTypeCount reports two,
 * so the list view recycles each kind's layout separately. getView then fills a normal entry's
 * title, icon and unread badge, or a header's title and optional button. When a fragment menu item
 * is added, its fragment receives the shared UI interaction listener. setIndicators writes badge
 * counts onto items found by app tag, and two lookups return positions by fragment or by tag.
 */
package com.lantator.ui.adapter;

import android.database.DataSetObserver;
import android.graphics.Color;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lantator.R;
import com.lantator.fragments.base.BaseUberSocialFragment;
import com.lantator.net.legacytasks.base.UIInteractionListener;
import com.lantator.ui.themes.UberSocialTheme;
import com.lantator.ui.uberbar.FragmentMenuItem;
import com.lantator.ui.uberbar.HeaderMenuItem;
import com.lantator.ui.uberbar.SimpleMenuItem;
import com.lantator.ui.uberbar.UberBarItem;

import java.util.ArrayList;

public class SlideMenuAdapter extends BaseAdapter {

    /**
     * View type values must stay in [0, getViewTypeCount()), here 0 and 1.
     */
    private static final int ITEM_NORMAL = 0;
    private static final int ITEM_HEADER = 1;
    FragmentManager fm;
    private ArrayList<UberBarItem> items = new ArrayList<UberBarItem>();
    UIInteractionListener uiInteractionListener;
    UberSocialTheme uberSocialTheme;

    public SlideMenuAdapter(UIInteractionListener uiInteractionListener, UberSocialTheme uberSocialTheme) {
        this.uiInteractionListener = uiInteractionListener;
        this.uberSocialTheme = uberSocialTheme;
    }

    @Override
    public long getItemId(int position) {

        // The position is the id, which is why hasStableIds returns false.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int type = getItemViewType(position);
        // Because recycling is done per view type, a non-null convertView already has the layout
        // for this type.
        if(convertView==null){
            switch (type)
            {
                case ITEM_NORMAL:
                    convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_menu_item, parent, false);
                    break;

                case ITEM_HEADER:
                    convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_menu_header, parent, false);
                    break;

            }
        }

        final TextView text= (TextView) convertView.findViewById(R.id.text);
        UberBarItem item = getItem(position);
        text.setText(item.getTitle());
        text.setTextColor(Color.WHITE);
        switch(type)
        {
            case ITEM_NORMAL:
                ImageView icon = (ImageView) convertView.findViewById(R.id.icon);

                icon.setImageDrawable(item.getIcon());
                TextView unreadIndicator=(TextView) convertView.findViewById(R.id.unreadindicator);

                // The badge is shown only for a positive count; zero or negative hides it.
                if(item.badgeCount>0)
                {
                    unreadIndicator.setVisibility(View.VISIBLE);
                    unreadIndicator.setText(String.valueOf(item.badgeCount));
                }else
                    unreadIndicator.setVisibility(View.GONE);
                break;
            case ITEM_HEADER:
                // Precondition: any item whose isHeader() is true must be a HeaderMenuItem, or
                // this cast throws ClassCastException.
                HeaderMenuItem itm = (HeaderMenuItem) item;
                final Button btn = (Button) convertView.findViewById(R.id.button);
                if(itm.hasButton())
                {
                    btn.setVisibility(View.VISIBLE);
                    btn.setOnClickListener(itm.getButtonClickListener());
                    btn.setText(itm.getButtonText());
                }else
                    btn.setVisibility(View.GONE);
                break;
        }
        return convertView;
    }

    @Override
    public int getViewTypeCount() {

        return 2;
    }

    @Override
    public boolean areAllItemsEnabled() {

        return false;
    }

    @Override
    public int getItemViewType(int position) {
        return getItem(position).isHeader() ? ITEM_HEADER : ITEM_NORMAL;
    }

    /**
     * Only fragment menu items are checked, by equals on their fragment; returns -1 when none
     * matches.
     */
    public int getPositionByFragment(BaseUberSocialFragment fragment) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) instanceof FragmentMenuItem) {
                if(((FragmentMenuItem) items.get(i)).getFragment().equals(fragment))
                    return i;
            }
        }
        return -1;
    }

    /**
     * Each tag is scanned on its own, so every item with a matching tag gets the count and items
     * with other tags keep theirs. Each item must return a non-null app tag. Observers are
     * notified once, after all five passes.
     */
    public void setIndicators(int tweet, int mentions, int directmessages, int outbox, int innercircle) {
        for(int i = 0;i<items.size();i++)
            if(items.get(i).getAppTag().equals("TAB_TIMELINE"))
                items.get(i).badgeCount = tweet;
        for(int i = 0;i<items.size();i++)
            if(items.get(i).getAppTag().equals("TAB_MENTIONS"))
                items.get(i).badgeCount = mentions;
        for(int i = 0;i<items.size();i++)
            if(items.get(i).getAppTag().equals("TAB_DIRECT_MESSAGES"))
                items.get(i).badgeCount = directmessages;
        for(int i = 0;i<items.size();i++)
            if(items.get(i).getAppTag().equals("outbox"))
                items.get(i).badgeCount = outbox;
        for(int i = 0;i<items.size();i++)
            if(items.get(i).getAppTag().equals("TAB_INNER_CIRCLE"))
                items.get(i).badgeCount = innercircle;
        notifyDataSetChanged();

    }

    @Override
    public boolean isEmpty() {

        return items==null || items.size()==0;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver dataSetObserver) {

        super.registerDataSetObserver(dataSetObserver);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver dataSetObserver) {
        super.unregisterDataSetObserver(dataSetObserver);
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public UberBarItem getItem(int position) {
        return items.get(position);
    }

    /**
     * Unlike clearAllItems and removeItemByKey, this does not notify observers, so the caller must
     * call notifyDataSetChanged to refresh the menu.
     */
    public void add(UberBarItem listTab) {
        items.add(listTab);
        if (listTab instanceof FragmentMenuItem){
            ((FragmentMenuItem) listTab).getFragment().setUiInteractionListener(this.uiInteractionListener);
        }

    }

    /**
     * The loop breaks right after removing, so the for-each iterator is never advanced after the
     * list changed and no ConcurrentModificationException is thrown. Only the first simple item
     * with the key is removed, and observers are notified even when nothing matched.
     */
    public void removeItemByKey(int key) {
        for (UberBarItem itm : items) {
            if (itm instanceof SimpleMenuItem) {
                if (((SimpleMenuItem) itm).getKey()==key) {
                    items.remove(itm);
                    break;
                }
            }
        }
        notifyDataSetChanged();
    }

    public void add(UberBarItem listTab, int index) {
        // Index 0 and out-of-range indexes append. For example, with three items, index 2 inserts
        // before the third item, index 3 appends, and index 0 or 5 also append. Like the other
        // add, this does not notify observers.
        if (index > 0 && index <= items.size()) {
            items.add(index, listTab);
        } else {
            items.add(listTab);
        }
        if (listTab instanceof FragmentMenuItem) {
            ((FragmentMenuItem) listTab).getFragment().setUiInteractionListener(this.uiInteractionListener);
        }
    }

    public void clearAllItems() {
        this.items.clear();
        notifyDataSetChanged();
    }

    @Override
    public void notifyDataSetChanged() {

        super.notifyDataSetChanged();
    }

    /**
     * Returns 0 when no tag matches, the same as a match on the first item, so callers cannot tell
     * a miss from position 0.
     */
    public int getCurrentTabByTag(String tabChannels) {
        for(int i = 0;i<getCount();i++)
            if(getItem(i).getAppTag().equals(tabChannels))
                return i;
        return 0;
    }

}
