package com.tc.cm;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.tc.cm.hk.R;

import java.util.concurrent.locks.ReentrantLock;

public class GoogleAnalyticsAgent {	
	
	private ReentrantLock _mLock = new ReentrantLock();
	
	private volatile Tracker mTracker;
	
	private CMApplication _application;
	
	public GoogleAnalyticsAgent(CMApplication app) {
		// A null application is rejected up front because the tracker needs it.
		if (app == null)
			throw new RuntimeException("Application CAN NOT be NULL");

		_application = app;
	}
	
	/**
	 * The tracker is created lazily. It is checked again under the lock so concurrent first
	 * callers create only one tracker, and it is published only once it is set up.
	 */
	public Tracker getTracker(){
		if (mTracker == null) {
            // To enable debug logging use: adb shell setprop log.tag.GAv4 DEBUG
            _mLock.lock();
            try {
            	if (mTracker == null) {
                    GoogleAnalytics analytics = GoogleAnalytics.getInstance(_application);
                    Tracker tracker = analytics.newTracker(R.xml.global_tracker);
                    tracker.enableAdvertisingIdCollection(true);
                    mTracker = tracker;
                }
			} finally {
				_mLock.unlock();
			}
        }
        return mTracker;
	}
	
	public void onScreen(String name) {    
        // The screen name stays set on the shared tracker and applies to later hits as well.
        getTracker().setScreenName(name);
        // Send a screen view.
        getTracker().send(new HitBuilders.AppViewBuilder().build());
    }
	
	public void onEvent(String category, String action) {
		getTracker().send(new HitBuilders.EventBuilder()
	    .setCategory(category)
	    .setAction(action)
	    .build());
    }
	
	public void onEvent(String category, String action, String label) {
		getTracker().send(new HitBuilders.EventBuilder()
	    .setCategory(category)
	    .setAction(action)
	    .setLabel(label)
	    .build());
    }
}
