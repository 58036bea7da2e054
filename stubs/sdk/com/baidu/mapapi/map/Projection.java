/*
 * Stand-in for the Baidu map SDK's com.baidu.mapapi.map.Projection: turns BD-09 points into pixels
 * of the MapView, for the current map status (Web Mercator, a world 256 * 2^zoom pixels
 * wide). BaiduMap gives one only once the map has loaded.
 */
package com.baidu.mapapi.map;

import android.graphics.Point;

import com.baidu.mapapi.model.LatLng;

public class Projection {

	private final MapStatus status;
	private final int width;
	private final int height;

	Projection(MapStatus status, int width, int height) {
		this.status = status;
		this.width = width;
		this.height = height;
	}

	public Point toScreenLocation(LatLng point) {
		double scale = worldSize(status.zoom);
		double x = (mercatorX(point.longitude) - mercatorX(status.target.longitude)) * scale + width / 2.0;
		double y = (mercatorY(point.latitude) - mercatorY(status.target.latitude)) * scale + height / 2.0;
		return new Point((int) Math.round(x), (int) Math.round(y));
	}

	static double worldSize(float zoom) {
		return 256 * Math.pow(2, zoom);
	}

	/** 0 at 180° west to 1 at 180° east. */
	static double mercatorX(double longitude) {
		return (longitude + 180) / 360;
	}

	/** 0 at the north edge to 1 at the south edge. */
	static double mercatorY(double latitude) {
		double phi = Math.toRadians(latitude);
		return (1 - Math.log(Math.tan(phi) + 1 / Math.cos(phi)) / Math.PI) / 2;
	}
}
