package com.lantator.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;

import com.handmark.pulltorefresh.library.PullToRefreshGridView;

/**
 * Pull-to-refresh grid that also answers for the first visible position and the selection of the
 * grid it wraps.
 */
public class UberPullToRefreshGridView extends PullToRefreshGridView {

    public UberPullToRefreshGridView(Context context) {
        super(context);
    }

    public UberPullToRefreshGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int getFirstVisiblePosition() {
        return getRefreshableView().getFirstVisiblePosition();
    }

    public void setSelection(int position) {
        getRefreshableView().setSelection(position);
    }
}
