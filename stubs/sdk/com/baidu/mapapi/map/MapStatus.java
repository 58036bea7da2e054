/*
 * Stand-in for the Baidu map SDK's com.baidu.mapapi.map.MapStatus: where the map looks, its centre
 * (BD-09) and its zoom level (3 = the world, 21 = a street corner).
 */
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class MapStatus {

	public final LatLng target;
	public final float zoom;

	MapStatus(LatLng target, float zoom) {
		this.target = target;
		this.zoom = zoom;
	}
}
