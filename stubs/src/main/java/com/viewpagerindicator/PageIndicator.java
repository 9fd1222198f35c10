// Stand-in for ViewPagerIndicator (com.viewpagerindicator.PageIndicator), published only as an apklib, not as a jar.
package com.viewpagerindicator;

import android.support.v4.view.ViewPager;

/*
 * A view that follows a ViewPager and passes its page changes on.
 */
public interface PageIndicator extends ViewPager.OnPageChangeListener {
    /** Follows this pager: the indicator becomes the pager's page-change listener. */
    void setViewPager(ViewPager view);

    /** Moves the pager to this page. */
    void setCurrentItem(int item);

    /** Receives the pager's page changes, passed on by the indicator. */
    void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);
}
