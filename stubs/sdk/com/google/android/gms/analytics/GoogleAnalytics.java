/*
 * The config resource is only logged by name; Google's newTracker sets the tracker up from its
 * settings.
 */
package com.google.android.gms.analytics;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for Google Analytics (play-services-analytics): hands out trackers that log their hits.
 */
public class GoogleAnalytics {
	private static GoogleAnalytics instance;
	private final Context context;

	private GoogleAnalytics(Context context) {
		this.context = context.getApplicationContext();
	}

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (instance == null) {
			instance = new GoogleAnalytics(context);
		}
		return instance;
	}

	public Tracker newTracker(int configResId) {
		Log.i(Tracker.TAG, "newTracker " + context.getResources().getResourceEntryName(configResId));
		return new Tracker();
	}
}
