package com.baidu.mapapi;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Baidu map SDK's initialiser: the map stand-ins need no setup, so it only logs.
 */
public class SDKInitializer {

	public static void initialize(Context context) {
		Log.i("SDKInitializer", "initialize " + context.getPackageName());
	}
}
