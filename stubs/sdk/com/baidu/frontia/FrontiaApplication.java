/*
 * initFrontiaApplication writes the package name to the log and starts no push service.
 */
package com.baidu.frontia;

import android.app.Application;
import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Baidu Frontia (push) application base class of the Baidu push SDK: an
 * Application whose static initialiser only logs.
 */
public class FrontiaApplication extends Application {

	public static void initFrontiaApplication(Context context) {
		Log.i("Frontia", "initFrontiaApplication " + context.getPackageName());
	}
}
