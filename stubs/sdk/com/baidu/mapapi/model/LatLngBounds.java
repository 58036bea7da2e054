/*
 * Stand-in for the Baidu map SDK's com.baidu.mapapi.model.LatLngBounds: the box around a set of
 * points, built with its Builder (used by the overlay helpers to fit the map to their overlays).
 */
package com.baidu.mapapi.model;

public class LatLngBounds {

	public final LatLng northeast;
	public final LatLng southwest;

	private LatLngBounds(LatLng northeast, LatLng southwest) {
		this.northeast = northeast;
		this.southwest = southwest;
	}

	public LatLng getCenter() {
		return new LatLng((northeast.latitude + southwest.latitude) / 2, (northeast.longitude + southwest.longitude) / 2);
	}

	public static class Builder {

		private double north = -Double.MAX_VALUE;
		private double east = -Double.MAX_VALUE;
		private double south = Double.MAX_VALUE;
		private double west = Double.MAX_VALUE;

		public Builder include(LatLng point) {
			north = Math.max(north, point.latitude);
			south = Math.min(south, point.latitude);
			east = Math.max(east, point.longitude);
			west = Math.min(west, point.longitude);
			return this;
		}

		/** Null when no point was included. */
		public LatLngBounds build() {
			if (south > north) {
				return null;
			}
			return new LatLngBounds(new LatLng(north, east), new LatLng(south, west));
		}
	}
}
