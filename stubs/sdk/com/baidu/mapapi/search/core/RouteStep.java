/*
 * Stand-in for the Baidu search SDK's com.baidu.mapapi.search.core.RouteStep: one leg of a route
 * line, its points, length (metres) and time (seconds).
 */
package com.baidu.mapapi.search.core;

import com.baidu.mapapi.model.LatLng;

import java.util.List;

public class RouteStep {

	private final List<LatLng> wayPoints;
	private final int distance;
	private final int duration;

	protected RouteStep(List<LatLng> wayPoints, int distance, int duration) {
		this.wayPoints = wayPoints;
		this.distance = distance;
		this.duration = duration;
	}

	public List<LatLng> getWayPoints() {
		return wayPoints;
	}

	public int getDistance() {
		return distance;
	}

	public int getDuration() {
		return duration;
	}
}
