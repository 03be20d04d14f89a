/*
 * Base list fragment for tweet timelines: it inflates the shared list layout, wires one
 * ItemEventListener for click, long click and D-pad keys, and calls the subclass's loadContent
 * once the view exists. List positions are mapped past the header rows to adapter items and passed
 * to overridable hooks. Click and long click are swapped when the tweet service setting asks for
 * it. A Handler fires onVisibleDelayed three seconds after the fragment becomes user-visible;
 * pending callbacks are dropped on every visibility change and on detach.
 */
package com.galvibex.fragments.base;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.galvibex.UberSocialApplication;
import com.galvibex.ui.adapter.TweetAdapter;
import com.galvibex.ui.widgets.UberPullToRefreshListView;
import com.solronex.helper.LogHelper;
import com.lantator.R;

public abstract class BaseTimelineFragment extends BaseListFragment {

    private final String tag = "BaseTimelineFragment";
    protected boolean loaded;

    /**
     * Created in onAttach, and lazily in setUserVisibleHint when visibility is set before attach.
     */
    private Handler handler;

    public BaseTimelineFragment() {
        setHasOptionsMenu(true);

    }

    protected void setupListeners() {
        // The swap setting is read once here, so a change to it applies only when the view is next
        // created.
        ItemEventListener listener = new ItemEventListener(this, tweetService.swapClickActions());
        this.getListView().setOnItemClickListener(listener);
        this.getListView().setOnItemLongClickListener(listener);
        this.getListView().setOnKeyListener(listener);
    }

    public TweetAdapter getTimelineAdapter() {
        // Assumes the list adapter is a TweetAdapter; any other adapter type throws
        // ClassCastException.
        return (TweetAdapter) this.getListAdapter();
    }

    protected abstract void loadContent();

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        handler = new Handler();
    }

    @Override
    public void onDetach() {
        if (handler != null)
            handler.removeCallbacksAndMessages(null);
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_list_layout, null);
    }

    protected void handleItemClick(Object o) {

    }

    protected void handleItemLongClick(Object o) {

    }

    protected void handleKeyPress(Object o) {

    }

    public void setStatusText(String text) {
        // Before the view exists emptyView is null and the text is dropped.
        if (emptyView != null) {
            emptyView.setText(text);
        }
    }

    private static class ItemEventListener implements View.OnKeyListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
        private final boolean swapCallbacks;
        private BaseTimelineFragment mOwner;
        private ListView listView;

        public ItemEventListener(BaseTimelineFragment owner, boolean swap) {
            swapCallbacks = swap;
            mOwner = owner;
            // The list view is captured once, while getItemAt reads the header count from the
            // owner's current list view.
            this.listView = owner.getListView();
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            UberSocialApplication.getInstance().getUserActivityTracker().onUserInteraction();
            final Object message = getItemAt(position);
            listView.setItemChecked(position, true);
            // A null item means a header or out-of-range row, so no hook runs, although the row
            // has already been marked checked.
            if (message == null) {
                // clicked empty view probably, just ignore
            } else {
                if (swapCallbacks) {
                    mOwner.handleItemLongClick(getItemAt(position));
                } else {
                    mOwner.handleItemClick(getItemAt(position));
                }
            }
        }

        private Object getItemAt(int position) {
            // Example: with one header row, position 3 maps to adapter index 2, while position 0
            // (the header) maps to -1 and yields null, as do positions past the adapter's count.
            position = position - mOwner.getListView().getHeaderViewsCount();
            if (position >= 0 && position < mOwner.getListAdapter().getCount()) {
                return mOwner.getListAdapter().getItem(position);
            }
            return null;
        }

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            final Object message = getItemAt(position);
            // Returning false leaves the long press unconsumed, so the list handles it normally.
            if (message == null) {
                // clicked empty view probably, just ignore
                return false;
            }

            if (swapCallbacks) {
                mOwner.handleItemClick(message);
            } else {
                mOwner.handleItemLongClick(message);
            }

            // Returning true consumes the long press, so no ordinary click follows it.
            return true;
        }

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            boolean consumed = false;

            // Only DPAD center with a selected row below the headers is consumed, and it is handled
            // on key up; every other key falls through to the list.
            if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER && listView.getSelectedItemPosition() >= listView.getHeaderViewsCount()) {
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    mOwner.handleKeyPress(listView.getSelectedItem());
                }
                consumed = true;
            }

            return consumed;
        }
    }

    /**
     * Called three seconds after this fragment became visible to the user.
     */
    protected void onVisibleDelayed() {
        // empty hook
    }

    protected void sendTabSwitchBroadcast() {
        if (getActivity() != null) {
            Intent broadcastIntent = new Intent("Twidroyd.Tabswitch");
            broadcastIntent.putExtra("EXTRA_UPDATE_MESSAGEINDICATORS", true);
            getActivity().sendBroadcast(broadcastIntent);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        try {
            super.setUserVisibleHint(isVisibleToUser);

            // Clearing before posting ensures at most one delayed callback is pending, and hiding
            // the fragment cancels it.
            if (handler != null)
                handler.removeCallbacksAndMessages(null);

            if (isVisibleToUser) {
                // delayed trigger
                if (handler == null)
                    handler = new Handler();
                // Each visible=true posts a new callback; any pending one is removed first, and
                // also when the fragment is hidden or detached.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        onVisibleDelayed();
                    }
                }, 3000);
            }
        } catch (NullPointerException e) {
            // some null stuff occured when super.setUserVisibleHint(isVisibleToUser) was called, log it
            LogHelper.logErrorWithThrowable(tag,
                    "NPE inside Fragment.setUserVisibleHint()", e);
        }
    }

    public UberPullToRefreshListView getPullToRefreshListView() {
        // Assumes the inflated layout's list is an UberPullToRefreshListView; the cast fails
        // otherwise.
        return this.getListView() != null ? (UberPullToRefreshListView) this.getListView() : null;
    }

    public void setPullUpEnabled2(boolean enable) {
        if (getPullToRefreshListView() != null)
            getPullToRefreshListView().setPullUpEnabled(enable);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Listeners are attached before loadContent so items are clickable as soon as content
        // arrives.
        setupListeners();

        this.getListView().setSmoothScrollbarEnabled(false);

        // now we can load content
        loadContent();

    }

    @Override
    protected void onContentReady() {
        super.onContentReady();

        // When the account setting hides dividers, both the drawable and the height are cleared,
        // leaving no gap between rows.
        if (accountManager.isDividerHidden()) {
            getListView().setDivider(null);
            getListView().setDividerHeight(0);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (getListView() != null && getListView().getAdapter() != null) {
            // Setting the same adapter again makes the list discard and re-create its row views
            // under the new configuration.
            getListView().setAdapter(getListView().getAdapter());
        }
    }

}
