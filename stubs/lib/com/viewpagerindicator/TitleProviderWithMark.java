// Stand-in for the app's addition to the ViewPagerIndicator library: a TitleProvider that also
// gives the number of unread items of each page, shown as a mark by TabPageIndicatorWithMarks.
package com.viewpagerindicator;

public interface TitleProviderWithMark extends TitleProvider {
    int getUnreadCount(int position);
}
