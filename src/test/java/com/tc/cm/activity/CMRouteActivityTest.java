/*
 * Checks the route screen: fares, one row per station, links to stations, the shared mail, mode
 * switches, history and favourite rows, the arrival-notice offer and the return trip. setUp
 * installs the test city, keeps the application, on which each test sets the route before building
 * the activity, and answers binds of CMService. Route search finishes asynchronously, so
 * waitForRoute idles the main looper until the map fragment holds a new route and the progress
 * dialog is gone. After a mode switch or return trip the previous route is passed in so the wait
 * lasts until it has been replaced.
 */
package com.tc.cm.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tc.cm.CMApplication;
import com.tc.cm.CMData;
import com.tc.cm.CMService;
import com.tc.cm.TestCity;
import com.tc.cm.fragment.CMRightFragment;
import com.tc.cm.fragment.CMTileMapFragment;
import com.tc.cm.hk.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CMRouteActivityTest {
	/**
	 * The installed city; tests pick stations by their position in metro.stations.
	 */
	private CMData.Metro metro;
	private CMApplication app;

	@Before
	public void setUp() {
		metro = TestCity.install();
		app = (CMApplication) RuntimeEnvironment.getApplication();
		// Runs before each test, since every route screen needs the service to bind.
		bindCMService();
	}

	/** The system would bind CMService; in Robolectric each bind is answered with its binder. */
	static void bindCMService() {
		// setupService runs the service's creation; its onBind binder is then registered for that
		// component, so a bindService for CMService connects to this instance.
		CMService service = Robolectric.setupService(CMService.class);
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(RuntimeEnvironment.getApplication(), CMService.class), service.onBind(null));
	}

	/** Idles the main looper until the route search that replaces the route {@code old} has ended. */
	static CMTileMapFragment.Route waitForRoute(CMRouteActivity activity, CMTileMapFragment.Route old) {
		CMTileMapFragment fragment = (CMTileMapFragment) activity.getSupportFragmentManager()
				.findFragmentById(R.id.route_tilemap_fragment);
		// Keeps waiting while there is no route, the route is still the same object as old, or the
		// progress dialog still shows; the identity check means a new search counts even if its
		// result is equal. After 500 rounds, about five seconds, the current route is returned
		// anyway and the callers' asserts catch the timeout.
		for (int i = 0; i < 500 && (fragment.route == null || fragment.route == old
				|| activity.getCMProgressDialog().isShowing()); i++) {
			// Idling runs posted main-thread work; the sleep gives background work time to post
			// its result.
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		return fragment.route;
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	@Test
	public void routeShownWithItsFare() {
		// Only the two stations, positions 8 and 12, are given; the names, categories and numeric
		// fields for both ends stay null or zero.
		app.setRoute(metro.stations.get(8), null, null, 0, 0, 0, metro.stations.get(12), null, null, 0, 0, 0, true);
		CMRouteActivity activity = Robolectric.buildActivity(CMRouteActivity.class).setup().get();
		CMTileMapFragment.Route route = waitForRoute(activity, null);

		// 28 minutes is the same figure shown as "约28分钟" in route_info1 and as the end row's time.
		assertEquals(28, route.during);
		assertEquals("上环", text(activity.getWindow().getDecorView(), R.id.route_start_name));
		assertEquals("观塘", text(activity.getWindow().getDecorView(), R.id.route_end_name));
		String fare = text(activity.getWindow().getDecorView(), R.id.route_info0);
		assertTrue(fare, fare.contains("22.5港元") && fare.contains("八达通") && fare.contains("20.7港元"));
		assertEquals("约28分钟　换乘2次　共9站", text(activity.getWindow().getDecorView(), R.id.route_info1));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.route_taxi_info).getVisibility());

		// map container, then one row per station: start, passed, 2 transfers, end
		LinearLayout content = (LinearLayout) activity.findViewById(R.id.route_content);
		// The first child is the map container, then one row for each of the 9 stations counted in
		// route_info1.
		assertEquals(1 + 9, content.getChildCount());
		// Child 1 is the start row; child 3 is the first transfer row, with 6 minutes elapsed on
		// reaching it.
		View start = content.getChildAt(1).findViewById(R.id.layout_route_activity_list_item_start);
		assertEquals(View.VISIBLE, start.getVisibility());
		assertEquals("上环", text(start, R.id.route_item_name));
		View transfer = content.getChildAt(3).findViewById(R.id.layout_route_activity_list_item_exchange);
		assertEquals(View.VISIBLE, transfer.getVisibility());
		assertEquals("金钟", text(transfer, R.id.route_item_name));
		assertEquals("6分钟", text(transfer, R.id.route_item_time));
		// the round line icons are masked from their left edge: no padding, or half the icon is black
		assertEquals(0, start.findViewById(R.id.route_item_line_icon).getPaddingLeft() + transfer.findViewById(R.id.route_item_line_icon).getPaddingLeft());
		// Child 9 is the last of the 9 station rows, showing the total 28 minutes.
		View end = content.getChildAt(9).findViewById(R.id.layout_route_activity_list_item_end);
		assertEquals("观塘", text(end, R.id.route_item_name));
		assertEquals("28分钟", text(end, R.id.route_item_time));

		// a station row opens that station
		transfer.findViewById(R.id.route_item_exchange_goto_station).performClick();
		// The transfer row opens CMStationActivity with that station's id, 2.
		Intent station = shadowOf(activity).getNextStartedActivity();
		assertEquals(CMStationActivity.class.getName(), station.getComponent().getClassName());
		assertEquals(2, station.getIntExtra("KEY_STATION_ID", 0));

		// more → share → mail: the route as text, with the screenshot of the route attached
		activity.findViewById(R.id.activity_route_more).performClick();
		ViewGroup more = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
		((ViewGroup) more.getChildAt(0)).getChildAt(0).performClick();
		ShadowDialog.getLatestDialog().findViewById(com.tc.R.id.tc_recommend_dialog_mail).performClick();
		Intent mail = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		String body = mail.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(body, body.startsWith("上环到观塘：共9站，换乘2次，约28分钟，单程票 22.5港元　八达通 20.7港元"));
		Uri picture = mail.getParcelableExtra(Intent.EXTRA_STREAM);
		// The attached screenshot is taller than the route_content layout on screen.
		assertTrue(BitmapFactory.decodeFile(picture.getPath()).getHeight() > content.getHeight());
	}

	/** Mode switch, walk from a named start, history per mode, favourite, return trip. */
	@Test
	public void modesNamedStartFavouriteAndReturnTrip() {
		// Positions 4 and 11 are also the station ids passed to getRouteFavoriteId below.
		CMData.Metro.Station ymd = metro.stations.get(4), jlt = metro.stations.get(11);
		// The start gets a name, category "food", poi id 3 and a point 0.002 degrees of latitude
		// north of its station; those values show up in the walk row, the history rows and the
		// favourite lookup.
		app.setRoute(ymd, "油麻地街市", "food", 3, ymd.stationBaiduLat + 0.002, ymd.stationBaiduLong, jlt, null, null, 0,
				0, 0, true);
		CMRouteActivity activity = Robolectric.buildActivity(CMRouteActivity.class).setup().get();
		View root = activity.getWindow().getDecorView();
		CMTileMapFragment.Route fastest = waitForRoute(activity, null);
		// The default mode gives 6 minutes with one transfer.
		assertEquals(6, fastest.during);
		assertEquals(1, fastest.routeExchages.size());
		LinearLayout content = (LinearLayout) activity.findViewById(R.id.route_content);
		// Map container, an extra walk row for the named start, then one row per station.
		assertEquals(1 + 1 + fastest.stationCount, content.getChildCount());
		View walk = content.getChildAt(1).findViewById(R.id.layout_route_activity_list_item_extra_start);
		assertEquals(View.VISIBLE, walk.getVisibility());
		assertEquals("油麻地街市", text(walk, R.id.route_item_name));
		// 0.002 degrees of latitude is about 222 m, so the walk distance must read 22 followed by
		// one digit and 米.
		assertTrue(text(walk, R.id.route_item_line_walk_distance).matches("22\\d米"));
		assertEquals("油麻地街市", text(root, R.id.route_start_name));

		activity.findViewById(R.id.route_title_less_exchange).performClick();
		// The fewer-exchanges search replaces fastest: 7 minutes, no transfers and a lower fare.
		CMTileMapFragment.Route fewest = waitForRoute(activity, fastest);
		assertEquals(7, fewest.during);
		assertEquals(0, fewest.routeExchages.size());
		assertTrue(activity.findViewById(R.id.route_title_less_exchange).isSelected());
		String fare = text(root, R.id.route_info0);
		assertTrue(fare, fare.contains("7.5港元") && fare.contains("6.9港元"));
		// each mode went into the history once, with the named start
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(CMData.CM_USER_DB_ROOT, null);
		Cursor cursor = db.rawQuery("SELECT isMoreEffectOrLessExchange FROM history WHERE isStationOrRoute = 0"
				+ " AND station0Name = '油麻地街市' AND station0Category = 'food' AND poi0Id = 3 ORDER BY id", null);
		assertEquals(2, cursor.getCount());
		cursor.close();
		db.close();

		activity.findViewById(R.id.activity_route_fav_area).performClick();
		assertTrue(activity.findViewById(R.id.activity_route_fav).isSelected());
		// A non-zero id means a favourite row exists for stations 4 and 11 with this start name,
		// category and poi id.
		assertTrue(CMRightFragment.getRouteFavoriteId(app, false, 4, 11, "油麻地街市", null, "food", null, 3, 0) != 0);

		// the city has cell ids, so the arrival notice is offered
		activity.findViewById(R.id.activity_route_notice).performClick();
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("接受", offer.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		// Declining the offer leaves the test on the route screen.
		offer.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

		// more → return trip: the named start becomes the end
		activity.findViewById(R.id.activity_route_more).performClick();
		ViewGroup more = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
		((ViewGroup) more.getChildAt(0)).getChildAt(2).performClick();
		waitForRoute(activity, fewest);
		assertEquals("九龙塘", text(root, R.id.route_start_name));
		assertEquals("油麻地街市", text(root, R.id.route_end_name));
		assertEquals(jlt, app.startStation);
		assertEquals("油麻地街市", app.endName);
		assertFalse(activity.findViewById(R.id.activity_route_fav).isSelected());
	}
}
