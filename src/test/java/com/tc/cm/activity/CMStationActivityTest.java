/*
 * Robolectric test that opens the station screen for station 5 of the installed test city and
 * checks what it renders from the city data. It then drives the favourite and end-station buttons.
 * Rendered rows are read by child index, so the test depends on each row's layout order of icon,
 * direction and first/last train text. The end-station click is expected to set the application's
 * end station, send a broadcast, open the main map and record history before the activity
 * finishes.
 */
package com.tc.cm.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tc.cm.CMApplication;
import com.tc.cm.CMData;
import com.tc.cm.TestCity;
import com.tc.cm.fragment.CMRightFragment;
import com.tc.cm.hk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CMStationActivityTest {

	/**
	 * Reads the text of the index-th child of a row; that child must be a TextView or the cast
	 * fails.
	 */
	private static String text(ViewGroup row, int index) {
		return ((TextView) row.getChildAt(index)).getText().toString();
	}

	@Test
	public void stationShowsItsTrainsAndBecomesTheEnd() {
		CMData.Metro metro = TestCity.install();
		CMApplication app = (CMApplication) RuntimeEnvironment.getApplication();
		CMStationActivity activity = Robolectric.buildActivity(CMStationActivity.class,
				new Intent(app, CMStationActivity.class).putExtra(CMStationActivity.KEY_STATION_ID, 5)).setup().get();

		assertEquals("旺角", ((TextView) activity.findViewById(R.id.station_name)).getText().toString());
		assertEquals(2, ((ViewGroup) activity.findViewById(R.id.station_line_icons)).getChildCount());
		// one row per line and direction: icon, direction, first/last train
		ViewGroup times = (ViewGroup) activity.findViewById(R.id.content_time_layout);
		// Four rows from two lines, because each line adds one row for each direction.
		assertEquals(4, times.getChildCount());
		StringBuilder trains = new StringBuilder();
		for (int i = 0; i < times.getChildCount(); i++) {
			ViewGroup row = (ViewGroup) times.getChildAt(i);
			// Child 1 is the direction and child 2 the first/last train text; joining each row as
			// "direction times;" lets the contains checks below pass whatever order the rows come
			// in.
			trains.append(text(row, 1)).append(' ').append(text(row, 2)).append(';');
		}
		assertTrue(trains.toString(), trains.toString().contains("往中环 06:03/ 00:33;")
				&& trains.toString().contains("往观塘 06:02/ 00:32;"));
		ViewGroup toilet = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.content_toilet_layout)).getChildAt(0);
		assertEquals("大堂层，近B3出口（付费区内）", text(toilet, 1));
		assertEquals(metro.stations.get(5).exits.size(),
				((ViewGroup) activity.findViewById(R.id.content_exits_layout)).getChildCount());

		activity.findViewById(R.id.activity_station_fav_area).performClick();
		assertTrue(activity.findViewById(R.id.activity_station_fav).isSelected());
		// A non-zero id means a favourite record for station 5 was stored.
		assertTrue(CMRightFragment.getStationFavoriteId(app, 5) != 0);

		activity.findViewById(R.id.station_end).performClick();
		assertEquals(metro.stations.get(5), app.endStation);
		List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
		// The newest broadcast is the one sent by the end-station click; broadcasts sent during
		// setup come earlier in the list.
		Intent selected = broadcasts.get(broadcasts.size() - 1);
		assertEquals(CMApplication.BROAD_CAST_FILTER, selected.getAction());
		// The default of 0 makes the check fail if the extra is missing.
		assertEquals(7, selected.getIntExtra("BROAD_CAST_EVENT_KEY", 0));
		assertEquals(CMMainMapActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		// The newest history entry, at index 0, has station 5 as its first station.
		assertEquals(5, CMRightFragment.getHisStaion(app).get(0).station0Id);
		assertTrue(activity.isFinishing());
	}
}
