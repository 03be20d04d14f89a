// Stand-in for TitleProvider of the ViewPagerIndicator library: the interface a pager adapter
// implements to give the title indicators its page titles.
package com.viewpagerindicator;

public interface TitleProvider {
    String getTitle(int position);
}
