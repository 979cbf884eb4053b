/*
 * A ViewPager whose swiping can be switched off and which reports page changes to one registered
 * callback; the constructor installs the inner listener that turns scroll callbacks into those
 * reports.
 */
package com.bellatra.reader;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class CustomViewPager extends ViewPager {

    CustomViewPagerInterface listener = null;

    public void setListener (CustomViewPagerInterface listener) {
        this.listener = listener;
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setOnPageChangeListener(new DetailOnPageChangeListener());
    }

    /**
     * While false, both touch methods return false without calling the base, so the pager neither
     * swipes nor takes touches from its children.
     */
    private boolean enabled = true;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (this.enabled) {
            return super.onTouchEvent(event);
        }

        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (this.enabled) {
            // An exception from the base interception is swallowed and treated as not
            // intercepting.
            try {
                return super.onInterceptTouchEvent(event);
            } catch (Exception e) {
            }
        }

        return false;
    }

    public void setPagingEnabled(boolean enabled) {
        this.enabled = enabled;
    }


    public class DetailOnPageChangeListener extends SimpleOnPageChangeListener {
        int curPage = 0;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            // This runs repeatedly during a scroll with the leftmost visible page. It reports only
            // a change from the last reported position, which starts at 0, so an initial page 0 is
            // not reported, and nothing is tracked while no listener is set.
            if (listener != null && position != curPage) {
                listener.onPageChanged(position);
                curPage = position;
            }

        }
    }


}
