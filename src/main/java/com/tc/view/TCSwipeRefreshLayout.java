/*
 * A SwipeRefreshLayout that lets registered child views keep their own touch events. Before using
 * the normal intercept logic, it asks TCSelfTouchEventClass whether the controller claims the
 * event for any registered view. If so, the layout does not intercept. handleTCScrollEvent passes
 * an event to the helper's detector and returns true for a scroll step that is mostly vertical and
 * above the threshold.
 */
package com.tc.view;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class TCSwipeRefreshLayout extends SwipeRefreshLayout {

    private TCSelfTouchEventClass tcSelfTouchEventClass;

    public TCSwipeRefreshLayout(Context context) {
        this(context, null);
    }

    public TCSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        tcSelfTouchEventClass = new TCSelfTouchEventClass(context);
    }

    public void setTCSelfTouchEventView(View v) {
        tcSelfTouchEventClass.setTCSelfTouchEventView(v);
    }

    public void setTCSelfTouchEventController(
            TCSelfTouchEventClass.TCSelfTouchEventController tCSelfTouchEventController) {
        tcSelfTouchEventClass
                .setTCSelfTouchEventController(tCSelfTouchEventController);
    }

    public boolean handleTCScrollEvent(MotionEvent ev) {
        return tcSelfTouchEventClass.tcScrollGestureDetector.onTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The SwipeRefreshLayout interception runs only when no registered view was claimed.
        if (tcSelfTouchEventClass.onInterceptTouchEvent(ev))
            return super.onInterceptTouchEvent(ev);
        else
            return false;
    }

}
