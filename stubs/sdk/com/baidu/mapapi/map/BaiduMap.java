/*
 * Stand-in for the Baidu map SDK's com.baidu.mapapi.map.BaiduMap: the state behind a MapView. It
 * keeps the overlays it is given (markers and lines), the map status (centre and zoom), the "me"
 * point, calls the load callback once the view has a size, and hands a tap on a marker to the
 * OnMarkerClickListener. Nothing is drawn: the view is a plain stand-in.
 */
package com.baidu.mapapi.map;

import android.graphics.Bitmap;
import android.graphics.Point;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BaiduMap {

	public interface OnMapLoadedCallback {
		void onMapLoaded();
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	static final float MIN_ZOOM = 3;
	static final float MAX_ZOOM = 21;
	/** Hit box of a marker whose picture cannot be drawn. */
	private static final int DEFAULT_MARKER_SIZE = 24;

	private final MapView view;
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private MapStatus status = new MapStatus(new LatLng(0, 0), 12);
	private OnMapLoadedCallback onMapLoadedCallback;
	private OnMarkerClickListener onMarkerClickListener;
	private boolean myLocationEnabled;
	private MyLocationData myLocationData;
	private boolean loaded;

	BaiduMap(MapView view) {
		this.view = view;
	}

	public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
		this.onMapLoadedCallback = callback;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		this.onMarkerClickListener = listener;
	}

	public synchronized Overlay addOverlay(OverlayOptions options) {
		Overlay overlay = options.createOverlay();
		overlay.map = this;
		overlays.add(overlay);
		return overlay;
	}

	synchronized void removeOverlay(Overlay overlay) {
		overlays.remove(overlay);
		overlay.map = null;
	}

	/** Removes every overlay. */
	public synchronized void clear() {
		for (Overlay overlay : overlays) {
			overlay.map = null;
		}
		overlays.clear();
	}

	/** Stand-in only: the overlays on the map, in the order they were added. */
	public synchronized List<Overlay> getOverlays() {
		return Collections.unmodifiableList(new ArrayList<Overlay>(overlays));
	}

	public MapStatus getMapStatus() {
		return status;
	}

	/** Applied at once (the stand-in does not animate). */
	public void animateMapStatus(MapStatusUpdate update) {
		if (update.bounds == null) {
			setStatus(update.target, update.zoom);
			return;
		}
		LatLngBounds bounds = update.bounds;
		float zoom = status.zoom;
		double dx = Math.abs(Projection.mercatorX(bounds.northeast.longitude) - Projection.mercatorX(bounds.southwest.longitude));
		double dy = Math.abs(Projection.mercatorY(bounds.northeast.latitude) - Projection.mercatorY(bounds.southwest.latitude));
		if (view.getWidth() > 0 && view.getHeight() > 0 && (dx > 0 || dy > 0)) {
			// the closest zoom at which the box takes at most 80 % of the view each way
			double fit = MAX_ZOOM;
			if (dx > 0) {
				fit = Math.min(fit, Math.log(view.getWidth() * 0.8 / (256 * dx)) / Math.log(2));
			}
			if (dy > 0) {
				fit = Math.min(fit, Math.log(view.getHeight() * 0.8 / (256 * dy)) / Math.log(2));
			}
			zoom = (float) fit;
		}
		setStatus(bounds.getCenter(), zoom);
	}

	void setStatus(LatLng target, float zoom) {
		status = new MapStatus(target, Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom)));
	}

	public void setMyLocationEnabled(boolean enabled) {
		this.myLocationEnabled = enabled;
	}

	public boolean isMyLocationEnabled() {
		return myLocationEnabled;
	}

	public void setMyLocationData(MyLocationData data) {
		this.myLocationData = data;
	}

	public MyLocationData getLocationData() {
		return myLocationData;
	}

	/** Null until the map has loaded. */
	public Projection getProjection() {
		return loaded ? new Projection(status, view.getWidth(), view.getHeight()) : null;
	}

	/** Called by the MapView when it first has a size. */
	void onLoaded() {
		loaded = true;
		if (onMapLoadedCallback != null) {
			onMapLoadedCallback.onMapLoaded();
		}
	}

	/** A tap at view pixel (x, y): the top marker whose picture is there goes to the listener. */
	boolean onTap(int x, int y) {
		Projection projection = getProjection();
		if (projection == null || onMarkerClickListener == null) {
			return false;
		}
		List<Marker> markers = markersBottomUp();
		for (int i = markers.size() - 1; i >= 0; i--) {
			Marker marker = markers.get(i);
			Point p = projection.toScreenLocation(marker.getPosition());
			Bitmap icon = marker.getIcon().bitmap(view.getResources());
			int w = icon == null ? DEFAULT_MARKER_SIZE : icon.getWidth();
			int h = icon == null ? DEFAULT_MARKER_SIZE : icon.getHeight();
			if (x >= p.x - w / 2 && x <= p.x + w - w / 2 && y >= p.y - h && y <= p.y) {
				return onMarkerClickListener.onMarkerClick(marker);
			}
		}
		return false;
	}

	/** The markers in drawing order: by zIndex, then as added. */
	synchronized List<Marker> markersBottomUp() {
		List<Marker> markers = new ArrayList<Marker>();
		for (Overlay overlay : overlays) {
			if (overlay instanceof Marker) {
				markers.add((Marker) overlay);
			}
		}
		Collections.sort(markers, new java.util.Comparator<Marker>() {
			@Override
			public int compare(Marker lhs, Marker rhs) {
				return lhs.getZIndex() < rhs.getZIndex() ? -1 : (lhs.getZIndex() == rhs.getZIndex() ? 0 : 1);
			}
		});
		return markers;
	}
}
