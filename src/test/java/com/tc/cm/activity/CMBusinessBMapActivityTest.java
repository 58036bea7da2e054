/*
 * Drives the business map screen on the installed test city. Each test opens the activity with
 * intent extras and waits for the markers to reach the Baidu map. It then checks marker positions,
 * the map status, and the intents or results the screen produces. open sets the activity and map
 * fields that settle and marker read, so those helpers work only after open. Expected points are
 * the GCJ-02 inputs passed through CMApplication.otherLatLng2BMapLatLng, because the map holds
 * converted points.
 */
package com.tc.cm.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.model.LatLng;
import com.tc.cm.CMApplication;
import com.tc.cm.TestCity;
import com.tc.cm.hk.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CMBusinessBMapActivityTest {

	/** As CMWebAppActivity hands a station's POIs over (GCJ-02 points). */
	private static final String POIS = "[{\"category\":\"hotel\",\"pois\":["
			+ "{\"stationId\":1,\"poiId\":11,\"name\":\"文华东方酒店 Mandarin\",\"averagePrice\":2800,\"latitude\":22.2818,\"longitude\":114.1595},"
			+ "{\"stationId\":5,\"poiId\":12,\"name\":\"朗豪酒店\",\"averagePrice\":1500,\"latitude\":22.3185,\"longitude\":114.1688}]},"
			+ "{\"category\":\"food\",\"pois\":[{\"stationId\":3,\"poiId\":21,\"name\":\"翠华餐厅\",\"averagePrice\":60,\"latitude\":22.2975,\"longitude\":114.1719}]},"
			+ "{\"category\":\"cafe\",\"pois\":[{\"stationId\":1,\"poiId\":31,\"name\":\"咖啡店\",\"averagePrice\":40,\"latitude\":22.2817,\"longitude\":114.1586}]}]";

	private Activity activity;
	private BaiduMap map;

	@Before
	public void city() {
		// Every test starts from the installed test city, whose stations the POIs' stationId
		// values and the go-there route checks refer to.
		TestCity.install();
	}

	@After
	public void standAtTheDefaultPlace() {
		// onePoiMyPlaceAndGoThere sets this property, so clearing it puts the next test back at
		// the default place the locate button uses.
		System.clearProperty("stub.location");
	}

	private void open(Intent intent) {
		// setup() takes the activity through create, start and resume, so the map view exists and
		// can be looked up at once.
		activity = Robolectric.buildActivity(CMBusinessBMapActivity.class, intent).setup().get();
		map = ((MapView) activity.findViewById(R.id.baidu_business_bmapview)).getMap();
	}

	/** Runs the main looper (and lets the markers' background sort finish) until the map holds n overlays. */
	private void settle(int n) throws InterruptedException {
		// The i == 0 clause forces at least one idle pass even when the count already matches.
		// This matters after the locate click, where settle(1) finds the one marker already there
		// but the camera move still has to run. At most 300 rounds of 10 ms give background work
		// about three seconds.
		for (int i = 0; i < 300 && (i == 0 || map.getOverlays().size() != n); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		// Asserting after the loop turns a timeout into a count mismatch rather than a silent
		// pass.
		assertEquals(n, map.getOverlays().size());
	}

	private Marker marker(int zIndex) {
		for (Overlay overlay : map.getOverlays()) {
			// The tests treat the z-index as the marker's place in the sorted order, so marker(0)
			// is the first POI. The cast assumes every overlay is a Marker.
			if (((Marker) overlay).getZIndex() == zIndex) {
				return (Marker) overlay;
			}
		}
		throw new AssertionError("no marker " + zIndex);
	}

	private static void assertAt(double gcjLat, double gcjLng, LatLng point) {
		// The 1e-9 tolerance requires the screen to apply this same conversion, not merely to land
		// near the point.
		LatLng bd = CMApplication.otherLatLng2BMapLatLng(gcjLat, gcjLng);
		assertEquals(bd.latitude, point.latitude, 1e-9);
		assertEquals(bd.longitude, point.longitude, 1e-9);
	}

	@Test
	public void stationPoisOfTheCallersCategoryAsMarkersAndATapOpensThePoi() throws Exception {
		open(new Intent().putExtra("KEY_POI_CATEGORY", "hotel").putExtra("STATION_POI_JSON", POIS));
		settle(2);
		assertTrue(activity.findViewById(R.id.business_bmap_category_hotel).isSelected());
		// sorted by the stations' place on the metro map: 旺角 above 中环
		assertAt(22.3185, 114.1688, marker(0).getPosition());
		assertAt(22.2818, 114.1595, marker(1).getPosition());

		// The tap is aimed at the screen projection of the 中环 marker, 3 pixels above the projected
		// point.
		Point p = map.getProjection().toScreenLocation(marker(1).getPosition());
		View surface = ((MapView) activity.findViewById(R.id.baidu_business_bmapview)).getChildAt(0);
		long t = SystemClock.uptimeMillis();
		// A DOWN and an UP at the same point 50 ms apart form a tap on the map view's first child,
		// which receives the touches.
		surface.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y - 3, 0));
		surface.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p.x, p.y - 3, 0));
		Intent detail = shadowOf(activity).getNextStartedActivity();
		assertEquals(CMWebAppActivity.class.getName(), detail.getComponent().getClassName());
		// The POI id is numeric 11 in POIS but arrives as the string "11".
		assertEquals("11", detail.getStringExtra("KEY_POI_DETAIL_ID"));
		// The detail URL comes from the category, here hotel.
		assertEquals(CMWebAppActivity.getDetailURL("hotel"), detail.getStringExtra("WEBVIEW_URL"));
		assertTrue(detail.getBooleanExtra("KEY_IS_POI_DETAIL", false));
	}

	@Test
	public void categoryTabsAndTheListButton() throws Exception {
		open(new Intent().putExtra("KEY_POI_CATEGORY", "food").putExtra("STATION_POI_JSON", POIS));
		// a single POI: its marker, close up
		settle(1);
		assertAt(22.2975, 114.1719, marker(0).getPosition());
		// With one POI the camera centres on it at zoom 18.
		assertAt(22.2975, 114.1719, map.getMapStatus().target);
		assertEquals(18f, map.getMapStatus().zoom, 0);

		// only hotels and restaurants are read: the cafe tab is empty
		activity.findViewById(R.id.business_bmap_category_cafe).performClick();
		settle(0);
		// An empty category leaves no markers and shows a toast, but its tab still becomes
		// selected.
		assertEquals("此分类无内容", ShadowToast.getTextOfLatestToast());
		assertTrue(activity.findViewById(R.id.business_bmap_category_cafe).isSelected());

		// the list button hands the chosen category back
		activity.findViewById(R.id.tc_action_bar_right_btn).performClick();
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals("cafe", shadowOf(activity).getResultIntent().getStringExtra("KEY_POI_CATEGORY"));
	}

	@Test
	public void onePoiMyPlaceAndGoThere() throws Exception {
		// Without STATION_POI_JSON the screen shows one POI taken from separate extras, and it
		// hides the category bar.
		open(new Intent().putExtra("KEY_TC_TITLE", "文华东方酒店").putExtra("KEY_STATION_ID", 1)
				.putExtra("KEY_NAME", "文华东方酒店").putExtra("KEY_CATEGORY", "hotel").putExtra("KEY_POI_ID", 11)
				.putExtra("KEY_LATITUDE", 22.2818).putExtra("KEY_LONGITUDE", 114.1595));
		settle(1);
		assertEquals(View.GONE, activity.findViewById(R.id.business_bmap_category_bar).getVisibility());
		assertAt(22.2818, 114.1595, marker(0).getPosition());
		assertEquals(18f, map.getMapStatus().zoom, 0);

		// my place (the default, by 中环)
		activity.findViewById(R.id.baidu_business_locate).performClick();
		settle(1);
		assertTrue(map.isMyLocationEnabled());
		// The default fix is 22.2819,114.1581, converted like the POI points.
		assertAt(22.2819, 114.1581, map.getMapStatus().target);

		// go there from by its own station: a walk, from my fix to the POI, both Baidu points
		activity.findViewById(R.id.business_bmap_go).performClick();
		settle(1);
		// Near the POI's own station, the go button starts walking navigation from my converted
		// fix to the POI's converted point.
		Intent walk = shadowOf(activity).getNextStartedActivity();
		assertEquals(CMBaiduNaviMapActivity.class.getName(), walk.getComponent().getClassName());
		LatLng poi = CMApplication.otherLatLng2BMapLatLng(22.2818, 114.1595);
		LatLng me = CMApplication.otherLatLng2BMapLatLng(22.2819, 114.1581);
		assertEquals(me.latitude, walk.getDoubleExtra("KEY_START_LATITUDE", 0), 1e-9);
		assertEquals(poi.latitude, walk.getDoubleExtra("KEY_END_LATITUDE", 0), 1e-9);
		assertEquals(poi.longitude, walk.getDoubleExtra("KEY_END_LONGITUDE", 0), 1e-9);

		// from by 旺角: the route from there to the POI's station, through the station choice
		System.setProperty("stub.location", "22.3193,114.1694");
		activity.findViewById(R.id.business_bmap_go).performClick();
		settle(1);
		// Far from that station, a station choice opens instead. Start station 5 is the station
		// POIS gives for 朗豪酒店 at 22.3185,114.1688, close to the set location. End station 1 and
		// the POI's converted point are left on the application for the choice screen.
		Intent choose = shadowOf(activity).getNextStartedActivity();
		assertEquals(CMSelectStationActivity.class.getName(), choose.getComponent().getClassName());
		CMApplication app = (CMApplication) RuntimeEnvironment.getApplication();
		assertEquals(5, app.startStation.stationId);
		assertEquals(1, app.endStation.stationId);
		assertEquals("文华东方酒店", app.endName);
		assertEquals(poi.latitude, app.endLatitude, 1e-9);
		assertEquals(poi.longitude, app.endLongitude, 1e-9);
	}
}
