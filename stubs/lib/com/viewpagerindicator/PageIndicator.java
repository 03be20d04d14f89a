// Stand-in for PageIndicator of the ViewPagerIndicator library: a view that follows the pages of
// a ViewPager.
package com.viewpagerindicator;

import android.support.v4.view.ViewPager;

public interface PageIndicator extends ViewPager.OnPageChangeListener {
    void setViewPager(ViewPager view);
}
