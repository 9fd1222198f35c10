package com.sytevia.customcontrols;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.sytevia.utils.EdoLog;

/**
 * ViewPager that can leave touches to its page, so a zoomed photo can pan instead of turning the
 * page. It also survives the pointer-index IllegalArgumentException that multi-touch zooming can
 * raise inside ViewPager.
 */
public class HackyViewPager extends ViewPager {
    static final String TAG = HackyViewPager.class.getSimpleName();
    boolean interceptTouch = true;

    public HackyViewPager(Context context) {
        super(context);
    }

    public HackyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setInterceptTouch(boolean interceptTouch) {
        this.interceptTouch = interceptTouch;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!interceptTouch) {
            return false;
        }
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            EdoLog.w(TAG, "onInterceptTouchEvent: " + e.getMessage());
            return false;
        }
    }
}
