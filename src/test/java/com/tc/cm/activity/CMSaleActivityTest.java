/*
 * Starts CMSaleActivity with parcelled slide and list data and checks the slide header, the list
 * rows, row clicks and the empty case. datas builds each MainPageData from a JSON object whose id
 * also forms the title "P" plus id and the action URL, so rows can be traced back to the data they
 * came from.
 */
package com.tc.cm.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.TextView;

import com.tc.cm.fragment.CMMainFragment;
import com.tc.cm.hk.R;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Nothing in the app starts the sale screen: it is started here with the two lists it reads. */
@RunWith(RobolectricTestRunner.class)
public class CMSaleActivityTest {

	@Test
	public void showsTheSaleSlidesAndListAndARowOpensItsAction() throws Exception {
		CMSaleActivity sale = start(datas(true, 41, 42), datas(false, 51, 52));
		assertEquals("特价", ((TextView) sale.findViewById(R.id.tc_action_bar_title)).getText().toString());
		ListView list = (ListView) sale.findViewById(com.tc.R.id.tc_simple_listview);
		// The header's first child is a ViewPager whose adapter counts the two slides.
		assertEquals(1, list.getHeaderViewsCount());
		assertEquals(2, ((CMMainFragment.MainSlideAdapter) ((ViewPager) ((android.view.ViewGroup) list.getAdapter().getView(0, null, list))
				.getChildAt(0)).getAdapter()).getRealCount());
		// Position 0 is the header, so positions 1 and 2 are items 51 and 52.
		assertEquals("P52", ((TextView) list.getAdapter().getView(2, null, list).findViewById(R.id.mainpage_list_item_title)).getText().toString());
		list.performItemClick(list.getAdapter().getView(2, null, list), 2, 0);
		Intent page = shadowOf(sale).getNextStartedActivity();
		// A row click opens CMWebAppActivity with that row's action URL and id.
		assertEquals(CMWebAppActivity.class.getName(), page.getComponent().getClassName());
		assertEquals("http://x.example/52", page.getStringExtra("WEBVIEW_URL"));
		assertEquals(52, page.getIntExtra("KEY_MAINPAGE_DETAIL_ID", 0));
	}

	@Test
	public void slidesAloneShowWithoutAListAndNothingToShowCloses() throws Exception {
		CMSaleActivity sale = start(datas(true, 41), datas(false));
		// One slide and no list leave a single child in the container.
		assertEquals(1, ((android.view.ViewGroup) sale.findViewById(R.id.tc_simple_container)).getChildCount());

		sale = start(datas(true), datas(false));
		// With neither slides nor rows the screen finishes at once and shows a toast.
		assertTrue(sale.isFinishing());
		assertEquals("歹势，暂时没有数据呢！", ShadowToast.getTextOfLatestToast());
	}

	private static CMSaleActivity start(ArrayList<CMMainFragment.MainPageData> slides, ArrayList<CMMainFragment.MainPageData> list) {
		return Robolectric.buildActivity(CMSaleActivity.class, new Intent().putParcelableArrayListExtra(CMSaleActivity.KEY_SLIDE_DATA, slides)
				.putParcelableArrayListExtra(CMSaleActivity.KEY_LIST_DATA, list)).setup().get();
	}

	/**
	 * The slide flag given to the constructor marks each item as slide or list data; no ids gives
	 * an empty list.
	 */
	private static ArrayList<CMMainFragment.MainPageData> datas(boolean slide, int... ids) throws Exception {
		ArrayList<CMMainFragment.MainPageData> datas = new ArrayList<CMMainFragment.MainPageData>();
		for (int id : ids) {
			datas.add(new CMMainFragment.MainPageData(new JSONObject("{\"id\":" + id + ",\"position\":4,\"image\":\"https://service.metro-app.example/"
					+ "static/uploads/metro/images/promo.png\",\"action\":\"http://x.example/" + id + "\",\"title\":\"P" + id
					+ "\",\"brief\":[\"半价\"],\"textStyle\":0}"), slide));
		}
		return datas;
	}
}
