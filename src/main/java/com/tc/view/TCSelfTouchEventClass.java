/*
 * Decides whether a parent container may intercept a touch event by asking a registered controller
 * about each registered child view; if the controller claims the event for any of them,
 * interception is refused. It also holds a gesture detector that treats a scroll step as vertical
 * only when its vertical part is larger than its horizontal part and above a threshold. The view
 * list and controller are filled through the setters before events arrive.
 */
package com.tc.view;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.tc.TCApplicationAbstractClass;

import java.util.ArrayList;
import java.util.Iterator;

/*
 * 本类用于简化遇上滑动冲突时的自处理事件。
 *
 * */
public class TCSelfTouchEventClass {
    public interface TCSelfTouchEventController {
        boolean isHandleTouchEvent(View v, MotionEvent ev);
    }

    /**
     * Each view is kept at most once, in the order it was registered.
     */
    private ArrayList<View> selfTouchEventViews = new ArrayList<View>();

    private TCSelfTouchEventController selfTouchEventController;
    GestureDetector tcScrollGestureDetector;

    /**
     * Five percent of the screen width, for example 54 px when screenWidth is 1080. It is fixed
     * when the class is first loaded, so screenWidth must already be set by then.
     */
    private final static int MIN_SCROLL_DISTANCE = (int) (0.05 * TCApplicationAbstractClass.screenWidth);

    TCSelfTouchEventClass(Context context) {
        tcScrollGestureDetector = new GestureDetector(context,
                new GestureDetector.SimpleOnGestureListener() {

                    @Override
                    public boolean onScroll(MotionEvent e1, MotionEvent e2,
                                            float distanceX, float distanceY) {
                        // distanceX and distanceY are the movement since the previous onScroll
                        // call. With a 54 px threshold, a step of (10, 60) returns true, and a
                        // step of (10, 40) or (70, 60) returns false.
                        if (Math.abs(distanceY) < Math.abs(distanceX)
                                || Math.abs(distanceY) <= MIN_SCROLL_DISTANCE) {
                            return false;
                        } else {
                            return true;
                        }
                    }
                });
    }

    void setTCSelfTouchEventView(View v) {
        if (!selfTouchEventViews.contains(v)) {
            selfTouchEventViews.add(v);
        }
    }

    void setTCSelfTouchEventController(
            TCSelfTouchEventController tCSelfTouchEventController) {
        this.selfTouchEventController = tCSelfTouchEventController;
    }

    /**
     * Returns false as soon as the controller claims the event for any view. It returns true when
     * no controller is set, when the list is empty, or when no view is claimed.
     */
    boolean onInterceptTouchEvent(MotionEvent ev) {
        if (selfTouchEventController != null) {
            for (View v : selfTouchEventViews) {
                if (selfTouchEventController.isHandleTouchEvent(v, ev)) {
                    return false;
                }
            }
        }
        return true;
    }
}
