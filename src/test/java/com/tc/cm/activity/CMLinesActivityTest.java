/*
 * Drives the lines screen from its list of lines into one line's station list, and then to the
 * by-station tab, checking what each adapter renders. The city data and the route test's service
 * binding are set up before any activity is built, because the screens read from both during
 * setup. The line screen is built from the same intent that the lines list started, so the line id
 * reaches it the way it does in the app.
 */
package com.tc.cm.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.tc.cm.TestCity;
import com.tc.cm.hk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CMLinesActivityTest {

	/**
	 * Builds a fresh row through the adapter instead of reading laid-out children, so it works
	 * without any layout pass; position is the adapter position and id is a TextView inside that
	 * row.
	 */
	private static String text(ListView list, int position, int id) {
		View row = list.getAdapter().getView(position, null, list);
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void lineListsItsStations() {
		TestCity.install();
		CMRouteActivityTest.bindCMService();
		CMLinesActivity lines = Robolectric.buildActivity(CMLinesActivity.class).setup().get();
		ListView list = (ListView) lines.findViewById(R.id.tc_simple_listview);
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("港岛线", text(list, 1, R.id.lines_line_item_name));
		assertEquals("上环 - 铜锣湾", text(list, 1, R.id.lines_line_item_info));
		// A click at position 1 should start the line screen with line id 2, so a list position
		// and a line id are not the same number here.
		list.performItemClick(null, 1, 0);
		Intent open = shadowOf(lines).getNextStartedActivity();
		assertEquals(2, open.getIntExtra(CMLineActivity.KEY_LINE_ID, 0));

		CMLineActivity line = Robolectric.buildActivity(CMLineActivity.class, open).setup().get();
		assertEquals("港岛线", ((TextView) line.findViewById(R.id.tc_action_bar_title)).getText().toString());
		ListView stations = (ListView) line.findViewById(R.id.tc_simple_listview);
		StringBuilder names = new StringBuilder();
		for (int i = 0; i < stations.getAdapter().getCount(); i++) {
			names.append(text(stations, i, R.id.line_station_item_name)).append(' ');
		}
		assertEquals("上环 中环 金钟 湾仔 铜锣湾 ", names.toString());
		// 中环 also has 荃湾线: one icon of the other line
		assertEquals(1, ((android.view.ViewGroup) stations.getAdapter().getView(1, null, stations)
				.findViewById(R.id.line_station_item_icons)).getChildCount());
		// The last station in this direction shows only the padded separator in its times cell,
		// with no times on either side.
		assertEquals("     /     ", text(stations, 4, R.id.line_station_item_times));
		// the right action reverses the line
		line.findViewById(R.id.tc_action_bar_right_btn).performClick();
		// After the reversal the old last station heads the list, so the same ListView now shows
		// the stations in the opposite order.
		assertEquals("铜锣湾", text(stations, 0, R.id.line_station_item_name));
		stations.performItemClick(null, 0, 0);
		// The first station of the reversed line, 铜锣湾, opens the station screen with id 10.
		assertEquals(10, shadowOf(line).getNextStartedActivity().getIntExtra("KEY_STATION_ID", 0));

		// stations tab: A-Z by pinyin, one section per initial
		lines.findViewById(R.id.lines_title_by_station).performClick();
		// Switching tabs puts a new adapter on the same ListView, so the adapter is read again
		// after the click.
		ListAdapter byStation = list.getAdapter();
		assertEquals(12, byStation.getCount());
		assertEquals("观塘", text(list, 0, R.id.lines_station_item_name));
		SectionIndexer index = (SectionIndexer) byStation;
		assertEquals("J", index.getSections()[1]);
		// Section 1, "J", starts at position 1, so exactly one station falls under the first
		// initial.
		assertEquals(1, index.getPositionForSection(1));
	}
}
