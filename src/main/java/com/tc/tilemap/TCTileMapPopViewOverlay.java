/*
 * Keeps one child view of the map view at a map point plus a pixel offset, and moves it along with
 * the map. The view is added hidden. showPopView stores the anchor, measures the view and may
 * recentre the map. Each refresh from the map view then writes the position and measured size into
 * the AbsoluteLayout params. getWidth and getHeight measure afresh on every call, so sizes follow
 * the current content.
 */
package com.tc.tilemap;

import android.graphics.Point;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.AbsoluteLayout;

/**
 * 地图上的气泡: popView 作为 TCTileMapView 的子 view(按钮能收到点击), 放在锚点的屏幕位置加偏移处, 随地图移动.
 * 宽高按内容即时测量, 最大宽、最大高为 0 时不限制.
 */
public abstract class TCTileMapPopViewOverlay extends TCTileMapBaseViewOverlay {
	private final View popView;
	private final int maxWidth;
	private final int maxHeight;
	private int offsetX;
	private int offsetY;
	private int mapX;
	private int mapY;
	private Object tag;

	public TCTileMapPopViewOverlay(View popView, int maxWidth, int maxHeight) {
		this.popView = popView;
		this.maxWidth = maxWidth;
		this.maxHeight = maxHeight;
	}

	/**
	 * 按当前大小设置偏移; showPopView 时调用(不在构造函数中调用).
	 */
	protected abstract void initOffset();

	public void setOffset(int offsetX, int offsetY) {
		this.offsetX = offsetX;
		this.offsetY = offsetY;
	}

	public int getWidth() {
		measure();
		return popView.getMeasuredWidth();
	}

	public int getHeight() {
		measure();
		return popView.getMeasuredHeight();
	}

	public int getVisibility() {
		return popView.getVisibility();
	}

	public void setTag(Object tag) {
		this.tag = tag;
	}

	public Object getTag() {
		return tag;
	}

	/**
	 * 在地图点 (mapX, mapY) 显示气泡; 气泡不完全在地图可见范围内时, 地图移到气泡.
	 */
	public void showPopView(TCTileMapView tcTileMapView, int mapX, int mapY) {
		this.mapX = mapX;
		this.mapY = mapY;
		popView.setVisibility(View.VISIBLE);
		// Runs after the view is made visible and before the position is computed, because the fit
		// check below uses the offsets it sets.
		initOffset();
		int w = getWidth(), h = getHeight();
		Point point = tcTileMapView.map2Screen(mapX, mapY);
		point.offset(offsetX, offsetY);
		// Skipped while the map has no width yet, since every position would then count as off
		// screen.
		if (tcTileMapView.getWidth() > 0
				&& (point.x < 0 || point.y < 0
						|| point.x + w > tcTileMapView.getWidth() || point.y
						+ h > tcTileMapView.getHeight())) {
			// Centres the map on the middle of the bubble; refresh then places it.
			float scale = tcTileMapView.getScale();
			// Offsets are in pixels, so dividing by the scale turns them into map units. At scale
			// 0.25, with offset (-50, -120) and a 100x100 bubble, the new centre is (mapX + 0,
			// mapY - 70 / 0.25) = (mapX, mapY - 280).
			tcTileMapView.setCenter(mapX + (int) ((offsetX + w / 2) / scale),
					mapY + (int) ((offsetY + h / 2) / scale), true);
		}
		refresh(tcTileMapView);
	}

	public void hidePopView() {
		popView.setVisibility(View.GONE);
	}

	@Override
	protected void onAdd2TCTileMapView(TCTileMapView tcTileMapView) {
		popView.setVisibility(View.GONE);
		tcTileMapView.addView(popView, new AbsoluteLayout.LayoutParams(
				AbsoluteLayout.LayoutParams.WRAP_CONTENT,
				AbsoluteLayout.LayoutParams.WRAP_CONTENT, 0, 0));
	}

	@Override
	protected void refresh(TCTileMapView tcTileMapView) {
		// An INVISIBLE view stays where it was, just as a GONE one does.
		if (popView.getVisibility() != View.VISIBLE)
			return;
		Point point = tcTileMapView.map2Screen(mapX, mapY);
		AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams) popView
				.getLayoutParams();
		params.x = point.x + offsetX;
		params.y = point.y + offsetY;
		// The layout pass uses the size measured against the limits.
		params.width = getWidth();
		params.height = getHeight();
		popView.requestLayout();
	}

	@Override
	protected void onRemoveFromTCTileMapView(TCTileMapView tcTileMapView) {
		tcTileMapView.removeView(popView);
	}

	private void measure() {
		popView.measure(maxWidth > 0 ? MeasureSpec.makeMeasureSpec(maxWidth,
				MeasureSpec.AT_MOST) : MeasureSpec.makeMeasureSpec(0,
				MeasureSpec.UNSPECIFIED), maxHeight > 0 ? MeasureSpec
				.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST) : MeasureSpec
				.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
	}
}
