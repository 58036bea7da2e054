package com.tc.view;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

/**
 * 侧滑容器：上层(above)是中间页，下层(behind)是左侧或右侧页。显示侧页时上层滑开，只留下width宽的一条；
 * 侧页显示时点按或拖回上层即回到中间页。滑动结束时通知TCSlideViewListener。
 */
public class TCSlideView extends ViewGroup {
	private static final int INDEX_MID = 0, INDEX_LEFT = 1, INDEX_RIGHT = 2;
	private static final int SLIDE_DURATION = 300;

	public interface TCSlideViewListener {
		void onLeftShow(View aboveView, View behindView);

		void onRightShow(View aboveView, View behindView);

		void onMidShowFromLeft(View midView);

		void onMidShowFromRight(View midView);
	}

	private TCSlideViewListener tcSlideViewListener;
	private View aboveView, behindView;
	/**
	 * 正在显示（或正滑向）的页，以及上一次显示的侧页
	 */
	private int currentIndex = INDEX_MID, sideIndex = INDEX_MID;
	/**
	 * 侧页显示时上层留在屏幕上的宽度
	 */
	private int aboveVisibleWidth;
	/**
	 * 上层当前的水平偏移
	 */
	private int aboveOffset;
	private final Scroller scroller;
	private final int touchSlop;
	private float downX;
	private int downOffset;
	private boolean isDragging;

	public TCSlideView(Context context) {
		super(context);
		scroller = new Scroller(context, new DecelerateInterpolator());
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setTCSlideViewListener(TCSlideViewListener tcSlideViewListener) {
		this.tcSlideViewListener = tcSlideViewListener;
	}

	/**
	 * @return 0 中间页，1 左侧页，2 右侧页
	 */
	public int getCurrentShowingIndex() {
		return currentIndex;
	}

	public void showMid(View aboveView) {
		attach(aboveView, true);
		currentIndex = INDEX_MID;
		slide();
	}

	public void showLeftView(View behindView, int width) {
		showSide(behindView, width, INDEX_LEFT);
	}

	public void showRightView(View behindView, int width) {
		showSide(behindView, width, INDEX_RIGHT);
	}

	private void showSide(View behindView, int width, int index) {
		attach(behindView, false);
		aboveVisibleWidth = width;
		currentIndex = sideIndex = index;
		behindView.setVisibility(View.VISIBLE);
		requestLayout();
		slide();
	}

	/**
	 * 立即加入view（fragment要在其中找到容器），上层在最上面
	 */
	private void attach(View view, boolean isAbove) {
		View old = isAbove ? aboveView : behindView;
		if (old == view && view.getParent() == this) {
			return;
		}
		if (old != null) {
			removeView(old);
		}
		if (isAbove) {
			aboveView = view;
			addView(view);
		} else {
			behindView = view;
			addView(view, 0);
		}
	}

	private int getTargetOffset() {
		int slideWidth = Math.max(0, getWidth() - aboveVisibleWidth);
		return currentIndex == INDEX_LEFT ? slideWidth : currentIndex == INDEX_RIGHT ? -slideWidth : 0;
	}

	private void slide() {
		int target = getTargetOffset();
		scroller.forceFinished(true);
		if (target == aboveOffset || getWidth() == 0) {
			setAboveOffset(target);
			onSlideEnd();
			return;
		}
		scroller.startScroll(aboveOffset, 0, target - aboveOffset, 0, SLIDE_DURATION);
		postOnAnimation(slideFrame);
	}

	private final Runnable slideFrame = new Runnable() {
		@Override
		public void run() {
			if (scroller.computeScrollOffset()) {
				setAboveOffset(scroller.getCurrX());
				if (!scroller.isFinished()) {
					postOnAnimation(this);
					return;
				}
			}
			setAboveOffset(getTargetOffset());
			onSlideEnd();
		}
	};

	private void onSlideEnd() {
		if (tcSlideViewListener == null) {
			return;
		}
		if (currentIndex == INDEX_LEFT) {
			tcSlideViewListener.onLeftShow(aboveView, behindView);
		} else if (currentIndex == INDEX_RIGHT) {
			tcSlideViewListener.onRightShow(aboveView, behindView);
		} else if (sideIndex != INDEX_MID) {
			int fromIndex = sideIndex;
			sideIndex = INDEX_MID;
			if (behindView != null) {
				behindView.setVisibility(View.INVISIBLE);
			}
			if (fromIndex == INDEX_LEFT) {
				tcSlideViewListener.onMidShowFromLeft(aboveView);
			} else {
				tcSlideViewListener.onMidShowFromRight(aboveView);
			}
		}
	}

	private void setAboveOffset(int offset) {
		aboveOffset = offset;
		if (aboveView != null) {
			aboveView.offsetLeftAndRight(offset - aboveView.getLeft());
			invalidate();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(width, height);
		int heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
		if (aboveView != null) {
			aboveView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightSpec);
		}
		if (behindView != null) {
			behindView.measure(MeasureSpec.makeMeasureSpec(Math.max(0, width - aboveVisibleWidth),
					MeasureSpec.EXACTLY), heightSpec);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l, height = b - t;
		if (behindView != null) {
			int left = sideIndex == INDEX_RIGHT ? aboveVisibleWidth : 0;
			behindView.layout(left, 0, left + behindView.getMeasuredWidth(), height);
		}
		if (scroller.isFinished() && !isDragging) {
			aboveOffset = getTargetOffset();
		}
		if (aboveView != null) {
			aboveView.layout(aboveOffset, 0, aboveOffset + width, height);
		}
	}

	/**
	 * 侧页显示时，按在上层露出的部分上的触摸由本view处理
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (currentIndex != INDEX_MID && ev.getAction() == MotionEvent.ACTION_DOWN && aboveView != null
				&& ev.getX() >= aboveView.getLeft() && ev.getX() < aboveView.getRight()) {
			downX = ev.getX();
			downOffset = aboveOffset;
			isDragging = false;
			return true;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (currentIndex == INDEX_MID) {
			return false;
		}
		int sideOffset = getTargetOffset();
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			downOffset = aboveOffset;
			isDragging = false;
			return true;
		case MotionEvent.ACTION_MOVE:
			float dx = ev.getX() - downX;
			isDragging |= Math.abs(dx) > touchSlop;
			if (isDragging) {
				scroller.forceFinished(true);
				removeCallbacks(slideFrame);
				int offset = (int) (downOffset + dx);
				// 只在中间页和侧页之间拖动
				offset = sideOffset > 0 ? Math.max(0, Math.min(sideOffset, offset)) : Math.min(0, Math.max(sideOffset, offset));
				setAboveOffset(offset);
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// 点按或拖回超过三分之一都回到中间页
			if (!isDragging || Math.abs(aboveOffset) < Math.abs(sideOffset) * 2 / 3) {
				currentIndex = INDEX_MID;
			}
			isDragging = false;
			slide();
			return true;
		}
		return true;
	}
}
