/*
 * Stand-in for the Baidu map SDK's com.baidu.mapapi.utils.CoordinateConverter: converts a point
 * from the common Chinese map system (COMMON, GCJ-02) to Baidu's BD-09, with the public GCJ-02 to
 * BD-09 formula. CMData converts the city box and every station with it, and the location and POI
 * stand-ins report BD-09 through it too, so all of them agree.
 */
package com.baidu.mapapi.utils;

import com.baidu.mapapi.model.LatLng;

public class CoordinateConverter {

	/**
	 * Only COMMON here; Baidu's CoordType also offers GPS.
	 */
	public enum CoordType {
		COMMON
	}

	private static final double X_PI = Math.PI * 3000.0 / 180.0;

	private CoordType from;
	private LatLng coord;

	public CoordinateConverter from(CoordType from) {
		this.from = from;
		return this;
	}

	public CoordinateConverter coord(LatLng coord) {
		this.coord = coord;
		return this;
	}

	/** The BD-09 point, or null when no source type or point was given. */
	public LatLng convert() {
		if (from == null || coord == null) {
			return null;
		}
		double x = coord.longitude;
		double y = coord.latitude;
		double z = Math.sqrt(x * x + y * y) + 0.00002 * Math.sin(y * X_PI);
		double theta = Math.atan2(y, x) + 0.000003 * Math.cos(x * X_PI);
		return new LatLng(z * Math.sin(theta) + 0.006, z * Math.cos(theta) + 0.0065);
	}
}
