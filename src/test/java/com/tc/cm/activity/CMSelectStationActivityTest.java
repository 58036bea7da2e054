/*
 * Tests the two-field station picker and its helpers: the history and favourite tables, the filter
 * adapter, field swapping, favourite and home picks, and the go button. The application's start
 * and end fields are where a pick lands, and the history table is read back after go. City-search
 * places and location arrive asynchronously, so the main looper is idled before their results are
 * checked. name renders a filter row as the place name or as station name, a slash and bdInfo.
 */
package com.tc.cm.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.baidu.mapapi.search.poi.PoiSearch;
import com.tc.cm.CMApplication;
import com.tc.cm.CMData;
import com.tc.cm.TestCity;
import com.tc.cm.fragment.CMRightFragment;
import com.tc.cm.fragment.CMSettingFragment;
import com.tc.cm.hk.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class CMSelectStationActivityTest {
	private CMData.Metro metro;
	private CMApplication app;

	@Before
	public void setUp() {
		metro = TestCity.install();
		app = (CMApplication) RuntimeEnvironment.getApplication();
	}

	private static String name(CMSelectStationActivity.StationFilterAdapter adapter, int position) {
		CMSelectStationActivity.StationFilterAdapter.FilterElement element =
				(CMSelectStationActivity.StationFilterAdapter.FilterElement) adapter.getItem(position);
		// A row without bdName prints its bdInfo even when null, which is why rows read like
		// "尖沙咀/null".
		return !TextUtils.isEmpty(element.bdName) ? element.bdName : element.station.stationName + "/" + element.bdInfo;
	}

	@Test
	public void pickingAStationFromTheFilterSetsTheRouteEnd() {
		// The start is set before the activity is built, so the start field opens filled.
		app.setStartStation(metro.stations.get(8), null, null, 0, 0, 0);
		CMSelectStationActivity activity = Robolectric.buildActivity(CMSelectStationActivity.class).setup().get();
		EditText end = (EditText) activity.findViewById(R.id.activity_select_station_input_end);
		assertEquals("上环", ((EditText) activity.findViewById(R.id.activity_select_station_input_start)).getText()
				.toString());

		// The filter matches the romanised name, leaving one row; clicking it fills the end field.
		end.setText("IFC"); // typed on before the city search answers: its places are not added
		end.setText("guantang");
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = (ListView) activity.findViewById(R.id.activity_select_station_list);
		assertEquals(1, list.getCount());
		list.performItemClick(null, 0, 0);
		assertEquals("观塘", end.getText().toString());

		// Go sets both ends on the application, starts the route screen and finishes; history
		// lists newest first, so the end (12) comes before the start (8).
		activity.findViewById(R.id.tc_action_bar_right_btn).performClick();
		assertEquals(metro.stations.get(12), app.endStation);
		assertEquals(metro.stations.get(8), app.startStation);
		assertEquals(CMRouteActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
		assertEquals(12, CMRightFragment.getHisStaion(app).get(0).station0Id);
		assertEquals(8, CMRightFragment.getHisStaion(app).get(1).station0Id);
	}

	/** History and favourite tables, the filter, and the fields through swap, favourites and go. */
	@Test
	public void tablesFilterAndFields() {
		CMRightFragment.insertStationIntoHis(app, 3);
		CMRightFragment.insertStationIntoHis(app, "朗豪坊", 5, "hotel", 22.318, 114.168, 42);
		// Inserting the same place twice still leaves two rows in total, so a repeat does not add
		// a row.
		CMRightFragment.insertStationIntoHis(app, "朗豪坊", 5, "hotel", 22.318, 114.168, 42);
		assertEquals(2, CMRightFragment.getHisStaion(app).size());
		// a main-page favourite (station0Id 0) is no place for the pickers
		CMRightFragment.setMainPageDetailFav(app, 9, true, "专题");
		CMRightFragment.setStationFav(app, 2);
		assertEquals(1, CMRightFragment.getFavStaion(app).size());

		CMSelectStationActivity.StationFilterAdapter filter = new CMSelectStationActivity.StationFilterAdapter(app,
				metro, CMRightFragment.getHisStaion(app), null);
		// Without a search object only history is listed, newest first: the place, then station 3.
		filter.setFilter(null);
		assertEquals("朗豪坊", name(filter, 0));
		assertEquals("尖沙咀/null", name(filter, 1));
		// Initials match one station; the place name matches too, but that row shows the place's
		// station with the place as bdInfo. An empty filter lists the same two rows as null.
		filter.setFilter("WJ");
		assertEquals(1, filter.getCount());
		assertEquals("旺角/null", name(filter, 0));
		filter.setFilter("朗豪");
		assertEquals("旺角/朗豪坊", name(filter, 0));
		filter.setFilter("");
		assertEquals(2, filter.getCount());
		// places of the city search come later, each reached from its nearest station
		CMSelectStationActivity.StationFilterAdapter places = new CMSelectStationActivity.StationFilterAdapter(app,
				metro, CMRightFragment.getHisStaion(app), PoiSearch.newInstance());
		// With a search object, places arrive later: none until the looper runs, then the mall,
		// linked to its nearest station.
		places.setFilter("IFC");
		assertEquals(0, places.getCount());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("国际金融中心商场(IFC Mall)", name(places, 0));
		assertEquals("中环", ((CMSelectStationActivity.StationFilterAdapter.FilterElement) places.getItem(0)).station
				.stationName);

		CMSelectStationActivity activity = Robolectric.buildActivity(CMSelectStationActivity.class).setup().get();
		EditText start = (EditText) activity.findViewById(R.id.activity_select_station_input_start);
		EditText end = (EditText) activity.findViewById(R.id.activity_select_station_input_end);
		((ListView) activity.findViewById(R.id.activity_select_station_list)).performItemClick(null, 0, 0);
		assertEquals("朗豪坊", start.getText().toString());
		activity.findViewById(R.id.activity_select_station_exchange).performClick();
		assertEquals("朗豪坊", end.getText().toString());
		assertEquals("", start.getText().toString());

		activity.findViewById(R.id.activity_select_station_input_start_bookmark).performClick();
		// The bookmark opens the favourite list for a result; its first row is station 2, returned
		// without a station name, and that result fills the start with 金钟.
		ShadowActivity.IntentForResult favourites = shadowOf(activity).getNextStartedActivityForResult();
		CMFavoriteListActivity list = Robolectric.buildActivity(CMFavoriteListActivity.class, favourites.intent)
				.setup().get();
		((ListView) list.findViewById(R.id.favorite_listview)).performItemClick(null, 0, 0);
		assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
		assertNull(shadowOf(list).getResultIntent().getStringExtra(CMFavoriteListActivity.KEY_STATION_NAME));
		shadowOf(activity).receiveResult(favourites.intent, Activity.RESULT_OK, shadowOf(list).getResultIntent());
		assertEquals("金钟", start.getText().toString());

		// The end keeps the category and poi id carried over from the history place.
		activity.findViewById(R.id.tc_action_bar_right_btn).performClick();
		assertEquals(metro.stations.get(2), app.startStation);
		assertEquals("hotel", app.endCategory);
		assertEquals(42, app.endPoiId);
		// 金钟 is new; 朗豪坊 is the same place, not a second row
		assertEquals(3, CMRightFragment.getHisStaion(app).size());
	}

	@Test
	public void locateThenHomePickedOnceAndSaved() {
		CMSelectStationActivity activity = Robolectric.buildActivity(CMSelectStationActivity.class).setup().get();
		EditText start = (EditText) activity.findViewById(R.id.activity_select_station_input_start);
		// located by Central: the address, reached from 中环
		activity.findViewById(R.id.activity_select_station_locate).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(start.getText().toString(), start.getText().toString().startsWith("香港中环"));
		View home = activity.findViewById(R.id.activity_select_station_home);
		assertFalse(home.isSelected());
		// Home is unset, so a click opens the single-station picker for a result; the pick fills
		// the start, selects home and saves station 6 as home, leaving work unset.
		home.performClick();
		ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
		CMSingleStationSelectActivity single = Robolectric.buildActivity(CMSingleStationSelectActivity.class,
				pick.intent).setup().get();
		((EditText) single.findViewById(R.id.single_select_station)).setText("taizi");
		((ListView) single.findViewById(R.id.single_select_list)).performItemClick(null, 0, 0);
		assertEquals(Activity.RESULT_OK, shadowOf(single).getResultCode());
		shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(single).getResultIntent());

		assertEquals("太子", start.getText().toString());
		assertTrue(home.isSelected());
		CMSettingFragment.CMSettingData saved = CMSettingFragment.getHome(app);
		assertEquals(6, saved.stationId);
		assertNull(CMSettingFragment.getWork(app));
	}
}
