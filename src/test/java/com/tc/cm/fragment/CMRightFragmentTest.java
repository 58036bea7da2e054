/*
 * Drives the right-hand panel of the main screen, with its history and favourites tabs, against
 * the stub server and the sample city. Setup stores one station visit and one route in history
 * through the fragment's static helpers. It then starts the main screen, opens the panel from the
 * action bar's right button and keeps the panel's ListView. Each test switches tabs by clicking
 * them and reads the shared list, telling rows apart by the ids of the station and route row
 * layouts. Clicks are checked through the intents the activity starts and the fields left on the
 * application object.
 */
package com.tc.cm.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.tc.cm.CMApplication;
import com.tc.cm.CMData;
import com.tc.cm.TestCity;
import com.tc.cm.activity.CMMainActivity;
import com.tc.cm.activity.CMRouteActivity;
import com.tc.cm.activity.CMStationActivity;
import com.tc.cm.activity.CMWebAppActivity;
import com.tc.cm.activity.MainScreen;
import com.tc.cm.hk.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class CMRightFragmentTest {
	/**
	 * The same application is cast to CMApplication in the history test to read the route ends
	 * that a click on a route row sets.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private CMData.Metro metro;
	private CMMainActivity main;
	private ListView list;

	@Before
	public void mainScreen() {
		StubServer.start();
		metro = TestCity.install();
		// a visit to 尖沙咀, then a route 上环 → 观塘, as the station and route screens store them
		CMRightFragment.insertStationIntoHis(app, 3);
		// The route's end coordinates come from the installed city. The true flag is read back in
		// the history test as djisktraModeMoreEffectOrLessExchange.
		CMData.Metro.Station s8 = metro.stations.get(8), s12 = metro.stations.get(12);
		CMRightFragment.insertRouteIntoHis(app, true, 8, 12, s8.stationLat, s8.stationLong, s12.stationLat, s12.stationLong, null, null, null, null, 0, 0);
		main = MainScreen.start().get();
		main.findViewById(R.id.tc_action_bar_right_btn).performClick();
		// The panel is built after the click, so the list is only looked up once the side fragment
		// is the right panel and its view exists.
		MainScreen.until(() -> MainScreen.side(main) instanceof CMRightFragment && MainScreen.side(main).getView() != null);
		list = (ListView) main.findViewById(R.id.cm_right_listview);
	}

	@Test
	public void aStationFavouredFromHistoryIsListedAndDeleted() {
		final View empty = main.findViewById(R.id.cm_right_empty);
		// With no favourite stored yet, the panel first shows its empty view.
		MainScreen.until(() -> empty.getVisibility() == View.VISIBLE);

		main.findViewById(R.id.cm_right_history).performClick();
		// History is listed newest first: the route, stored after the visit, is row 0 and the
		// station is row 1.
		MainScreen.until(() -> list.getChildCount() == 2);
		assertEquals("上环", text(list.getChildAt(0), R.id.right_item_route_layout_start));
		assertEquals("观塘", text(list.getChildAt(0), R.id.right_item_route_layout_end));
		assertEquals("尖沙咀", text(list.getChildAt(1), R.id.right_item_station_layout_name));
		// the rows start at the panel's left edge, where the slide view puts the panel
		int[] row = new int[2], panel = new int[2];
		list.getChildAt(0).getLocationInWindow(row);
		MainScreen.side(main).getView().getLocationInWindow(panel);
		// Only the x coordinates are compared.
		assertEquals(panel[0], row[0]);
		list.getChildAt(1).findViewById(R.id.right_item_fav_tag).performClick();
		// A non-zero favourite id means the station is stored as a favourite. After the deletion
		// below it is back to 0.
		assertNotEquals(0, CMRightFragment.getStationFavoriteId(app, 3));

		// the favourites tab lists it alone, not the rows of the history tab
		main.findViewById(R.id.cm_right_favorite).performClick();
		MainScreen.until(() -> list.getChildCount() == 1);
		assertEquals("尖沙咀", text(list.getChildAt(0), R.id.right_item_station_layout_name));
		assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.right_item_station_layout).getVisibility());

		// The long press goes straight through the list's listener for position 0. The positive
		// button of the dialog it opens deletes the favourite.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		MainScreen.until(() -> empty.getVisibility() == View.VISIBLE);
		assertEquals(0, CMRightFragment.getStationFavoriteId(app, 3));
		// Once the last favourite is gone, the list is hidden as well as the empty view shown.
		assertEquals(View.GONE, list.getVisibility());
	}

	@Test
	public void historyRowsOpenTheStationAndTheRoute() {
		main.findViewById(R.id.cm_right_history).performClick();
		MainScreen.until(() -> list.getChildCount() == 2);
		list.performItemClick(list.getChildAt(1), 1, 0);
		Intent station = shadowOf(main).getNextStartedActivity();
		assertEquals(CMStationActivity.class.getName(), station.getComponent().getClassName());
		// Station id 3 is the visit stored in setup.
		assertEquals(3, station.getIntExtra("KEY_STATION_ID", 0));
		assertTrue(station.getBooleanExtra("KEY_IS_COMING_FROM_HIS", false));

		// A route row puts its ends and mode on the application before it starts the route screen.
		list.performItemClick(list.getChildAt(0), 0, 0);
		assertEquals(CMRouteActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		CMApplication cmApplication = (CMApplication) app;
		assertEquals(8, cmApplication.startStation.stationId);
		assertEquals(12, cmApplication.endStation.stationId);
		assertTrue(cmApplication.djisktraModeMoreEffectOrLessExchange);

		// a station visited since then is listed when the tab is opened again
		CMRightFragment.insertStationIntoHis(app, 5);
		main.findViewById(R.id.cm_right_history).performClick();
		MainScreen.until(() -> list.getChildCount() == 3);
		assertEquals("旺角", text(list.getChildAt(0), R.id.right_item_station_layout_name));
	}

	@Test
	public void favouritePoisAndPromotionsOpenTheirPages() {
		// a hotel near 中环 starred on its page, and a promotion of the main page
		CMRightFragment.setStationFav(app, "中环海景酒店", 1, "hotel", 22.2836, 114.1589, 101);
		CMRightFragment.setMainPageDetailFav(app, 11, false, "地铁沿线美食节");
		main.findViewById(R.id.cm_right_favorite).performClick();
		MainScreen.until(() -> list.getChildCount() == 2);
		// The promotion, stored last, is listed above the hotel.
		assertEquals("地铁沿线美食节", text(list.getChildAt(0), R.id.right_item_station_layout_name));
		assertEquals("中环海景酒店", text(list.getChildAt(1), R.id.right_item_station_layout_name));

		list.performItemClick(list.getChildAt(1), 1, 0);
		Intent poi = shadowOf(main).getNextStartedActivity();
		assertEquals(CMWebAppActivity.class.getName(), poi.getComponent().getClassName());
		assertEquals("101", poi.getStringExtra("KEY_POI_DETAIL_ID"));
		assertEquals(CMWebAppActivity.getDetailURL("hotel"), poi.getStringExtra("WEBVIEW_URL"));

		// the promotion's current action is asked of the server first
		list.performItemClick(list.getChildAt(0), 0, 0);
		// The promotion's page starts only after the server answers, so the test peeks until an
		// intent is there and then takes it.
		MainScreen.until(() -> shadowOf(main).peekNextStartedActivity() != null);
		Intent promotion = shadowOf(main).getNextStartedActivity();
		assertEquals("https://service.metro-app.example/static/uploads/metro/promotion/11/index.html", promotion.getStringExtra("WEBVIEW_URL"));
		assertEquals(11, promotion.getIntExtra("KEY_MAINPAGE_DETAIL_ID", 0));
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}
}
