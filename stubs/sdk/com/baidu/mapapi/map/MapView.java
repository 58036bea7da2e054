/*
 * Stand-in for the Baidu map SDK's com.baidu.mapapi.map.MapView: a plain view (no map tiles) that
 * draws what its BaiduMap holds: lines, markers and the "me" point, over a plain background, and
 * loads, i.e. calls the map's load callback, once it first has a size. A tap on a marker goes to the
 * map's OnMarkerClickListener; a drag moves the map. Its children: 0 the drawing surface, 1 the
 * name label, 2 the place of the zoom buttons, an empty view (the app removes child 2).
 */
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.baidu.mapapi.model.LatLng;

import java.util.List;

public class MapView extends FrameLayout {

	private final BaiduMap map;
	private final Surface surface;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean loadStarted;
	private boolean destroyed;

	public MapView(Context context) {
		this(context, null);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		map = new BaiduMap(this);

		surface = new Surface(context);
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

	void refresh() {
		surface.postInvalidate();
	}

	private class Surface extends View {

		private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final int touchSlop;
		private float downX;
		private float downY;
		private float lastX;
		private float lastY;
		private boolean dragging;

		Surface(Context context) {
			super(context);
			touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		}

		@Override
		protected void onDraw(Canvas canvas) {
			canvas.drawColor(Color.rgb(0xF2, 0xEF, 0xE9));
			Projection projection = map.getProjection();
			if (projection == null) {
				return;
			}
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(6);
			for (Polyline polyline : map.polylines()) {
				Path path = new Path();
				List<LatLng> points = polyline.getPoints();
				for (int i = 0; i < points.size(); i++) {
					Point p = projection.toScreenLocation(points.get(i));
					if (i == 0) {
						path.moveTo(p.x, p.y);
					} else {
						path.lineTo(p.x, p.y);
					}
				}
				paint.setColor(polyline.getColor());
				canvas.drawPath(path, paint);
			}
			paint.setStyle(Paint.Style.FILL);
			for (Marker marker : map.markersBottomUp()) {
				Point p = projection.toScreenLocation(marker.getPosition());
				Bitmap icon = marker.getIcon().bitmap(getResources());
				if (icon != null && !icon.isRecycled()) {
					drawClipped(canvas, icon, p.x - icon.getWidth() / 2, p.y - icon.getHeight());
				}
			}
			MyLocationData me = map.getLocationData();
			if (map.isMyLocationEnabled() && me != null) {
				Point p = projection.toScreenLocation(new LatLng(me.latitude, me.longitude));
				paint.setColor(0x403385FF);
				canvas.drawCircle(p.x, p.y, Math.max(8, projection.metresToPixels(me.accuracy)), paint);
				paint.setColor(0xFF3385FF);
				canvas.drawCircle(p.x, p.y, 8, paint);
			}
		}

		/** Only the part inside the view is drawn (whole bitmaps only: Robolectric's canvas needs that). */
		private void drawClipped(Canvas canvas, Bitmap bitmap, int left, int top) {
			int x0 = Math.max(0, -left);
			int y0 = Math.max(0, -top);
			int x1 = Math.min(bitmap.getWidth(), getWidth() - left);
			int y1 = Math.min(bitmap.getHeight(), getHeight() - top);
			if (x1 <= x0 || y1 <= y0) {
				return;
			}
			if (x0 == 0 && y0 == 0 && x1 == bitmap.getWidth() && y1 == bitmap.getHeight()) {
				canvas.drawBitmap(bitmap, left, top, null);
			} else {
				canvas.drawBitmap(Bitmap.createBitmap(bitmap, x0, y0, x1 - x0, y1 - y0), left + x0, top + y0, null);
			}
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				downX = lastX = event.getX();
				downY = lastY = event.getY();
				dragging = false;
				return true;
			case MotionEvent.ACTION_MOVE:
				if (!dragging && (Math.abs(event.getX() - downX) > touchSlop || Math.abs(event.getY() - downY) > touchSlop)) {
					dragging = true;
				}
				Projection projection = map.getProjection();
				if (dragging && projection != null) {
					LatLng target = projection.fromScreenLocation(new Point(
							Math.round(getWidth() / 2f - (event.getX() - lastX)), Math.round(getHeight() / 2f - (event.getY() - lastY))));
					map.setStatus(target, map.getMapStatus().zoom);
					lastX = event.getX();
					lastY = event.getY();
				}
				return true;
			case MotionEvent.ACTION_UP:
				if (!dragging) {
					map.onTap(Math.round(event.getX()), Math.round(event.getY()));
				}
				return true;
			default:
				return true;
			}
		}
	}
}
