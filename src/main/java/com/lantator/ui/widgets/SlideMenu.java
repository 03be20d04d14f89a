package com.lantator.ui.widgets;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.lantator.UberSocialApplication;

/**
 * Side drawer around the main screen: the menu lies under the content, and showing the menu slides
 * the content to the right so that only a strip of it stays visible. A swipe from the left edge of
 * the content opens the menu; a tap on the visible strip closes it. Opening and closing play the
 * theme's slide sounds.
 */
public class SlideMenu extends FrameLayout {

    private static final int ANIMATION_DURATION = 250;

    private View mContent;
    private View mMenu;
    private UberSocialApplication mApp;
    private boolean mMenuShown;
    private boolean mTapClosesMenu;
    private float mDownX;
    private final int mEdgeSize;
    private final int mTouchSlop;
    /** Width of the content strip left visible while the menu is shown. */
    private final int mContentPeek;

    public SlideMenu(Activity activity) {
        super(activity);
        float density = getResources().getDisplayMetrics().density;
        mEdgeSize = (int) (24 * density);
        mContentPeek = (int) (60 * density);
        mTouchSlop = ViewConfiguration.get(activity).getScaledTouchSlop();
    }

    /**
     * The application plays the slide sounds of menu gestures on the content.
     */
    public void setContentView(View content, UberSocialApplication app) {
        mContent = content;
        mApp = app;
        addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setMenuView(View menu) {
        mMenu = menu;
        // Index 0 puts the menu under the content.
        addView(menu, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public boolean isMenuShown() {
        return mMenuShown;
    }

    public void showMenu(UberSocialApplication app) {
        mMenuShown = true;
        mContent.animate().translationX(getMenuWidth()).setDuration(ANIMATION_DURATION);
        app.getSoundThemePlayer().playMenuSlideIn();
    }

    public void hideMenu(UberSocialApplication app) {
        mMenuShown = false;
        mContent.animate().translationX(0).setDuration(ANIMATION_DURATION);
        app.getSoundThemePlayer().playMenuSlideOut();
    }

    private int getMenuWidth() {
        return Math.max(0, getMeasuredWidth() - mContentPeek);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (mMenu != null) {
            mMenu.measure(MeasureSpec.makeMeasureSpec(getMenuWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));
        }
        if (mMenuShown && mContent != null) {
            // keeps the content beside the menu when the width changes, e.g. on rotation
            mContent.setTranslationX(getMenuWidth());
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mDownX = ev.getX();
            mTapClosesMenu = mMenuShown && mDownX > mContent.getTranslationX();
        }
        return mTapClosesMenu || isEdgeSwipe(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mTapClosesMenu && ev.getActionMasked() == MotionEvent.ACTION_UP) {
            mTapClosesMenu = false;
            hideMenu(mApp);
        } else if (isEdgeSwipe(ev)) {
            showMenu(mApp);
        }
        return true;
    }

    private boolean isEdgeSwipe(MotionEvent ev) {
        return !mMenuShown && ev.getActionMasked() == MotionEvent.ACTION_MOVE && mDownX < mEdgeSize
                && ev.getX() - mDownX > mTouchSlop;
    }
}
