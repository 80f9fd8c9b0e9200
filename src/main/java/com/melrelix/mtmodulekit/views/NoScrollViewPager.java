/*
 * A ViewPager whose swipe paging can be switched off while page changes made from code keep
 * working.
 */
package com.melrelix.mtmodulekit.views;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * 自定义的viewpager,用于禁止左右滑动
 */
public class NoScrollViewPager extends ViewPager {

    private boolean scrollEnabled = true;

    public NoScrollViewPager(Context context) {
        super(context);
    }

    public NoScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Passing false disables swiping; true, the default, restores it.
     */
    public void setNoScroll(boolean enable) {
        scrollEnabled = enable;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!scrollEnabled) {
            // Returning false from both this and onInterceptTouchEvent means the pager neither
            // claims nor handles touches, so they go to its children and no swipe changes the
            // page.
            return false;
        }
        return super.onTouchEvent(ev);
    }
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (!scrollEnabled) {
            return false;
        }
        return super.onInterceptTouchEvent(event);
    }
    @Override
    public void setCurrentItem(int item) {
        // These overrides only delegate, so setCurrentItem still moves pages while swiping is off.
        super.setCurrentItem(item);
    }
    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        super.setCurrentItem(item, smoothScroll);
    }
    @Override
    public void scrollTo(int x, int y) {
        super.scrollTo(x, y);
    }
}
