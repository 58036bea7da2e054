/*
 * Part of the stand-ins for the Baidu location and search SDKs (not a class of any Baidu SDK): the
 * small list of places they work on, read once from poi.txt beside this file on the class path
 * (/com/baidu/standin/poi.txt, copied there by the pom), the great-circle distance and the hand-over
 * of their answers to the main thread, where the SDKs call their listeners.
 */
package com.baidu.standin;

import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public final class Places {

	public static final class Place {
		public final String name;
		public final String address;
		/** GCJ-02 degrees. */
		public final double latitude;
		public final double longitude;
		/** The city's names; the first one is the one the location stand-in reports. */
		public final String[] cityNames;

		Place(String name, String address, double latitude, double longitude, String[] cityNames) {
			this.name = name;
			this.address = address;
			this.latitude = latitude;
			this.longitude = longitude;
			this.cityNames = cityNames;
		}

		/** A city name matches one of the place's, ignoring case and a trailing 市. */
		public boolean isInCity(String city) {
			if (city == null) {
				return false;
			}
			for (String cityName : cityNames) {
				if (normalize(cityName).equals(normalize(city))) {
					return true;
				}
			}
			return false;
		}

		/** A non-blank keyword found in the name or the address, ignoring case. */
		public boolean matches(String keyword) {
			if (keyword == null || keyword.trim().length() == 0) {
				return false;
			}
			String k = keyword.trim().toLowerCase(Locale.ROOT);
			return name.toLowerCase(Locale.ROOT).contains(k) || address.toLowerCase(Locale.ROOT).contains(k);
		}

		private static String normalize(String city) {
			String c = city.trim().toLowerCase(Locale.ROOT);
			return c.endsWith("市") ? c.substring(0, c.length() - 1) : c;
		}
	}

	private static final double EARTH_RADIUS = 6371000;

	private static List<Place> places;
	private static Handler mainHandler;

	private Places() {
	}

	public static synchronized List<Place> all() {
		if (places == null) {
			places = Collections.unmodifiableList(read());
		}
		return places;
	}

	/** The place nearest to a GCJ-02 point, or null when the list is empty. */
	public static Place nearest(double latitude, double longitude) {
		Place nearest = null;
		double min = Double.MAX_VALUE;
		for (Place place : all()) {
			double d = distance(latitude, longitude, place.latitude, place.longitude);
			if (d < min) {
				min = d;
				nearest = place;
			}
		}
		return nearest;
	}

	/** Great-circle distance in metres (haversine). */
	public static double distance(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLng = Math.toRadians(lng2 - lng1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
				* Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 2 * EARTH_RADIUS * Math.asin(Math.min(1, Math.sqrt(a)));
	}

	/** Runs the answer later on the main thread, as the SDKs deliver theirs. */
	public static synchronized void post(Runnable answer) {
		if (mainHandler == null || mainHandler.getLooper() != Looper.getMainLooper()) {
			mainHandler = new Handler(Looper.getMainLooper());
		}
		mainHandler.post(answer);
	}

	private static List<Place> read() {
		List<Place> list = new ArrayList<Place>();
		InputStream in = Places.class.getResourceAsStream("poi.txt");
		if (in == null) {
			throw new IllegalStateException("/com/baidu/standin/poi.txt is not on the class path");
		}
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				if (line.trim().length() == 0 || line.startsWith("#")) {
					continue;
				}
				String[] f = line.split("\t");
				list.add(new Place(f[0], f[1], Double.parseDouble(f[2]), Double.parseDouble(f[3]), f[4].split("\\|")));
			}
			reader.close();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return list;
	}
}
