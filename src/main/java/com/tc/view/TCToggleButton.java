package com.tc.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * 开关：点一下切换， 开是绿色、关是灰色， 圆钮在开的一侧
 */
public class TCToggleButton extends View {

	public interface TCToggleChangedListner {
		/**
		 * @param onOrOff 开还是关
		 * @param fromTouchOrSet true 用户点击， false 调用 setToggle
		 */
		public void onCheckedChanged(boolean onOrOff, boolean fromTouchOrSet);
	}

	private static final int COLOR_ON = Color.parseColor("#6DBA08");
	private static final int COLOR_OFF = Color.parseColor("#CCCCCC");

	private boolean onOrOff;
	private TCToggleChangedListner tcToggleChangedListner;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private RectF rectF = new RectF();

	public TCToggleButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setClickable(true);
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				changeToggle(!onOrOff, true);
			}
		});
	}

	public void setToggle(boolean onOrOff) {
		changeToggle(onOrOff, false);
	}

	public void setOnTCToggleChangedListner(TCToggleChangedListner tcToggleChangedListner) {
		this.tcToggleChangedListner = tcToggleChangedListner;
	}

	private void changeToggle(boolean onOrOff, boolean fromTouchOrSet) {
		this.onOrOff = onOrOff;
		invalidate();
		if (tcToggleChangedListner != null) {
			tcToggleChangedListner.onCheckedChanged(onOrOff, fromTouchOrSet);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float density = getResources().getDisplayMetrics().density;
		setMeasuredDimension(resolveSize((int) (50 * density) + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
				resolveSize((int) (30 * density) + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		rectF.set(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
		float radius = rectF.height() / 2;
		paint.setColor(onOrOff ? COLOR_ON : COLOR_OFF);
		canvas.drawRoundRect(rectF, radius, radius, paint);
		paint.setColor(Color.WHITE);
		float knobRadius = radius * 0.85f;
		canvas.drawCircle(onOrOff ? rectF.right - radius : rectF.left + radius, rectF.centerY(), knobRadius, paint);
	}
}
