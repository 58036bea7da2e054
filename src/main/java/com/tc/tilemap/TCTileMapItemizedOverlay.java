/*
 * Holds an ordered list of TCTileMapOverlayItem icons that the map view draws in its onDraw and
 * hit-tests on single taps. Each change to the list invalidates the attached view. Before
 * onAdd2TCTileMapView, or after onRemoveFromTCTileMapView, the list changes without any redraw.
 * onTap and onItemTap pass the result of a tap through the tapNotHandled flag.
 */
package com.tc.tilemap;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;

import java.util.ArrayList;

/**
 * 一组图标. TCTileMapView 按列表顺序画(后加的在上面), 点击时从最上面的图标往下找.
 */
public class TCTileMapItemizedOverlay<T extends TCTileMapOverlayItem> extends
		TCTileMapBaseViewOverlay {
	private final ArrayList<T> items = new ArrayList<T>();
	private TCTileMapView tcTileMapView;
	/**
	 * onTap sets this to false just before onItemTap, and only the base onItemTap sets it back to
	 * true. Afterwards it tells whether a subclass handled the tap.
	 */
	private boolean tapNotHandled;

	/**
	 * @param items 初始图标; 调用者都传 null, 图标之后用 addTCTileMapOverlayItem(s) 加入
	 */
	public TCTileMapItemizedOverlay(ArrayList<T> items) {
	}

	public void addTCTileMapOverlayItem(T item) {
		items.add(item);
		refresh();
	}

	/**
	 * 复制传入列表中的图标, 之后调用者可以随意改动自己的列表.
	 */
	public void addTCTileMapOverlayItems(ArrayList<T> items) {
		this.items.addAll(items);
		refresh();
	}

	public T getTCTileMapOverlayItem(int index) {
		return items.get(index);
	}

	public void removeTCTileMapOverlayItem(int index) {
		items.remove(index);
		refresh();
	}

	public void clear() {
		items.clear();
		refresh();
	}

	public int size() {
		return items.size();
	}

	public boolean isEmpty() {
		return items.isEmpty();
	}

	/**
	 * 重画.
	 */
	public void refresh() {
		if (tcTileMapView != null)
			tcTileMapView.invalidate();
	}

	/**
	 * 点中第 index 个图标时调用. 不覆盖时点击穿过图标, 交给下面的图标或地图的 onClick.
	 */
	protected void onItemTap(int index) {
		tapNotHandled = true;
	}

	@Override
	protected void onAdd2TCTileMapView(TCTileMapView tcTileMapView) {
		this.tcTileMapView = tcTileMapView;
	}

	@Override
	protected void refresh(TCTileMapView tcTileMapView) {
		tcTileMapView.invalidate();
	}

	@Override
	protected void onRemoveFromTCTileMapView(TCTileMapView tcTileMapView) {
		this.tcTileMapView = null;
	}

	void draw(Canvas canvas, TCTileMapView tcTileMapView) {
		// getDrawer may rebuild a bitmap and change the list's offsets, never the list itself.
		for (int i = 0; i < items.size(); i++) {
			T item = items.get(i);
			if (!item.isVisible())
				continue;
			Bitmap drawer = item.getDrawer();
			if (drawer != null) {
				Point origin = item.getScreenOrigin(tcTileMapView);
				canvas.drawBitmap(drawer, origin.x, origin.y, null);
			}
		}
	}

	/**
	 * 从最上面的图标往下, 把点击交给包含屏幕点 (x, y) 的可见图标. 返回是否有图标处理了这次点击.
	 */
	boolean onTap(TCTileMapView tcTileMapView, int x, int y) {
		for (int i = items.size() - 1; i >= 0; i--) {
			T item = items.get(i);
			if (!item.isVisible())
				continue;
			Bitmap drawer = item.getDrawer();
			if (drawer == null)
				continue;
			Point origin = item.getScreenOrigin(tcTileMapView);
			// The bounds are half-open. An item at origin (100, 50) with a 40x40 bitmap covers x
			// 100 to 139 and y 50 to 89, so a tap at x = 140 misses it.
			if (x >= origin.x && x < origin.x + drawer.getWidth()
					&& y >= origin.y && y < origin.y + drawer.getHeight()) {
				tapNotHandled = false;
				onItemTap(i);
				// An override that skips super.onItemTap leaves the flag false and consumes the
				// tap. Otherwise the search goes on to the items below.
				if (!tapNotHandled)
					return true;
			}
		}
		return false;
	}
}
