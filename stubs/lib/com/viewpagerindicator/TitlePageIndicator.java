// Stand-in for TitlePageIndicator of the ViewPagerIndicator library: draws the title of the
// current page in the middle and its neighbours at the sides, moving with the pager, over a footer
// line; a tap on a side title pages there. Titles come from a TitleProvider adapter.
package com.viewpagerindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class TitlePageIndicator extends View implements PageIndicator {

    /** Marker under the current title: none, or a bar in the footer colour. */
    public enum IndicatorStyle {
        None, Underline
    }

    private final Paint mPaintText = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mPaintFooter = new Paint();
    private final float mFooterHeight;
    private ViewPager mViewPager;
    private int mCurrentPage;
    private float mPageOffset;
    private int mTextColor = 0xFFAAAAAA;
    private int mSelectedColor = 0xFFFFFFFF;
    private IndicatorStyle mFooterIndicatorStyle = IndicatorStyle.Underline;

    public TitlePageIndicator(Context context) {
        this(context, null);
    }

    public TitlePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        mPaintText.setTextSize(15 * density);
        mPaintFooter.setColor(0xFF33B5E5);
        mFooterHeight = 2 * density;
    }

    public void setViewPager(ViewPager view) {
        mViewPager = view;
        mViewPager.setOnPageChangeListener(this);
        mCurrentPage = view.getCurrentItem();
        invalidate();
    }

    public void setTextSize(float textSize) {
        mPaintText.setTextSize(textSize);
        requestLayout();
        invalidate();
    }

    public void setTextColor(int color) {
        mTextColor = color;
        invalidate();
    }

    public void setSelectedColor(int color) {
        mSelectedColor = color;
        invalidate();
    }

    public void setFooterColor(int color) {
        mPaintFooter.setColor(color);
        invalidate();
    }

    public void setFooterIndicatorStyle(IndicatorStyle style) {
        mFooterIndicatorStyle = style;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = (int) (mPaintText.descent() - mPaintText.ascent() + 4 * mFooterHeight)
                + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        PagerAdapter adapter = mViewPager == null ? null : mViewPager.getAdapter();
        if (adapter == null) {
            return;
        }
        float half = getWidth() / 2f;
        float position = mCurrentPage + mPageOffset;
        float baseline = (getHeight() - mPaintText.descent() - mPaintText.ascent()) / 2f;
        int last = Math.min(adapter.getCount() - 1, mCurrentPage + 2);
        for (int i = Math.max(0, mCurrentPage - 1); i <= last; i++) {
            if (Math.abs(i - position) >= 1.5f) {
                continue;
            }
            String title = ((TitleProvider) adapter).getTitle(i);
            float width = mPaintText.measureText(title);
            // The centre moves by half the view width per page; side titles stop at the edges.
            float left = half + (i - position) * half - width / 2;
            left = Math.max(getPaddingLeft(), Math.min(getWidth() - getPaddingRight() - width, left));
            boolean selected = i == Math.round(position);
            mPaintText.setColor(selected ? mSelectedColor : mTextColor);
            canvas.drawText(title, left, baseline, mPaintText);
            if (selected && mFooterIndicatorStyle == IndicatorStyle.Underline) {
                canvas.drawRect(left, getHeight() - 3 * mFooterHeight, left + width, getHeight(), mPaintFooter);
            }
        }
        canvas.drawRect(0, getHeight() - mFooterHeight, getWidth(), getHeight(), mPaintFooter);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mViewPager == null || mViewPager.getAdapter() == null) {
            return false;
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (event.getX() < getWidth() / 3f && mCurrentPage > 0) {
                mViewPager.setCurrentItem(mCurrentPage - 1);
            } else if (event.getX() > getWidth() * 2 / 3f && mCurrentPage < mViewPager.getAdapter().getCount() - 1) {
                mViewPager.setCurrentItem(mCurrentPage + 1);
            }
        }
        return true;
    }

    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        mCurrentPage = position;
        mPageOffset = positionOffset;
        invalidate();
    }

    public void onPageSelected(int position) {
        if (mPageOffset == 0) {
            mCurrentPage = position;
            invalidate();
        }
    }

    public void onPageScrollStateChanged(int state) {
    }
}
