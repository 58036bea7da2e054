/*
 * Stand-in for com.baidu.mapapi.overlayutil.TransitRouteOverlay, a helper Baidu ships as sample source
 * with its map SDK: draws a planned public transport route on a BaiduMap, its line with a start and an end marker.
 */
package com.baidu.mapapi.overlayutil;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.search.route.TransitRouteLine;

import java.util.List;

public class TransitRouteOverlay extends OverlayManager {

	private TransitRouteLine line;

	public TransitRouteOverlay(BaiduMap baiduMap) {
		super(baiduMap);
	}

	public void setData(TransitRouteLine line) {
		this.line = line;
	}

	@Override
	public List<OverlayOptions> getOverlayOptions() {
		return routeOptions(line, 0xFF8E44AD);
	}
}
