/*
 * Stand-in for the Baidu map SDK's com.baidu.mapapi.map.MapView: a plain view (no map is drawn) that
 * holds its BaiduMap's overlays and loads, i.e. calls the map's load callback, once it first has a
 * size. A tap on a marker goes to the map's OnMarkerClickListener. Its children: 0 the surface that
 * takes the taps, 1 the name label, 2 the place of the zoom buttons, an empty view (the app removes
 * child 2).
 */
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

public class MapView extends FrameLayout {

	private final BaiduMap map;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean loadStarted;
	private boolean destroyed;

	public MapView(Context context) {
		this(context, null);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		map = new BaiduMap(this);

		View surface = new View(context);
		surface.setBackgroundColor(Color.rgb(0xF2, 0xEF, 0xE9));
		surface.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getActionMasked() == MotionEvent.ACTION_UP) {
					map.onTap(Math.round(event.getX()), Math.round(event.getY()));
				}
				return true;
			}
		});
		addView(surface, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		TextView label = new TextView(context);
		label.setText("Baidu map stand-in");
		label.setTextColor(Color.GRAY);
		label.setTextSize(10);
		addView(label, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.LEFT));

		addView(new View(context), new LayoutParams(0, 0));
	}

	public BaiduMap getMap() {
		return map;
	}

	public void onDestroy() {
		destroyed = true;
		map.clear();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (!loadStarted && w > 0 && h > 0) {
			loadStarted = true;
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (!destroyed) {
						map.onLoaded();
					}
				}
			});
		}
	}
}
