package com.tc.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.tc.R;

/**
 * 横向进度条：进度部分画 proresss_image（is_animation 时画 proresss_animation 并播放），
 * 上面再盖一层整条的 cover_image
 */
public class TCProgressBar extends View {

	private Drawable progressDrawable;
	private Drawable coverDrawable;
	/**
	 * 0 - 100
	 */
	private float progress;

	public TCProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TCProgressBar);
		boolean isAnimation = a.getBoolean(R.styleable.TCProgressBar_is_animation, false);
		progressDrawable = a.getDrawable(isAnimation ? R.styleable.TCProgressBar_proresss_animation
				: R.styleable.TCProgressBar_proresss_image);
		coverDrawable = a.getDrawable(R.styleable.TCProgressBar_cover_image);
		a.recycle();
		if (progressDrawable != null) {
			progressDrawable.setCallback(this);
		}
	}

	public void setProgress(float progress) {
		this.progress = Math.max(0, Math.min(100, progress));
		invalidate();
	}

	@Override
	protected boolean verifyDrawable(Drawable who) {
		return who == progressDrawable || super.verifyDrawable(who);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (progressDrawable instanceof Animatable) {
			((Animatable) progressDrawable).start();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		if (progressDrawable instanceof Animatable) {
			((Animatable) progressDrawable).stop();
		}
		super.onDetachedFromWindow();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int left = getPaddingLeft();
		int top = getPaddingTop();
		int right = getWidth() - getPaddingRight();
		int bottom = getHeight() - getPaddingBottom();
		if (progressDrawable != null && progress > 0) {
			progressDrawable.setBounds(left, top, left + (int) ((right - left) * progress / 100), bottom);
			progressDrawable.draw(canvas);
		}
		if (coverDrawable != null) {
			coverDrawable.setBounds(left, top, right, bottom);
			coverDrawable.draw(canvas);
		}
	}
}
