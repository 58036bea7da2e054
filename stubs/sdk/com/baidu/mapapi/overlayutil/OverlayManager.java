/*
 * Stand-in for com.baidu.mapapi.overlayutil.OverlayManager, a helper Baidu ships as sample source
 * with its map SDK: a group of overlays a subclass describes (getOverlayOptions), put on a BaiduMap
 * and taken off together, and the map fitted to them. It listens for marker clicks itself when set
 * as the map's listener; unless a subclass says otherwise, it leaves the tap to others.
 */
package com.baidu.mapapi.overlayutil;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.Polyline;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
import com.baidu.mapapi.search.core.RouteLine;
import com.baidu.mapapi.search.core.RouteStep;

import java.util.ArrayList;
import java.util.List;

public abstract class OverlayManager implements BaiduMap.OnMarkerClickListener {

	private final BaiduMap map;
	private final List<Overlay> overlays = new ArrayList<Overlay>();

	public OverlayManager(BaiduMap baiduMap) {
		this.map = baiduMap;
	}

	public abstract List<OverlayOptions> getOverlayOptions();

	@Override
	public boolean onMarkerClick(Marker marker) {
		return false;
	}

	/** Puts the overlays on the map, in place of the ones this manager put there before. */
	public void addToMap() {
		if (map == null) {
			return;
		}
		removeFromMap();
		List<OverlayOptions> options = getOverlayOptions();
		if (options != null) {
			for (OverlayOptions option : options) {
				overlays.add(map.addOverlay(option));
			}
		}
	}

	public void removeFromMap() {
		for (Overlay overlay : overlays) {
			overlay.remove();
		}
		overlays.clear();
	}

	/** Centres the map on the overlays, at the closest zoom that shows them all. */
	public void zoomToSpan() {
		if (map == null || overlays.isEmpty()) {
			return;
		}
		// Polyline points count toward the box here as well as marker positions, while the SDK's
		// sample OverlayManager fits the map to its markers only.
		LatLngBounds.Builder builder = new LatLngBounds.Builder();
		for (Overlay overlay : overlays) {
			if (overlay instanceof Marker) {
				builder.include(((Marker) overlay).getPosition());
			} else if (overlay instanceof Polyline) {
				for (LatLng point : ((Polyline) overlay).getPoints()) {
					builder.include(point);
				}
			}
		}
		map.animateMapStatus(MapStatusUpdateFactory.newLatLngBounds(builder.build()));
	}

	/** A route as the route overlays draw it: its line, a green start and a red end marker. */
	static List<OverlayOptions> routeOptions(RouteLine<? extends RouteStep> line, int color) {
		// The ends are plain drawn dots in this stub, while the SDK's sample route overlays mark
		// them with bundled start and end icons.
		List<OverlayOptions> options = new ArrayList<OverlayOptions>();
		if (line == null) {
			return options;
		}
		List<LatLng> points = new ArrayList<LatLng>();
		points.add(line.getStarting().getLocation());
		if (line.getAllStep() != null) {
			for (RouteStep step : line.getAllStep()) {
				points.addAll(step.getWayPoints());
			}
		}
		points.add(line.getTerminal().getLocation());
		options.add(new PolylineOptions().points(points).color(color));
		options.add(new MarkerOptions().position(line.getStarting().getLocation()).icon(dot(0xFF2DB84D)).zIndex(1));
		options.add(new MarkerOptions().position(line.getTerminal().getLocation()).icon(dot(0xFFE5413C)).zIndex(1));
		return options;
	}

	private static BitmapDescriptor dot(int color) {
		Bitmap bitmap = Bitmap.createBitmap(24, 24, Bitmap.Config.ARGB_8888);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(color);
		new Canvas(bitmap).drawCircle(12, 12, 11, paint);
		return BitmapDescriptorFactory.fromBitmap(bitmap);
	}
}
