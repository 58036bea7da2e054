/*
 * Opens CMBaiduNaviMapActivity with start and end coordinates in its extras and inspects the map
 * it draws. A short distance gives a walking route with three overlays and a close view fitted to
 * the walk. A longer distance draws nothing. Points are converted with
 * CMApplication.otherLatLng2BMapLatLng before they are passed in.
 */
package com.tc.cm.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.model.LatLng;
import com.tc.cm.CMApplication;
import com.tc.cm.TestCity;
import com.tc.cm.hk.R;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CMBaiduNaviMapActivityTest {

	/** Opens the directions from one Baidu point to another; returns the map once it has loaded. */
	private static BaiduMap directions(LatLng from, LatLng to) {
		// The activity reads the current city, so city 1 is installed first.
		TestCity.install();
		CMBaiduNaviMapActivity activity = Robolectric.buildActivity(CMBaiduNaviMapActivity.class,
				new Intent().putExtra("KEY_START_LATITUDE", from.latitude).putExtra("KEY_START_LONGITUDE", from.longitude)
						.putExtra("KEY_END_LATITUDE", to.latitude).putExtra("KEY_END_LONGITUDE", to.longitude))
				.setup().get();
		// The main looper is idled so the route search results posted there are drawn before the
		// map is read.
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(Looper.getMainLooper()).idle();
		return ((MapView) activity.findViewById(R.id.cm_baidu_navi_bmapview)).getMap();
	}

	@Test
	public void walkingRouteBetweenTwoPointsUnderAKilometreApart() {
		// 中环 station to the 置地广场 side of it, some 100 m
		LatLng from = CMApplication.otherLatLng2BMapLatLng(22.282, 114.158);
		LatLng to = CMApplication.otherLatLng2BMapLatLng(22.2808, 114.1583);
		BaiduMap map = directions(from, to);

		// the walk is drawn: its line and its two ends
		assertEquals(3, map.getOverlays().size());
		// the map is fitted to the walk: its centre is halfway, close up
		assertEquals((from.latitude + to.latitude) / 2, map.getMapStatus().target.latitude, 1e-6);
		// Only a close view, at zoom above 16, fits a walk of about 100 m.
		assertTrue(map.getMapStatus().zoom > 16);
	}

	@Test
	public void fartherThanAKilometreAsksForTransitNotAWalk() {
		// 中环 to 尖沙咀, about 2 km, is not walked
		LatLng from = CMApplication.otherLatLng2BMapLatLng(22.282, 114.158);
		LatLng far = CMApplication.otherLatLng2BMapLatLng(22.2975, 114.172);
		// the stand-in has no bus data: the transit search finds nothing, and the map stays empty
		assertEquals(0, directions(from, far).getOverlays().size());
	}
}
