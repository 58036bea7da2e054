/*
 * Describes one icon: a map point, a pixel offset, and a bitmap looked up in TCBitmap by key. The
 * itemized overlay calls getDrawer and getScreenOrigin on every draw and every tap test.
 * Subclasses supply initDrawer and initOffset, and this class calls both whenever the lookup gives
 * no usable bitmap.
 */
package com.tc.tilemap;

import android.graphics.Bitmap;
import android.graphics.Point;

import com.tc.TCBitmap;

/**
 * 地图上的一个图标: 地图坐标点上画一张位图, 位图左上角在该点的屏幕位置加上偏移(屏幕像素).<br>
 * 位图每次按 mBitmapCacheKey 从 TCBitmap 取; 没有 key、缓存中没有或已被回收时, 用 initDrawer() 重建.
 * 构造函数不调用 initDrawer()/initOffset(), 因为子类的字段此时还没赋值.
 */
public abstract class TCTileMapOverlayItem {
	protected String mBitmapCacheKey;
	private final Point mPoint;
	private int mOffsetX;
	private int mOffsetY;
	private boolean mVisible = true;

	public TCTileMapOverlayItem(Point mapPoint) {
		// Kept by reference, so changing the caller's Point moves the item.
		mPoint = mapPoint;
	}

	public Point getPoint() {
		return mPoint;
	}

	public void setBitmapCacheKey(String key) {
		mBitmapCacheKey = key;
	}

	public void setOffsetX(int offsetX) {
		mOffsetX = offsetX;
	}

	public void setOffsetY(int offsetY) {
		mOffsetY = offsetY;
	}

	/**
	 * 不可见的图标既不画也不响应点击.
	 */
	public void setVisible(boolean visible) {
		mVisible = visible;
	}

	boolean isVisible() {
		return mVisible;
	}

	protected abstract void initOffset();

	protected abstract Bitmap initDrawer();

	/**
	 * 要画的位图, 没有时为 null.
	 */
	Bitmap getDrawer() {
		Bitmap drawer = mBitmapCacheKey == null ? null : TCBitmap
				.getInstance().getBitmap(mBitmapCacheKey);
		if (drawer == null || drawer.isRecycled()) {
			drawer = initDrawer();
			// Runs after initDrawer so the offsets fit the bitmap just built.
			initOffset();
		}
		return drawer == null || drawer.isRecycled() ? null : drawer;
	}

	/**
	 * 位图左上角的屏幕位置.
	 */
	Point getScreenOrigin(TCTileMapView tcTileMapView) {
		Point point = tcTileMapView.map2Screen(mPoint.x, mPoint.y);
		point.offset(mOffsetX, mOffsetY);
		return point;
	}
}
