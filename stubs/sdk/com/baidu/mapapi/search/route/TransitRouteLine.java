/*
 * Stand-in for the Baidu search SDK's com.baidu.mapapi.search.route.TransitRouteLine: a planned
 * public transport route, its steps with the vehicle taken and the node where it is left. The
 * stand-in has no transit data, so its RoutePlanSearch never builds one.
 */
package com.baidu.mapapi.search.route;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.RouteLine;
import com.baidu.mapapi.search.core.RouteNode;
import com.baidu.mapapi.search.core.RouteStep;
import com.baidu.mapapi.search.core.VehicleInfo;

import java.util.List;

public class TransitRouteLine extends RouteLine<TransitRouteLine.TransitStep> {

	TransitRouteLine(RouteNode starting, RouteNode terminal, List<TransitStep> steps) {
		super(starting, terminal, steps);
	}

	public static class TransitStep extends RouteStep {

		private final VehicleInfo vehicleInfo;
		private final RouteNode exit;

		TransitStep(List<LatLng> wayPoints, VehicleInfo vehicleInfo, RouteNode exit) {
			super(wayPoints);
			this.vehicleInfo = vehicleInfo;
			this.exit = exit;
		}

		/** Null for a walking step. */
		public VehicleInfo getVehicleInfo() {
			return vehicleInfo;
		}

		public RouteNode getExit() {
			return exit;
		}
	}
}
