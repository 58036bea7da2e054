/*
 * Covers the map screen as the main page opens it. The empty intent gives the metro map, and
 * extras for mode and index give a food or hotel map. open() builds the activity with CMService
 * made unbindable, waits for it to settle, and digs the tile map view out of the nested fragments;
 * every other helper works on the fields that open() sets. Taps are given in map coordinates and
 * converted to screen points at the current zoom, so they land on the intended station at any zoom
 * level. Application state, such as the chosen ends, is checked directly on CMApplication, and the
 * history rows are checked in the user database.
 */
package com.tc.cm.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.location.LocationClient;
import com.tc.cm.CMApplication;
import com.tc.cm.CMData;
import com.tc.cm.CMService;
import com.tc.cm.TestCity;
import com.tc.cm.fragment.CMMainFragment;
import com.tc.cm.fragment.CMMainMapFragment;
import com.tc.cm.hk.R;
import com.tc.tilemap.TCTileMapView;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The map screen as the main page opens it: CMMainMapActivity, CMMainMapFragment, CMTileMapFragment, the title search bar. */
@RunWith(RobolectricTestRunner.class)
public class CMMainMapActivityTest {

	/**
	 * All the fields from here down are set by open(); a second call replaces them, which is why
	 * the bubble test keeps the first controller separately.
	 */
	private CMApplication app;
	private CMData.Metro metro;
	private ActivityController<CMMainMapActivity> controller;
	private CMMainMapActivity activity;
	private TCTileMapView map;

	/** Opens the map as CMMainFragment does: the metro tile with no extras, the hotel/food tiles with the mode and index. */
	private void open(Intent extras) {
		metro = CMData.getInstance().getMetro();
		app = (CMApplication) RuntimeEnvironment.getApplication();
		Intent intent = new Intent(app, CMMainMapActivity.class).putExtras(extras);
		// Robolectric's telephony calls CMService's listener inside onCreate; the map works without the service.
		shadowOf(app).declareComponentUnbindable(new ComponentName(app, CMService.class));
		// visible() attaches the window, giving the map view a size; map2Screen, the taps and the
		// centring checks all depend on that size.
		controller = Robolectric.buildActivity(CMMainMapActivity.class, intent).setup().visible();
		activity = controller.get();
		// 600 ms of looper time lets the fragments and the first map draw settle before the map
		// view is looked up.
		idle(600);
		CMMainMapFragment mmf = (CMMainMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.tc_slide_fragment_above_container);
		// support-v4 wraps a fragment's view in a frame
		map = (TCTileMapView) ((ViewGroup) mmf.getChildFragmentManager().findFragmentById(R.id.mainmap_fragment_container).getView()).getChildAt(0);
	}

	@After
	public void tearDown() {
		// The locate test sets this property to choose a fix; clearing it gives later tests the
		// default fix again.
		System.clearProperty(LocationClient.PROPERTY);
	}

	private static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private void tapMap(double mapX, double mapY) {
		// The map point is converted to screen pixels using the current zoom and scroll, so the
		// same map point is hit whatever the view shows.
		Point p = map.map2Screen((int) mapX, (int) mapY);
		long t = SystemClock.uptimeMillis();
		// DOWN and UP at the same point, 50 ms apart, make a tap; the idle that follows lets any
		// delayed tap handling run.
		map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p.x, p.y, 0));
		idle(500);
	}

	private View view(int id) {
		return activity.findViewById(id);
	}

	private String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	private View popView() {
		// The pop view is the parent of its tile view, and its visibility is what shows or hides
		// the bubble.
		return (View) view(R.id.main_map_popview_tile).getParent();
	}

	private Intent nextStarted() {
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void metroTileOpensTheMapThatZoomsToItsEndsAndTapsOpenStations() {
		TestCity.install();
		open(new Intent());
		ImageView zoomIn = (ImageView) view(R.id.mainmap_zoom_in), zoomOut = (ImageView) view(R.id.mainmap_zoom_out);
		// Level 0 is the closest view and the highest level the farthest; the map opens at the
		// farthest, and each zoom-in click lowers the level by one.
		int max = map.getMaxZoomLevel();
		assertTrue(max >= 2);
		assertEquals(max, map.getCurrentZoomLevel());
		// An alpha of 150 marks a button that can go no further, and 255 marks one that is still
		// active.
		assertEquals(150, zoomOut.getImageAlpha());
		// Clicking max + 1 times, one more than needed, checks that the level stops at 0 instead
		// of going lower.
		for (int i = 0; i <= max; i++)
			zoomIn.performClick();
		assertEquals(0, map.getCurrentZoomLevel());
		assertEquals(150, zoomIn.getImageAlpha());
		assertEquals(255, zoomOut.getImageAlpha());
		for (int i = 0; i <= max; i++)
			zoomOut.performClick();
		assertEquals(max, map.getCurrentZoomLevel());
		assertEquals(255, zoomIn.getImageAlpha());
		assertEquals(150, zoomOut.getImageAlpha());

		// a tap on 尖沙咀's label, away from its dot: its line's icon, no toilet
		CMData.Metro.Station tst = metro.stations.get(3);
		// The tap lands 30 map units inside the label's right edge at half its height, well away
		// from the dot.
		tapMap(tst.btnOriginX + tst.btnWidth - 30, tst.btnOriginY + tst.btnHeight / 2);
		assertEquals(View.VISIBLE, popView().getVisibility());
		assertEquals("尖沙咀", text(R.id.main_map_popview_station_name));
		assertSame(metro.getLineIcon(1), ((BitmapDrawable) ((ImageView) view(R.id.main_map_popview_line_icon)).getDrawable()).getBitmap());
		assertNull(((ImageView) view(R.id.main_map_popview_station_type)).getDrawable());
		// a tap away from every station closes it
		tapMap(1800, 200);
		assertEquals(View.GONE, popView().getVisibility());
		// a tap on 金钟's dot: the transfer icon and the toilet mark
		CMData.Metro.Station admiralty = metro.stations.get(2);
		tapMap(admiralty.dotX, admiralty.dotY);
		assertEquals(View.VISIBLE, popView().getVisibility());
		assertEquals("金钟", text(R.id.main_map_popview_station_name));
		assertEquals(R.drawable.cm_popview_transfer, shadowOf(((ImageView) view(R.id.main_map_popview_line_icon)).getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.cm_toilet, shadowOf(((ImageView) view(R.id.main_map_popview_station_type)).getDrawable()).getCreatedFromResId());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aMapWithItsBubbleOpenDrawsAfterASecondMapHasClosed() {
		TestCity.install();
		open(new Intent());
		CMData.Metro.Station tst = metro.stations.get(3);
		tapMap(tst.dotX, tst.dotY);
		// 尖沙咀's info text fits on one line.
		assertEquals(1, ((TextView) view(R.id.main_map_popview_station_info)).getLineCount());
		ImageView icon = (ImageView) view(R.id.main_map_popview_line_icon);
		// The first activity's window is kept so that it can be drawn after the second map is
		// gone.
		View first = activity.getWindow().getDecorView();
		// the station screen's 设为起点 opens a second map over this one, and Back closes it
		ActivityController<CMMainMapActivity> firstController = controller;
		open(new Intent());
		// Destroying the second map must leave the first map's bitmaps intact; drawing with native
		// graphics would fail on a recycled bitmap.
		controller.pause().stop().destroy();
		firstController.resume();
		assertFalse(((BitmapDrawable) icon.getDrawable()).getBitmap().isRecycled());
		first.draw(new Canvas(Bitmap.createBitmap(first.getWidth(), first.getHeight(), Bitmap.Config.ARGB_8888)));
	}

	@Test
	public void popViewButtonsSetTheEndsThatTheTitleBarShowsAndOpenTheRoute() {
		TestCity.install();
		open(new Intent());
		assertEquals("起点", text(R.id.title_search_start));
		assertEquals(View.VISIBLE, view(R.id.title_search_start_search).getVisibility());

		CMData.Metro.Station admiralty = metro.stations.get(2), tst = metro.stations.get(3);
		tapMap(admiralty.dotX, admiralty.dotY);
		// The info area opens the station screen for 金钟, whose id is 2.
		view(R.id.main_map_popview_station_info).performClick();
		Intent station = nextStarted();
		assertEquals(CMStationActivity.class.getName(), station.getComponent().getClassName());
		assertEquals(2, station.getIntExtra("KEY_STATION_ID", 0));

		view(R.id.main_map_popview_start).performClick();
		// The start button stores the very station object on the application and closes the
		// bubble.
		assertSame(admiralty, app.startStation);
		assertEquals(View.GONE, popView().getVisibility());
		assertEquals("金钟", text(R.id.title_search_start));
		assertEquals("终点", text(R.id.title_search_end));
		assertEquals(View.GONE, view(R.id.title_search_start_search).getVisibility());
		// With only one end set, nothing is started yet.
		assertNull(nextStarted());

		tapMap(tst.dotX, tst.dotY);
		view(R.id.main_map_popview_end).performClick();
		assertSame(tst, app.endStation);
		assertEquals("尖沙咀", text(R.id.title_search_end));
		// both ends set: the map screen hands them to the route screen
		assertEquals(CMRouteActivity.class.getName(), nextStarted().getComponent().getClassName());

		// One history row is written for each chosen end, in the order chosen: start 2, then end
		// 3.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(CMData.CM_USER_DB_ROOT, null, SQLiteDatabase.OPEN_READONLY);
		Cursor c = db.rawQuery("SELECT station0Id FROM history ORDER BY id", null);
		assertEquals(2, c.getCount());
		c.moveToFirst();
		assertEquals(2, c.getInt(0));
		c.moveToNext();
		assertEquals(3, c.getInt(0));
		c.close();
		db.close();

		// Clearing the start empties app.startStation, puts back the 起点 hint and hides the clear
		// button.
		view(R.id.title_search_start_clear).performClick();
		assertNull(app.startStation);
		assertEquals("起点", text(R.id.title_search_start));
		assertEquals(View.GONE, view(R.id.title_search_start_clear).getVisibility());
		((View) view(R.id.title_search_area).getParent()).performClick();
		assertEquals(CMSelectStationActivity.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void locateMeShowsTheNearestStationOrSaysWhyNot() {
		TestCity.install();
		open(new Intent());
		// the stand-in's default fix is by 中环
		view(R.id.mainmap_locate).performClick();
		idle(500);
		assertEquals(View.VISIBLE, popView().getVisibility());
		assertEquals("中环", text(R.id.main_map_popview_station_name));

		// The property takes "latitude,longitude,city"; a fix outside the city brings up a dialog
		// naming the city of the fix.
		System.setProperty(LocationClient.PROPERTY, "39.9087,116.3975,北京");
		view(R.id.mainmap_locate).performClick();
		idle(500);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(shadowOf(dialog).getMessage().toString().contains("北京"));

		// "none" makes locating fail, which shows the retry toast.
		System.setProperty(LocationClient.PROPERTY, "none");
		view(R.id.mainmap_locate).performClick();
		idle(500);
		assertEquals("定位失败，请重试", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void foodMapShowsTheMainPageFoodsAndTheServersPromotions() throws Exception {
		stubs.server.StubServer.start();
		TestCity.install();
		app = (CMApplication) RuntimeEnvironment.getApplication();
		// A food entry is added to list 1 before the map opens, and the same index 1 is passed as
		// the extra, so this map shows that list.
		app.businessDatas[1].add(new CMMainFragment.Food(5, 501, 12, "旺角美食", 80));
		open(new Intent().putExtra("KEY_IS_METRO_OR_BUSINESS_MODE", false).putExtra("KEY_BUSINESS_ARRAY_INDEX", 1));
		// the promotions come in the background, then the items are rebuilt
		for (int i = 0; i < 200 && ShadowToast.getTextOfLatestToast() == null; i++) {
			idle(20);
			Thread.sleep(10);
		}
		assertEquals("团购详情已更新", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, view(R.id.mainmap_bottom_center_area).getVisibility());
		assertEquals("输入地铁站搜索附近餐厅", text(R.id.title_multisearch_tv));

		// a pin stands above its station: a tap on it lists that station's food
		for (int stationId : new int[] { 5, 2 }) {
			CMData.Metro.Station s = metro.stations.get(stationId);
			// The pin is drawn 12 screen pixels above the dot, and one screen pixel covers 2^level
			// map units; at level 2, for example, the tap lands 12 × 4 = 48 units above the dot.
			tapMap(s.dotX, s.dotY - 12 * (1 << map.getCurrentZoomLevel()));
			Intent list = nextStarted();
			assertEquals(CMWebAppActivity.class.getName(), list.getComponent().getClassName());
			assertEquals(stationId, list.getIntExtra("KEY_STAIION_ID", 0));
			assertEquals("food", list.getStringExtra("KEY_POI_CATEGORY"));
		}
		// located by 中环: the map marks the station from close by instead of opening its pop view
		view(R.id.mainmap_locate).performClick();
		idle(500);
		// In food mode, locating zooms to level 1 and centres 中环, station 1, to within one pixel,
		// instead of opening its bubble.
		assertEquals(1, map.getCurrentZoomLevel());
		Point centre = map.map2Screen((int) metro.stations.get(1).dotX, (int) metro.stations.get(1).dotY);
		assertEquals(map.getWidth() / 2, centre.x, 1);
		assertEquals(map.getHeight() / 2, centre.y, 1);
	}
}
