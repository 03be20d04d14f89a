package com.lantator.ui.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.handmark.pulltorefresh.library.R;
import com.handmark.pulltorefresh.library.internal.LoadingLayout;

import java.util.HashMap;
import java.util.Map;

/**
 * Pull-to-refresh list whose pulling can be switched off as a whole or per direction, whose
 * header and footer texts take the theme's color, and whose loading image can be kept still (for
 * a stream that needs no refresh animation).
 */
public class UberPullToRefreshListView extends PullToRefreshListView {

    /**
     * Every loading layout made by the library, with the mode it serves. Filled while the
     * superclass constructor runs, so it has no initializer.
     */
    private Map<LoadingLayout, Mode> mLoadingLayouts;
    private boolean mStartStill;
    private boolean mEndStill;
    /** The mode set by the layout; the pull switches only narrow it. */
    private Mode mFullMode;
    private boolean mPullDisabled;
    private boolean mPullDownDisabled;
    private boolean mPullUpDisabled;

    public UberPullToRefreshListView(Context context) {
        super(context);
    }

    public UberPullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected LoadingLayout createLoadingLayout(Context context, Mode mode, TypedArray attrs) {
        LoadingLayout layout = super.createLoadingLayout(context, mode, attrs);
        if (mLoadingLayouts == null) {
            mLoadingLayouts = new HashMap<LoadingLayout, Mode>();
        }
        mLoadingLayouts.put(layout, mode);
        return layout;
    }

    public void setHeaderAndFooterTextColor(int color) {
        for (LoadingLayout layout : mLoadingLayouts.keySet()) {
            ((TextView) layout.findViewById(R.id.pull_to_refresh_text)).setTextColor(color);
            ((TextView) layout.findViewById(R.id.pull_to_refresh_sub_text)).setTextColor(color);
        }
    }

    public void setPullEnabled(boolean enabled) {
        mPullDisabled = !enabled;
        updateMode();
    }

    public void setPullDownEnabled(boolean enabled) {
        mPullDownDisabled = !enabled;
        updateMode();
    }

    public void setPullUpEnabled(boolean enabled) {
        mPullUpDisabled = !enabled;
        updateMode();
    }

    private void updateMode() {
        if (mFullMode == null) {
            mFullMode = getMode();
        }
        boolean start = !mPullDisabled && !mPullDownDisabled && mFullMode.showHeaderLoadingLayout();
        boolean end = !mPullDisabled && !mPullUpDisabled && mFullMode.showFooterLoadingLayout();
        setMode(start ? (end ? Mode.BOTH : Mode.PULL_FROM_START) : (end ? Mode.PULL_FROM_END : Mode.DISABLED));
    }

    /**
     * Lets the loading layouts of the given mode animate again while pulling and refreshing.
     */
    public void enableLoadingLayoutAnimation(Mode mode) {
        setLoadingLayoutsStill(mode, false);
    }

    /**
     * Keeps the loading image of the given mode's layouts still, and shown instead of the progress
     * spinner, while pulling and refreshing.
     */
    public void disableLoadingLayoutAnimation(Mode mode) {
        setLoadingLayoutsStill(mode, true);
        stopAnimations();
    }

    private void setLoadingLayoutsStill(Mode mode, boolean still) {
        if (mode.showHeaderLoadingLayout()) {
            mStartStill = still;
        }
        if (mode.showFooterLoadingLayout()) {
            mEndStill = still;
        }
    }

    /**
     * Undoes what the library's last state change started on the still layouts.
     */
    private void stopAnimations() {
        for (Map.Entry<LoadingLayout, Mode> entry : mLoadingLayouts.entrySet()) {
            if (entry.getValue() == Mode.PULL_FROM_START ? mStartStill : mEndStill) {
                View image = entry.getKey().findViewById(R.id.pull_to_refresh_image);
                View progress = entry.getKey().findViewById(R.id.pull_to_refresh_progress);
                image.clearAnimation();
                if (progress.getVisibility() == View.VISIBLE) {
                    progress.setVisibility(View.GONE);
                    image.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    protected void onPullToRefresh() {
        super.onPullToRefresh();
        stopAnimations();
    }

    @Override
    protected void onReleaseToRefresh() {
        super.onReleaseToRefresh();
        stopAnimations();
    }

    @Override
    protected void onRefreshing(boolean doScroll) {
        super.onRefreshing(doScroll);
        stopAnimations();
    }

    @Override
    protected void onReset() {
        super.onReset();
        stopAnimations();
    }
}
