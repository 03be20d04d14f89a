// Stand-in for TabPageIndicator of the ViewPagerIndicator library with the app's additions: a
// scrolling strip of one tab per page, the selected tab underlined in the selected colour, the
// unread count of each page (TitleProviderWithMark) as a mark after its title, and a listener told
// when the tab of the page already shown is tapped again.
package com.viewpagerindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class TabPageIndicatorWithMarks extends HorizontalScrollView implements PageIndicator {

    public interface TabIndicatorSrollUpListener {
        void scrollToTop();
    }

    private final LinearLayout mTabLayout;
    private final Paint mSelectedPaint = new Paint();
    private final float mDensity;
    private ViewPager mViewPager;
    private ViewPager.OnPageChangeListener mListener;
    private TabIndicatorSrollUpListener mScrollUpListener;
    private int mSelectedIndex;

    private final OnClickListener mTabClickListener = new OnClickListener() {
        public void onClick(View view) {
            int index = (Integer) view.getTag();
            if (index != mViewPager.getCurrentItem()) {
                mViewPager.setCurrentItem(index);
            } else if (mScrollUpListener != null) {
                mScrollUpListener.scrollToTop();
            }
        }
    };

    public TabPageIndicatorWithMarks(Context context) {
        this(context, null);
    }

    public TabPageIndicatorWithMarks(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        mDensity = getResources().getDisplayMetrics().density;
        mSelectedPaint.setColor(0xFF33B5E5);
        mTabLayout = new LinearLayout(context);
        addView(mTabLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setViewPager(ViewPager view) {
        mViewPager = view;
        view.setOnPageChangeListener(this);
        mSelectedIndex = view.getCurrentItem();
        notifyDataSetChanged();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mListener = listener;
    }

    public void setOnTabIndicatorScollUpListener(TabIndicatorSrollUpListener listener) {
        mScrollUpListener = listener;
    }

    public void setSelectedColor(int color) {
        mSelectedPaint.setColor(color);
        invalidate();
    }

    /**
     * Rebuilds the tabs from the adapter's titles and unread counts; does nothing before
     * setViewPager.
     */
    public void notifyDataSetChanged() {
        if (mViewPager == null) {
            return;
        }
        mTabLayout.removeAllViews();
        PagerAdapter adapter = mViewPager.getAdapter();
        int padding = (int) (12 * mDensity);
        for (int i = 0; i < adapter.getCount(); i++) {
            SpannableStringBuilder text = new SpannableStringBuilder(((TitleProvider) adapter).getTitle(i));
            int unread = adapter instanceof TitleProviderWithMark ? ((TitleProviderWithMark) adapter).getUnreadCount(i) : 0;
            if (unread > 0) {
                int start = text.length();
                text.append(" ").append(String.valueOf(unread));
                text.setSpan(new ForegroundColorSpan(mSelectedPaint.getColor()), start, text.length(), 0);
            }
            TextView tab = new TextView(getContext());
            tab.setText(text);
            tab.setTag(i);
            tab.setSingleLine();
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(padding, padding / 2, padding, padding / 2);
            tab.setOnClickListener(mTabClickListener);
            mTabLayout.addView(tab, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        requestLayout();
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        View tab = mTabLayout.getChildAt(mSelectedIndex);
        if (tab != null) {
            canvas.drawRect(tab.getLeft(), getHeight() - 3 * mDensity, tab.getRight(), getHeight(), mSelectedPaint);
        }
    }

    public void onPageSelected(int position) {
        mSelectedIndex = position;
        View tab = mTabLayout.getChildAt(position);
        if (tab != null) {
            smoothScrollTo(tab.getLeft() - (getWidth() - tab.getWidth()) / 2, 0);
        }
        invalidate();
        if (mListener != null) {
            mListener.onPageSelected(position);
        }
    }

    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (mListener != null) {
            mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    public void onPageScrollStateChanged(int state) {
        if (mListener != null) {
            mListener.onPageScrollStateChanged(state);
        }
    }
}
