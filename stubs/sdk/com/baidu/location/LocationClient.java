/*
 * Stand-in for the Baidu location SDK's com.baidu.location.LocationClient. There is no positioning
 * here: the device stands at the point the system property stub.location gives, "lat,lng" in
 * GCJ-02 degrees (the system of the city data), optionally ",city" to name the city; "none" makes
 * every fix fail. Default: 22.2819,114.1581, by Central in Hong Kong.
 * Each requestLocation() on a started client hands one fix to the registered listeners on the main
 * thread, in BD-09 when the option asks for "bd09ll". City and address (only when the option asks
 * for the address) come from the nearest place of the stand-in POI list: the address of a place
 * within 500 m, else the city's name; the city of a place within 50 km; else "".
 */
package com.baidu.location;

import android.content.Context;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.CoordinateConverter;
import com.baidu.standin.Places;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {

	public static final String PROPERTY = "stub.location";
	private static final String DEFAULT_LOCATION = "22.2819,114.1581";

	private static final float RADIUS = 20f;
	private static final double ADDRESS_RANGE = 500;
	private static final double CITY_RANGE = 50000;

	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private LocationClientOption option = new LocationClientOption();
	private boolean started;

	/**
	 * The context is ignored, since this client starts no location service.
	 */
	public LocationClient(Context context) {
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	/**
	 * start() only sets a flag and delivers nothing by itself. Fixes come only from
	 * requestLocation(), whereas the SDK's client also reports on its own at the option's scan
	 * span.
	 */
	public void start() {
		started = true;
	}

	/** Ends the updates: a fix not yet handed over is dropped. */
	public void stop() {
		started = false;
	}

	public void registerLocationListener(BDLocationListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void unRegisterLocationListener(BDLocationListener listener) {
		listeners.remove(listener);
	}

	/** 0 when a fix is on its way, 1 when the client is not started. */
	public int requestLocation() {
		if (!started) {
			return 1;
		}
		final BDLocation location = locate();
		Places.post(new Runnable() {
			@Override
			public void run() {
				if (started) {
					for (BDLocationListener listener : new ArrayList<BDLocationListener>(listeners)) {
						listener.onReceiveLocation(location);
					}
				}
			}
		});
		return 0;
	}

	private BDLocation locate() {
		String setting = System.getProperty(PROPERTY, DEFAULT_LOCATION).trim();
		if (setting.equals("none")) {
			return new BDLocation(Double.MIN_VALUE, Double.MIN_VALUE, 0, null, null);
		}
		String[] f = setting.split(",");
		if (f.length < 2) {
			throw new IllegalArgumentException(PROPERTY + " must be \"lat,lng[,city]\" or \"none\": " + setting);
		}
		double lat = Double.parseDouble(f[0].trim());
		double lng = Double.parseDouble(f[1].trim());

		String city = null;
		String addrStr = null;
		if (option.isNeedAddress) {
			Places.Place nearest = Places.nearest(lat, lng);
			double d = nearest == null ? Double.MAX_VALUE : Places.distance(lat, lng, nearest.latitude, nearest.longitude);
			if (f.length > 2) {
				city = f[2].trim();
			} else {
				city = d <= CITY_RANGE ? nearest.cityNames[0] : "";
			}
			addrStr = d <= ADDRESS_RANGE ? nearest.address : city;
		}

		if ("bd09ll".equals(option.coorType)) {
			LatLng bd = new CoordinateConverter().from(CoordinateConverter.CoordType.COMMON).coord(new LatLng(lat, lng))
					.convert();
			lat = bd.latitude;
			lng = bd.longitude;
		}
		return new BDLocation(lat, lng, RADIUS, city, addrStr);
	}
}
