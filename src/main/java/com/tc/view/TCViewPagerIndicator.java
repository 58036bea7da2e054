package com.tc.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import com.tc.R;

/**
 * ViewPager下面的一排圆点， 当前页的点用选中色
 */
public class TCViewPagerIndicator extends View {

	/**
	 * 页数由外部给出， 因为循环滚动的ViewPager报告的页数不是真实的页数
	 */
	public interface TCViewPagerIndicatorListener {
		public int getViewPagerCount();
	}

	private float circleRadius;
	private float circleGap;
	private int circleBackground;
	private int circleSelectedBackground;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private ViewPager viewPager;
	private TCViewPagerIndicatorListener tcViewPagerIndicatorListener;

	public TCViewPagerIndicator(Context context) {
		this(context, null);
	}

	public TCViewPagerIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = getResources().getDisplayMetrics().density;
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TCViewPagerIndicator);
		circleRadius = a.getDimension(R.styleable.TCViewPagerIndicator_circle_radius, 3 * density);
		circleGap = a.getDimension(R.styleable.TCViewPagerIndicator_circle_gap, 6 * density);
		circleBackground = a.getColor(R.styleable.TCViewPagerIndicator_circle_background, 0x80FFFFFF);
		circleSelectedBackground = a.getColor(R.styleable.TCViewPagerIndicator_circle_selected_background, Color.WHITE);
		a.recycle();
	}

	public void setViewPager(ViewPager viewPager, TCViewPagerIndicatorListener tcViewPagerIndicatorListener) {
		this.viewPager = viewPager;
		this.tcViewPagerIndicatorListener = tcViewPagerIndicatorListener;
		viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				invalidate();
			}
		});
		requestLayout();
		invalidate();
	}

	private int getCount() {
		return tcViewPagerIndicatorListener == null ? 0 : tcViewPagerIndicatorListener.getViewPagerCount();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int count = getCount();
		int width = (int) Math.ceil(count * 2 * circleRadius + Math.max(count - 1, 0) * circleGap) + getPaddingLeft()
				+ getPaddingRight();
		int height = (int) Math.ceil(2 * circleRadius) + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int count = getCount();
		if (count <= 0 || viewPager == null) {
			return;
		}
		int selected = viewPager.getCurrentItem() % count;
		float contentWidth = count * 2 * circleRadius + (count - 1) * circleGap;
		float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - contentWidth) / 2;
		float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
		for (int i = 0; i < count; i++) {
			paint.setColor(i == selected ? circleSelectedBackground : circleBackground);
			canvas.drawCircle(left + circleRadius + i * (2 * circleRadius + circleGap), cy, circleRadius, paint);
		}
	}
}
