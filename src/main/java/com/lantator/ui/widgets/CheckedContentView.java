package com.lantator.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Checkable row holding an avatar (CachedImageView) and a name (TextView) among its child views.
 * The checked state, set by a list in choice mode, is shown through the row's drawable state and
 * passed on to a checkable name view.
 */
public class CheckedContentView extends LinearLayout implements Checkable {

    private static final int[] CHECKED_STATE_SET = {android.R.attr.state_checked};
    private boolean mChecked;

    public CheckedContentView(Context context) {
        super(context);
    }

    public CheckedContentView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextView getNameHolder() {
        return (TextView) findChild(this, TextView.class);
    }

    public CachedImageView getAvatarHolder() {
        return (CachedImageView) findChild(this, CachedImageView.class);
    }

    /**
     * First descendant of the given type, depth first, or null.
     */
    private static View findChild(ViewGroup group, Class<?> type) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            View found = type.isInstance(child) ? child
                    : child instanceof ViewGroup ? findChild((ViewGroup) child, type) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    public boolean isChecked() {
        return mChecked;
    }

    public void setChecked(boolean checked) {
        if (checked != mChecked) {
            mChecked = checked;
            refreshDrawableState();
            TextView name = getNameHolder();
            if (name instanceof Checkable) {
                ((Checkable) name).setChecked(checked);
            }
        }
    }

    public void toggle() {
        setChecked(!mChecked);
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        int[] state = super.onCreateDrawableState(extraSpace + 1);
        if (mChecked) {
            mergeDrawableStates(state, CHECKED_STATE_SET);
        }
        return state;
    }
}
