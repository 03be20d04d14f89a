/*
 * Base for list fragments whose list is a pull-to-refresh view. onViewCreated finds the list, the
 * empty view and the retry button in the layout and wires them up. Pull gestures become onRefresh
 * calls, with false for a pull down and true for a pull up, and subclasses override onRefresh. The
 * class also plays theme sounds when a refresh starts and ends, applies theme colours to the list,
 * and offers a reload menu action when pulling is turned off in preferences. getListView and
 * handleColorThemeing rely on the list view, so they work only after onViewCreated.
 */
package com.lantator.fragments.base;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnPullEventListener;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshBase.State;
import com.lantator.R;
import com.lantator.UberSocialApplication;
import com.lantator.ui.adapter.TweetAdapter;
import com.lantator.ui.themes.ApkTheme;
import com.lantator.ui.widgets.UberPullToRefreshListView;

public abstract class BasePull2RefreshFragment extends BaseUberSocialFragment implements
        OnRefreshListener2 {

    /**
     * Subclasses set and read this flag through the final accessors; this class only stores it.
     */
    private boolean refreshingStatus;

    private UberPullToRefreshListView pullToRefreshListView;

    public final void setStatusOfRefreshing(boolean status) {
        refreshingStatus = status;
    }

    public final boolean getStatusOfRefreshing() {
        return refreshingStatus;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The layout must provide R.id.list as an UberPullToRefreshListView.
        pullToRefreshListView = (UberPullToRefreshListView) view.findViewById(R.id.list);
        pullToRefreshListView.setOnRefreshListener(this);
        pullToRefreshListView.setBackgroundColor(Color.TRANSPARENT);
        // When the preference disables pulling, onCreateOptionsMenu offers a reload action
        // instead.
        pullToRefreshListView.setPullEnabled(!prefs.isPullToRefreshDisabled());
        // The user can keep scrolling the list while a refresh runs.
        pullToRefreshListView.setDisableScrollingWhileRefreshing(false);

        mEmptyView = (TextView) view.findViewById(R.id.empty);
        mRetryButton = (Button) view.findViewById(R.id.retry);
        mEmptyHolder = (RelativeLayout) view.findViewById(R.id.center_holder);
        // Layouts may leave out the retry button.
        if (mRetryButton != null) {
            mRetryButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tweet adapter is emptied, with a notify, before the manual reload; other
                    // adapters are left as they are.
                    if (getListAdapter() != null && getListAdapter() instanceof TweetAdapter) {
                        ((TweetAdapter) getListAdapter()).clearWithNotify();
                    }
                    manualUpdateContent();
                }
            });
        }
        // The holder with the empty text and retry button is shown whenever the list has no rows.
        pullToRefreshListView.setEmptyView(mEmptyHolder);

        pullToRefreshListView.setOnPullEventListener(new OnPullEventListener<ListView>() {
            @Override
            public void onPullEvent(PullToRefreshBase<ListView> refreshView, State state, Mode direction) {
                // REFRESHING plays the pull sound and RESET plays the refreshed sound. The null
                // check skips the sound when the fragment has no activity.
                switch (state) {
                    case REFRESHING:
                        if(getActivity() != null){
                            ((UberSocialApplication)getActivity().getApplication()).getSoundThemePlayer().playPullToRefresh();
                        }
                        break;
                    case RESET:
                        if(getActivity() != null){
                            ((UberSocialApplication)getActivity().getApplication()).getSoundThemePlayer().playRefreshed();
                        }
                        break;
                }
            }
        });
    }

    /**
     * Does nothing by default. isAppending is true only for a pull up.
     */
    public void onRefresh(boolean isAppending) {

    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase refreshView) {
        onRefresh(false);
    }

    @Override
    public final void onPullUpToRefresh(PullToRefreshBase refreshView) {
        // This method is final, so a pull up always maps to onRefresh(true), while
        // onPullDownToRefresh can still be overridden.
        onRefresh(true);
    }

    public UberPullToRefreshListView getPullToRefreshListView() {
        return pullToRefreshListView;
    }

    @Override
    public ListView getListView() {
        // Returns the inner ListView, not the pull-to-refresh wrapper.
        return pullToRefreshListView.getRefreshableView();
    }

    @Override
    protected void handleColorThemeing() {
        super.handleColorThemeing();

        int bgColor = theme.getBackgroundColor();
        // A theme with a background image gets a transparent list so the image shows through.
        if (theme.hasBackgroundImage()) {
            pullToRefreshListView.setBackgroundColor(Color.TRANSPARENT);
        } else {
            pullToRefreshListView.setBackgroundColor(bgColor);
        }

        // APK themes use the tweet text colour for header and footer text; other themes use
        // txtColor.
        if (theme instanceof ApkTheme) {
            pullToRefreshListView.setHeaderAndFooterTextColor(theme.getTweetPlainTextColor());
        } else {
            pullToRefreshListView.setHeaderAndFooterTextColor(theme.txtColor);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (prefs.isPullToRefreshDisabled()) {
            // The string id doubles as the item id, which onOptionsItemSelected checks.
            menu.add(0, R.string.general_reload, 0, getString(R.string.general_reload))
                    .setIcon(R.drawable.ic_menu_refresh)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.string.general_reload) {
            manualUpdateContent();
        }
        // The reload item is not reported as consumed; the super call's result is returned for
        // every item.
        return super.onOptionsItemSelected(item);
    }
}
