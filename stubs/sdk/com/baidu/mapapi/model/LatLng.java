/*
 * Stand-in for the Baidu map SDK's com.baidu.mapapi.model.LatLng (the SDK is not served by any
 * registry): a point in degrees, latitude first, in whatever coordinate system the caller uses.
 */
package com.baidu.mapapi.model;

public class LatLng {

	public final double latitude;
	public final double longitude;

	public LatLng(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}
}
