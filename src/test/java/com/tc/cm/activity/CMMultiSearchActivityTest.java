/*
 * Tests the multi-search screen's history in station mode and hotel mode. open() builds the
 * activity with the given extras, then waits while its progress dialog shows, which is while the
 * history is read in the background. The search field is driven through the IME search action, and
 * results are read from the finished activity's result. A later open() of a fresh activity sees
 * what the earlier search wrote, which shows the history is stored and not only kept in memory.
 * The last case holds the background work on a paused executor to fix the order between filtering
 * by keyword and reading the history.
 */
package com.tc.cm.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.tc.cm.TestCity;
import com.tc.cm.hk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class CMMultiSearchActivityTest {

	/** Opens the station search as the main map does and waits until its history is read. */
	private static CMMultiSearchActivity open() {
		// KET_IS_STATION_OR_POI set to true opens the station search, as the main map does.
		return open(new Intent().putExtra(CMMultiSearchActivity.KET_IS_STATION_OR_POI, true));
	}

	private static CMMultiSearchActivity open(Intent extras) {
		CMMultiSearchActivity activity = Robolectric.buildActivity(CMMultiSearchActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), CMMultiSearchActivity.class).putExtras(extras)).setup().get();
		// This waits for at most 500 rounds, each running the main looper and sleeping 10 ms, so
		// the background read can finish and hide the dialog.
		for (int i = 0; i < 500 && activity.getCMProgressDialog().isShowing(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		return activity;
	}

	@Test
	public void aSearchWritesAndShowsItsHistory() {
		TestCity.install();
		CMMultiSearchActivity first = open();
		TextView none = (TextView) first.findViewById(R.id.multi_search_no_history);
		assertEquals(View.VISIBLE, none.getVisibility());
		assertEquals("暂无搜索记录", none.getText().toString());

		EditText search = (EditText) first.findViewById(R.id.title_multisearch_et);
		search.setText("wj");
		// "wj" resolves to station 5; the activity returns RESULT_OK with that id and finishes at
		// once.
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertEquals(Activity.RESULT_OK, shadowOf(first).getResultCode());
		assertEquals(5, shadowOf(first).getResultIntent().getIntExtra(CMMultiSearchActivity.KET_STATION_RESULT, 0));
		assertTrue(first.isFinishing());

		CMMultiSearchActivity second = open();
		ListView list = (ListView) second.findViewById(R.id.multi_search_listview);
		assertEquals(View.VISIBLE, list.getVisibility());
		assertEquals(View.VISIBLE, second.findViewById(R.id.multi_search_clear_history).getVisibility());
		// populateItems creates the list's child views, so getChildAt can read the row text.
		shadowOf(list).populateItems();
		assertEquals(1, list.getChildCount());
		assertEquals("旺角", ((TextView) list.getChildAt(0).findViewById(R.id.multisearch_station_area_name)).getText()
				.toString());

		second.findViewById(R.id.multi_search_clear_history).performClick();
		// Confirming the dialog clears the history, and the looper idle runs the update that
		// follows.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, list.getVisibility());
		assertEquals(View.VISIBLE, second.findViewById(R.id.multi_search_no_history).getVisibility());
		// A newly opened screen also shows no history, so the clearing was stored.
		assertEquals(View.VISIBLE, open().findViewById(R.id.multi_search_no_history).getVisibility());
	}

	/** The hotel search keeps a keyword with a quote; opened again with a keyword, only its stations are listed. */
	@Test
	public void aQuotedKeywordIsKeptAndAKeywordGivenFiltersTheStations() {
		TestCity.install();
		Intent hotels = new Intent().putExtra("KEY_POI_CATEGORY", "hotel");
		EditText search = (EditText) open(hotels).findViewById(R.id.title_multisearch_et);
		// The single quote is kept as typed: reopening the hotel search lists exactly one entry
		// with the same text.
		search.setText("Lee's");
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		ListView list = (ListView) open(hotels).findViewById(R.id.multi_search_listview);
		assertEquals(1, list.getAdapter().getCount());
		shadowOf(list).populateItems();
		assertEquals("Lee's", ((TextView) list.getChildAt(0).findViewById(R.id.multisearch_keyword)).getText().toString());

		// the history is read only after the keyword has filtered the stations
		PausedExecutorService background = new PausedExecutorService();
		// The paused executor holds all AsyncTask work until runAll, so the activity finishes
		// setup, with KEY_KEYWORD filtering the stations, before the history read runs.
		ShadowPausedAsyncTask.overrideExecutor(background);
		list = (ListView) Robolectric.buildActivity(CMMultiSearchActivity.class, new Intent(RuntimeEnvironment.getApplication(),
				CMMultiSearchActivity.class).putExtras(hotels).putExtra("KEY_KEYWORD", "wj")).setup().get().findViewById(R.id.multi_search_listview);
		background.runAll();
		shadowOf(Looper.getMainLooper()).idle();
		// Only the station matching "wj" remains, titled with the hotels near it.
		assertEquals(1, list.getAdapter().getCount());
		shadowOf(list).populateItems();
		assertEquals("旺角附近的酒店", ((TextView) list.getChildAt(0).findViewById(R.id.multisearch_stationpoi_area_title)).getText().toString());
	}
}
