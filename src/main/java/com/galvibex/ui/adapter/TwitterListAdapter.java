/*
 * Lists Twitter lists, mixing bold label rows with list rows whose button adds the list to the
 * uberbar or removes it. A click toggles the list's URI in uberbarUris, sends an add or remove
 * broadcast carrying the URI in EXTRA_LIST_URI, and repaints the button. Data arrives through
 * setLists, or from ListsLoadTask, which reads api, lists, listener and LOG_TAG directly.
 * setUberbarUris must be called before any list row is drawn, because each such row checks
 * membership in that list.
 */
package com.galvibex.ui.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.galvibex.UberSocialApplication;
import com.galvibex.dao.sqlite.TwitterApiPlus;
import com.galvibex.model.twitter.TwitterList;
import com.galvibex.model.twitter.TwitterListArray;
import com.galvibex.ui.accounts.ThemeStyle;
import com.lantator.R;

import java.util.List;

public class TwitterListAdapter extends BaseAdapter {

	
    protected static final String LOG_TAG = TwitterListAdapter.class.getName();
    /**
     * ListsLoadTask reads this to fetch the lists.
     */
    TwitterApiPlus api;
    TwitterListArray lists;
    private ThemeStyle appSettings;

    private boolean themedLinks;

    @Override
    public Object getItem(int position) {
	return this.getList(position);
    }

    public TwitterListAdapter(Activity activity, boolean themedLinks) {
	// Must come first, since it sets the activity, appSettings and api that getView and
	// ListsLoadTask rely on.
	bindActivity(activity);
	lists = new TwitterListArray();
	this.themedLinks = themedLinks;
    }

    private void bindActivity(Activity activity) {
	this.activity = activity;

	UberSocialApplication app = (UberSocialApplication) activity.getApplication();
	appSettings = app.getThemeStyle();
	this.api = app.getTwitterApi();
    }

    /**
     * Keeps the caller's array itself, and the refresh makes the list redraw from it.
     */
    public void setLists(TwitterListArray lists) {
	this.lists = lists;
	this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
	return lists.size();
    }

    public TwitterList getList(int position) {
	return lists.get(position);
    }

    @Override
    public long getItemId(int position) {
	return position;
    }

    @Override
    public int getViewTypeCount() {
	return 2;
    }

    @Override
    public int getItemViewType(int position) {
	// Two view types keep label rows and list rows from being recycled into each other, so a
	// recycled non-label row always has its addButton.
	return lists.get(position).isLabel ? 1 : 0;
    }

    /**
     * The full refresh redraws every row, so each button shows the current membership.
     */
    private void removeListUri(TwitterList tList) {
	uberbarUris.remove(tList.getUri());
	notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View rowView, ViewGroup parent) {
	if (inflater == null) {
	    this.inflater = LayoutInflater.from(parent.getContext());
	}

	final TwitterList item = lists.get(position);
	ListRowHolder holder;

	if (rowView == null) {
	    holder = new ListRowHolder();

	    if (item.isLabel) {
		rowView = inflater.inflate(R.layout.list_item_twitter_list_divider, null);
	    } else {
		rowView = inflater.inflate(R.layout.list_item_twitterlist, null);
		holder.addButton = (Button) rowView.findViewById(R.id.add_remove_button);
	    }

	    holder.title = (TextView) rowView.findViewById(R.id.text1);

	    // These colors are applied only when the row is first inflated; label colors below are
	    // applied on every bind.
	    if (themedLinks) {
		holder.title.setLinkTextColor(appSettings.getLinkColor());
		holder.title.setTextColor(appSettings.getTextColor());
	    } else {
		holder.title.setTextColor(activity.getResources().getColor(R.color.text_color));
	    }

	    rowView.setTag(holder);
	} else {
	    holder = (ListRowHolder) rowView.getTag();
	}

	holder.title.setText(item.getListname());

	if (item.isLabel) {
	    rowView.findViewById(R.id.divider1).setBackgroundColor(appSettings.getLabelColor());
	    holder.title.setTypeface(null, Typeface.BOLD);
	    holder.title.setTextColor(appSettings.getLabelColor());

	} else {

	    // The listener is replaced on each bind so that it captures the item now at this position,
	    // not the one the recycled view first showed.
	    holder.addButton.setOnClickListener(new View.OnClickListener() {

		@Override
		public void onClick(View v) {
		    // Membership is read at click time, so the toggle follows the current uberbarUris; the
		    // add path changes no other row and repaints only this button.
		    boolean isInUberbar = isInUberbar(item.getUri());
		    if (isInUberbar) {
			uberbarUris.remove(item.getUri());

			final Intent removeListIntent = new Intent();
			removeListIntent.setAction("ubersocial.broadcast.uberbar.removelist");
			removeListIntent.putExtra("EXTRA_LIST_URI", item.getUri());

			removeListUri(item);
			activity.sendBroadcast(removeListIntent);
		    } else {
			uberbarUris.add(item.getUri());

			final Intent addListIntent = new Intent();
			addListIntent.setAction("ubersocial.broadcast.uberbar.addlist");
			addListIntent.putExtra("EXTRA_LIST_URI", item.getUri());
			activity.sendBroadcast(addListIntent);
		    }

		    // Example: after a removal isInUberbar was true, so false is passed and the button
		    // turns green with the add text; after an add it turns red with the remove text.
		    updateAddButton((Button) v, !isInUberbar);
		}
	    });

	    updateAddButton(holder.addButton, isInUberbar(item.getUri()));

	    rowView.setBackgroundColor(appSettings.getRowBackgroundColor());
	    holder.title.setTypeface(null, Typeface.NORMAL);
	    holder.addButton.setVisibility(View.VISIBLE);
	}

	return rowView;
    }

    // /////////////////////////////////////////////////////////////////////////////////////////////////////

    private void updateAddButton(Button buttonAdd, boolean inUberbar) {
	final int buttonBg = inUberbar ? R.drawable.button_red : R.drawable.button_green;
	final int textResId = inUberbar ? R.string.channel_remove_from_uberbar : R.string.channel_add_to_uberbar;

	buttonAdd.setBackgroundResource(buttonBg);
	buttonAdd.setText(textResId);
    }

    // /////////////////////////////////////////////////////////////////////////////////////////////////////

    private static class ListRowHolder {
	public TextView title;
	public Button addButton;
    }

    // /////////////////////////////////////////////////////////////////////////////////////////////////////

    public interface ListsLoadedListener {
	/**
	 * ListsLoadTask calls this with the adapter's own lists after a successful load.
	 */
	void onListsLoaded(TwitterListArray lists);
    }

    private List<String> uberbarUris;

    // /////////////////////////////////////////////////////////////////////////////////////////////////////

    private LayoutInflater inflater;

    private Activity activity;

    ListsLoadedListener listener;

    private boolean isInUberbar(String theListUri) {
	return uberbarUris.contains(theListUri);
    }

    /**
     * Keeps the caller's list itself, so toggles here change that list and the caller's own
     * changes show up here.
     */
    public void setUberbarUris(List<String> theUberbarUrisList) {
	uberbarUris = theUberbarUrisList;

    }
}
