/*
 * Stacks a background image and a needle image in a FrameLayout and rotates the needle to follow
 * the orientation sensor's heading. The drawables come from the compass_src and compass_background
 * attributes, or from default resources when those are absent. The sensor listener is registered
 * when the view is attached and unregistered when it is detached, so rotation runs only while the
 * view is in a window. Each reading animates the needle from the previous angle to the negated new
 * heading.
 */
package com.tc.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.tc.R;

public class TCCompass extends FrameLayout {
	private FrameLayout.LayoutParams layoutParams;
	private ImageView compassImage, compassBackgroundImage;
	private Drawable compassDrawable, compassBackgroundDrawable;
	private SensorManager sensorManager;
	private Sensor sensor;
	private MySensorListener mySensorListener;

	public TCCompass(Context context) {
		this(context, null);
	}

	public TCCompass(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public TCCompass(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs, defStyle);
	}

	private void init(Context context, AttributeSet attrs, int defStyle) {
		final TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.TCCompass, defStyle, 0);
		// Iterates only over the attributes actually set in XML, so the drawables stay null when
		// omitted.
		for (int i = 0, N = array.getIndexCount(); i < N; i++) {
			int attr = array.getIndex(i);
			switch (attr) {
				case R.styleable.TCCompass_compass_src: {
					compassDrawable = array.getDrawable(i);
					break;
				}
				case R.styleable.TCCompass_compass_background: {
					compassBackgroundDrawable = array.getDrawable(i);
					break;
				}
			}
		}
		// Reads are finished here; the TypedArray must not be used after recycle.
		array.recycle();
		
		if(compassDrawable==null){
			compassDrawable = getResources().getDrawable(R.drawable.tc_compass);
		}
		if(compassBackgroundDrawable==null){
			compassBackgroundDrawable = getResources().getDrawable(R.drawable.tc_compass_bg);
		}
		
		// Both images use the width and height from the same attrs, and the background is added
		// first so the needle draws on top of it.
		layoutParams = new FrameLayout.LayoutParams(context, attrs);
		compassBackgroundImage = new ImageView(context, attrs);
		compassBackgroundImage.setImageDrawable(compassBackgroundDrawable);
		compassBackgroundImage.setLayoutParams(layoutParams);
		addView(compassBackgroundImage, layoutParams.width, layoutParams.height);
		compassImage = new ImageView(context, attrs);
		compassImage.setImageDrawable(compassDrawable);
		compassImage.setLayoutParams(layoutParams);
		addView(compassImage, layoutParams.width, layoutParams.height);

		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		// The orientation sensor's values[0] is the heading in degrees from north.
		sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
		mySensorListener = new MySensorListener();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		// SENSOR_DELAY_GAME gives frequent updates while the view is attached.
		sensorManager.registerListener(mySensorListener, sensor, SensorManager.SENSOR_DELAY_GAME);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		if (sensorManager != null) {// 注销传感器监听
			// Unregistering on detach stops readings and keeps the listener from animating a view
			// that is no longer shown.
			sensorManager.unregisterListener(mySensorListener);
		}
	}

	private class MySensorListener implements SensorEventListener {
		/**
		 * End angle of the last animation, so the next one starts where the needle was left.
		 */
		float preDegress = 0;

		@Override
		public void onSensorChanged(SensorEvent event) {
			float degree = event.values[0];

			// Rotates around the image centre to the negated heading so the needle turns against
			// the device, e.g. heading 90 ends at -90.
			Animation myAnimation_Rotate = new RotateAnimation(preDegress, -degree, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			myAnimation_Rotate.setDuration(200);
			compassImage.startAnimation(myAnimation_Rotate);
			preDegress = -degree;
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	}
}
