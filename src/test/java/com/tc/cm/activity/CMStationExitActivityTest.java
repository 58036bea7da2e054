/*
 * Robolectric tests of the station exit screen. The first test checks the offline view built from
 * the city package, with its exit image and named exits, then the online Baidu map reached through
 * the action bar's right button. It finishes by locating the user on that map. Positions are fed
 * through the "stub.location" system property, which the tests set to "lat,lon", "lat,lon,city" or
 * "none". Every click is followed by idling the main looper so that posted work and callbacks run
 * before the assertions read the views.
 */
package com.tc.cm.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.model.LatLng;
import com.tc.cm.CMApplication;
import com.tc.cm.CMData;
import com.tc.cm.TestCity;
import com.tc.cm.hk.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CMStationExitActivityTest {

	/**
	 * Clears the fake position after each test so a later test does not start from the last
	 * position set here.
	 */
	@After
	public void standAtTheDefaultPlace() {
		System.clearProperty("stub.location");
	}

	/**
	 * Builds and sets up the activity with the station id extra, then idles the main looper so
	 * work posted during creation has run before the caller inspects views.
	 */
	private static CMStationExitActivity open(int stationId) {
		CMStationExitActivity activity = Robolectric.buildActivity(CMStationExitActivity.class,
				new Intent().putExtra("KEY_STATION_ID", stationId)).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/**
	 * In an exit row, child 0 holds the exit name and child 1 its places, as the assertions below
	 * read them.
	 */
	private static String text(View row, int child) {
		return ((TextView) ((ViewGroup) row).getChildAt(child)).getText().toString();
	}

	@Test
	public void exitsOfAStationThenMyPlaceAmongThemOnTheMap() {
		CMData.Metro.Station station = TestCity.install().stations.get(1);
		CMStationExitActivity activity = open(1);

		// offline: the exit image of the city package and the exits with their places
		assertTrue(((BitmapDrawable) ((ImageView) activity.findViewById(R.id.exit_img)).getDrawable()).getBitmap() != null);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.exit_offline_map).getVisibility());
		assertEquals("中环", ((TextView) activity.findViewById(R.id.layout_station_exit_title_name)).getText().toString());
		ViewGroup exits = (ViewGroup) activity.findViewById(R.id.exit_info_layout);
		// Station 1 has three exits and so three rows, with A first and K third.
		assertEquals(3, exits.getChildCount());
		assertEquals("A出口", text(exits.getChildAt(0), 0));
		assertEquals("置地广场、皇后像广场", text(exits.getChildAt(0), 1));
		assertEquals("K出口", text(exits.getChildAt(2), 0));

		// online: the map of the station
		activity.findViewById(R.id.tc_action_bar_right_btn).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, activity.findViewById(R.id.exit_offline_map).getVisibility());
		assertEquals(activity.getString(R.string.cm_online_exit_map),
				((TextView) activity.findViewById(R.id.layout_station_exit_title_info)).getText().toString());
		BaiduMap map = ((MapView) activity.findViewById(R.id.exit_bmapview)).getMap();
		// The online map is centred on the station's Baidu coordinates at zoom 19; the doubles are
		// compared within 1e-9 and the zoom exactly.
		assertEquals(station.stationBaiduLat, map.getMapStatus().target.latitude, 1e-9);
		assertEquals(station.stationBaiduLong, map.getMapStatus().target.longitude, 1e-9);
		assertEquals(19f, map.getMapStatus().zoom, 0);

		// standing by exit C (GCJ-02, as the city data): I am shown there, close up
		System.setProperty("stub.location", "22.2811,114.1592");
		View locate = activity.findViewById(R.id.exit_locate);
		locate.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The expected point goes through the app's own conversion helper, so it is the
		// Baidu-coordinate form of the GCJ-02 input, not the raw numbers.
		LatLng me = CMApplication.otherLatLng2BMapLatLng(22.2811, 114.1592);
		assertTrue(map.isMyLocationEnabled());
		assertEquals(me.latitude, map.getLocationData().latitude, 1e-9);
		assertEquals(me.longitude, map.getLocationData().longitude, 1e-9);
		assertEquals(me.latitude, map.getMapStatus().target.latitude, 1e-9);
		// Locating moves the camera onto the user, zooms in to 18 and marks the locate button as
		// selected.
		assertEquals(18f, map.getMapStatus().zoom, 0);
		assertTrue(locate.isSelected());

		activity.findViewById(R.id.exit_report).performClick();
		Intent report = shadowOf(activity).getNextStartedActivity();
		assertEquals(CMStationReportActivity.class.getName(), report.getComponent().getClassName());
		// The report screen receives the same station id, 1.
		assertEquals(1, report.getIntExtra("KEY_STATION_ID", 0));
	}

	@Test
	public void locatingOutsideTheCityOrWithoutAFix() {
		TestCity.install();
		CMStationExitActivity activity = open(1);
		activity.findViewById(R.id.tc_action_bar_right_btn).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		BaiduMap map = ((MapView) activity.findViewById(R.id.exit_bmapview)).getMap();
		View locate = activity.findViewById(R.id.exit_locate);

		// a fix in another city: the warning names it; I am not shown
		System.setProperty("stub.location", "31.2304,121.4737,上海");
		locate.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.cm_location_wrong_warnning, "上海", "上海"),
				shadowOf(dialog).getMessage().toString());
		assertFalse(map.isMyLocationEnabled());
		assertFalse(locate.isSelected());

		// far from any known place the city is unknown: taken as no network
		System.setProperty("stub.location", "31.2304,121.4737");
		locate.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("未连接网络，定位失败", ShadowToast.getTextOfLatestToast());

		// no fix at all
		System.setProperty("stub.location", "none");
		locate.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("定位失败，请重试", ShadowToast.getTextOfLatestToast());
		assertNull(map.getLocationData());
	}
}
