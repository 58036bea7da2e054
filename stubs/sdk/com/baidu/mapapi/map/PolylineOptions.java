/*
 * Stand-in for the Baidu map SDK's com.baidu.mapapi.map.PolylineOptions: a line through points in
 * one colour (the route overlay helpers draw their routes with it).
 */
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class PolylineOptions extends OverlayOptions {

	private List<LatLng> points;
	private int color = 0xFF3385FF;

	public PolylineOptions points(List<LatLng> points) {
		this.points = points;
		return this;
	}

	public PolylineOptions color(int color) {
		this.color = color;
		return this;
	}

	@Override
	Overlay createOverlay() {
		if (points == null || points.size() < 2) {
			throw new IllegalArgumentException("a polyline needs two points or more");
		}
		return new Polyline(new ArrayList<LatLng>(points), color);
	}
}
