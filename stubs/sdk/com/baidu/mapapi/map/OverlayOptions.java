/*
 * Stand-in for the Baidu map SDK's com.baidu.mapapi.map.OverlayOptions: what to draw on the map,
 * handed to BaiduMap.addOverlay, which makes the Overlay from it.
 */
package com.baidu.mapapi.map;

public abstract class OverlayOptions {

	abstract Overlay createOverlay();
}
