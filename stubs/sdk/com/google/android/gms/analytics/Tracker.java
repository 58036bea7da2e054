/*
 * Nothing is dispatched, unlike Google's tracker, which sends its hits to Analytics.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Google Analytics tracker: keeps the screen name and logs every hit it is sent.
 */
public class Tracker {
	static final String TAG = "GAv4";
	private String screenName;

	Tracker() {
	}

	public void enableAdvertisingIdCollection(boolean enabled) {
		Log.i(TAG, "enableAdvertisingIdCollection " + enabled);
	}

	public void setScreenName(String screenName) {
		this.screenName = screenName;
	}

	public void send(Map<String, String> hit) {
		Map<String, String> params = new HashMap<String, String>(hit);
		if (screenName != null) {
			params.put("screenName", screenName);
		}
		Log.i(TAG, "send " + params);
	}
}
