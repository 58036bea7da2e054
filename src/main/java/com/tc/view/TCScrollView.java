package com.tc.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

/**
 * ScrollView：登记的子view声明要处理的触摸不被拦截（见TCSelfTouchEventClass）；滚动停下和滚到底时通知TCScrollListener
 */
public class TCScrollView extends ScrollView {
	private static final int SCROLL_STOP_DELAY = 100;

	public interface TCScrollListener {
		void onScrollStop();

		void onScroll2Bottom();
	}

	private TCSelfTouchEventClass tcSelfTouchEventClass;
	private TCScrollListener tcScrollListener;
	private boolean isTouching;

	private final Runnable scrollStopRunnable = new Runnable() {
		@Override
		public void run() {
			if (tcScrollListener != null) {
				tcScrollListener.onScrollStop();
			}
		}
	};

	public TCScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		tcSelfTouchEventClass = new TCSelfTouchEventClass(context);
	}

	public void setTCSelfTouchEventView(View view) {
		tcSelfTouchEventClass.setTCSelfTouchEventView(view);
	}

	public void setTCSelfTouchEventController(TCSelfTouchEventClass.TCSelfTouchEventController selfTouchEventController) {
		tcSelfTouchEventClass.setTCSelfTouchEventController(selfTouchEventController);
	}

	public void setTCScrollListener(TCScrollListener tcScrollListener) {
		this.tcScrollListener = tcScrollListener;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// The controller compares the event with child positions, so it gets content coordinates.
		MotionEvent contentEvent = MotionEvent.obtain(ev);
		contentEvent.offsetLocation(getScrollX(), getScrollY());
		boolean isIntercept = tcSelfTouchEventClass.onInterceptTouchEvent(contentEvent);
		contentEvent.recycle();
		return isIntercept ? super.onInterceptTouchEvent(ev) : false;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		int action = ev.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN) {
			isTouching = true;
			removeCallbacks(scrollStopRunnable);
		} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			isTouching = false;
			removeCallbacks(scrollStopRunnable);
			postDelayed(scrollStopRunnable, SCROLL_STOP_DELAY);
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		// 停止滚动SCROLL_STOP_DELAY毫秒后才算停下（手指离开后的惯性滚动也算）
		if (!isTouching) {
			removeCallbacks(scrollStopRunnable);
			postDelayed(scrollStopRunnable, SCROLL_STOP_DELAY);
		}
		if (tcScrollListener != null && t != oldt && getChildCount() > 0
				&& t + getHeight() >= getChildAt(0).getBottom()) {
			tcScrollListener.onScroll2Bottom();
		}
	}
}
