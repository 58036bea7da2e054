/*
 * Stand-in for the Baidu location SDK's com.baidu.location.BDLocation: one fix as LocationClient
 * reports it. A failed fix has Double.MIN_VALUE as latitude and longitude.
 */
package com.baidu.location;

public class BDLocation {

	private final double latitude;
	private final double longitude;
	private final float radius;
	private final String city;
	private final String addrStr;

	BDLocation(double latitude, double longitude, float radius, String city, String addrStr) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.radius = radius;
		this.city = city;
		this.addrStr = addrStr;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	/** Accuracy in metres. */
	public float getRadius() {
		return radius;
	}

	/** The city, when the option asked for the address; "" when the place is unknown. */
	public String getCity() {
		return city;
	}

	/** The address, when the option asked for it; "" when the place is unknown. */
	public String getAddrStr() {
		return addrStr;
	}
}
