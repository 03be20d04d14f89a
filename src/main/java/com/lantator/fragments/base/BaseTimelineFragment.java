package com.lantator.fragments.base;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ListView;

import com.lantator.R;
import com.lantator.UberSocialApplication;
import com.lantator.helper.UCLogger;
import com.lantator.ui.adapter.TweetAdapter;
import com.lantator.ui.drawable.TwoColorDividerLine;

/**
 * Base for tweet-style lists: routes click, long-click and D-pad events to subclass actions,
 * themes dividers and resets unread counters.
 */
public abstract class BaseTimelineFragment extends BasePull2RefreshFragment {

    private final String TAG = BaseTimelineFragment.class.getSimpleName();

    protected boolean isUpdating;
    protected long lastUpdateTime = 0;
    private Handler mHandler;

    public BaseTimelineFragment() {
        // Set in the constructor so every subclass contributes options, such as the reload item.
        setHasOptionsMenu(true);
    }

    /**
     * Assign item click listeners to ListView. Each subclass of the fragment has to listen for navigation click events for proper navigation
     */
    protected void assignListViewClickListener() {
        // One listener handles click, long click and D-pad. The inverted preference is read once
        // here and swaps primary and secondary actions.
        InversableItemClickListener listener = new InversableItemClickListener(this, prefs.isInvertedContextClick());
        getListView().setOnItemClickListener(listener);
        getListView().setOnItemLongClickListener(listener);
        getListView().setOnKeyListener(listener);
    }

    public TweetAdapter getTweetAdapter() {
        return (TweetAdapter) getListAdapter();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // mHandler is null until attach. A visible hint before that throws inside
        // setUserVisibleHint and is only logged.
        mHandler = new Handler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the layout root's params are not resolved against the
        // container.
        return inflater.inflate(R.layout.fragment_list_layout, null);
    }

    protected abstract void setUpListAdapter();

    // needs implemintation by subclass
    protected void performPrimaryClickAction(final Object o) {
    }

    protected void performSecondaryClickAction(final Object o) {
    }

    protected void performDPadClickAction(Object object) {
    }

    public void setEmptyText(String text) {
        if (mEmptyView != null) {
            mEmptyView.setText(text);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        assignListViewClickListener();

        getListView().setSmoothScrollbarEnabled(false);

        // Runs after the list view and listeners exist, so subclasses can use getListView here.
        setUpListAdapter();
    }

    protected void resetMessageCounterForCurrentTimeline() {
    }

    public void requestMessageIndicatorsReset() {
        resetMessageCounterForCurrentTimeline();
    }

    protected void checkMessageIndicators() {
        if (getActivity() != null) {
            // Receivers match this action and extra name exactly.
            Intent ii = new Intent("Twidroyd.Tabswitch");
            ii.putExtra("EXTRA_UPDATE_MESSAGEINDICATORS", true);
            getActivity().sendBroadcast(ii);
        }
    }

    @Override
    protected void handleColorThemeing() {
        super.handleColorThemeing();

        // Bubble layouts have no divider; other layouts get a 1 px two-color line.
        if (theme.isBubbleLayout()) {
            getListView().setDivider(null);
            getListView().setDividerHeight(0);
        } else {
            TwoColorDividerLine dividerLine = new TwoColorDividerLine(theme.linePairs);
            getListView().setDivider(dividerLine);
            getListView().setDividerHeight(1);
        }

        if (theme.hasBackgroundImage()) {
            // With a background image, a transparent cache hint keeps scrolling from painting a
            // solid color. The selector is only set when there is no image.
            getListView().setCacheColorHint(Color.TRANSPARENT);
            getListView().setBackgroundColor(Color.TRANSPARENT);
        } else {
            int bgColor = theme.getBackgroundColor();
            getListView().setCacheColorHint(bgColor);
            getListView().setBackgroundColor(bgColor);
            getListView().setSelector(theme.getSelectorDrawable());
        }
    }

    protected boolean usesTabnameView() {
        return true;
    }

    /**
     * Subclasses should override this and provide the count, if necessary.
     */
    public int getUnreadItemsCount() {
        return 0;
    }

    /**
     * Holds the owner and its ListView, captured when the listener is built.
     */
    private static class InversableItemClickListener implements OnItemClickListener, OnItemLongClickListener, OnKeyListener {
        private BaseTimelineFragment owner;
        private final boolean isInversed;
        private ListView listView;

        public InversableItemClickListener(BaseTimelineFragment owner, boolean isInversed) {
            this.isInversed = isInversed;
            this.owner = owner;
            this.listView = owner.getListView();
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            UberSocialApplication.getApp().getSoundThemePlayer().playClick();
            Object item = getItem(position);
            if (item != null) {
                if (isInversed) {
                    owner.performSecondaryClickAction(getItem(position));
                } else {
                    owner.performPrimaryClickAction(getItem(position));
                }
            }
        }

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            Object item = getItem(position);
            if (item == null) {
                // Header, footer and out-of-range rows return false, so the long press is not
                // consumed.
                return false;
            }

            if (isInversed) {
                owner.performPrimaryClickAction(item);
            } else {
                owner.performSecondaryClickAction(item);
            }

            return true;
        }

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
                int selectedItemPosition = listView.getSelectedItemPosition();
                // TODO: remove hardcoded numbers
                if (selectedItemPosition > 0) {
                    // Acted on at key up only, so one press is handled once.
                    if (event.getAction() == KeyEvent.ACTION_UP)
                        owner.performDPadClickAction(listView.getSelectedItem());
                    return true;
                }
            }
            return false;
        }

        /**
         * Normalizes the position and retrieves the item
         */
        private Object getItem(int position) {
            // Example: with one header, row 3 maps to adapter item 2. Row 0 maps to -1, and rows
            // past the adapter count give null.
            int normalizedPosition = position - owner.getListView().getHeaderViewsCount();
            if (normalizedPosition < 0 || normalizedPosition >= owner.getListAdapter().getCount()) {
                return null;
            } else {
                return owner.getListAdapter().getItem(normalizedPosition);
            }
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        try{
            super.setUserVisibleHint(isVisibleToUser);
            if (mHandler != null)
                mHandler.removeCallbacksAndMessages(null);
            if (isVisibleToUser) {
                // After the page has been visible for 3000 ms, the counter is reset. A pending
                // post is removed whenever the hint changes, so a page hidden sooner keeps it.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        resetMessageCounterForCurrentTimeline();
                    }
                }, 3000);
            }   
        } catch(NullPointerException npe){
            // A NullPointerException here is logged instead of propagated to the pager.
            UCLogger.e(TAG, "NPE inside Fragment.setUserVisibleHint()", npe);
        }
        
    }
}
