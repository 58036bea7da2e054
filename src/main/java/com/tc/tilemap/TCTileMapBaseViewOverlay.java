/*
 * Hooks the map view calls on each overlay, so the overlay can redraw itself or move a child view
 * to fit the current viewport.
 */
package com.tc.tilemap;

/**
 * 瓦片地图上的一层覆盖物. TCTileMapView 在加入时调用 onAdd2TCTileMapView, 每次视口变化(平移、缩放、尺寸变化)
 * 后调用 refresh, release 时调用 onRemoveFromTCTileMapView, 之后不再 refresh.
 */
public abstract class TCTileMapBaseViewOverlay {

	protected abstract void onAdd2TCTileMapView(TCTileMapView tcTileMapView);

	protected abstract void refresh(TCTileMapView tcTileMapView);

	protected abstract void onRemoveFromTCTileMapView(TCTileMapView tcTileMapView);
}
