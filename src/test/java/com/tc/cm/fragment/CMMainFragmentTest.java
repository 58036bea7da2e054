/*
 * Robolectric tests of the main page fragment: the slides and promotion list built from the
 * server's main page data or the cached mainPageDataFile, the header notice and tiles, and what a
 * row or slide opens. Each test starts the stub server, installs the test city, starts the main
 * screen through MainScreen and waits on conditions. The string builders at the end compose slide
 * and promotion JSON with chosen times, positions and priorities. StubServer.received counts
 * requests to the main page URL, whose last path segment is the modified stamp the client sends.
 */
package com.tc.cm.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.tc.TCUtil;
import com.tc.cm.CMApplication;
import com.tc.cm.CMData;
import com.tc.cm.TestCity;
import com.tc.cm.activity.CMMainActivity;
import com.tc.cm.activity.CMMainMapActivity;
import com.tc.cm.activity.CMOperationsNoticeActivity;
import com.tc.cm.activity.CMOperationsNoticeItemActivity;
import com.tc.cm.activity.CMWebAppActivity;
import com.tc.cm.activity.MainScreen;
import com.tc.cm.hk.R;
import com.tc.view.TCImageView;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class CMMainFragmentTest {
	private CMData.Metro metro;

	@Before
	public void city() {
		StubServer.start();
		metro = TestCity.install();
	}

	@Test
	public void mainPageShowsTheServersSlidesAndListAndARowOpensItsAction() throws Exception {
		CMMainActivity main = MainScreen.start().get();
		final ListView list = (ListView) main.findViewById(R.id.main_list);
		// Three rows: the row at position 0, plus the two promotions checked below at positions 1
		// and 2.
		MainScreen.until(() -> list.getAdapter().getCount() == 3);
		// The toast shows the server's data replaced the page.
		assertTrue(ShadowToast.showedToast("首页已更新"));
		// the slides show as soon as they arrive, not once the pager turns to a page made later
		assertTrue(((ViewPager) main.findViewById(R.id.main_list_head_viewpager)).getChildCount() > 0);
		// The fetched page is cached together with the server's modified stamp.
		assertEquals(1718200000, new JSONObject(TCUtil.file2String(metro.getMetroRoot() + "mainPageDataFile")).getInt("modified"));
		assertEquals("香港", ((TextView) main.findViewById(R.id.main_list_head_city)).getText().toString());

		// promotions, highest priority first
		assertEquals("地铁沿线美食节", title(list, 1));
		assertEquals("金钟港湾酒店周末特惠", title(list, 2));
		View row = list.getAdapter().getView(1, null, list);
		// Each brief line gets a " · " prefix, and the lines are joined with line breaks.
		assertEquals(" · 九记牛腩等 20 家餐厅参加\n · 凭地铁车票享九折",
				((TextView) row.findViewById(R.id.mainpage_list_item_brief)).getText().toString());
		final TCImageView image = (TCImageView) row.findViewById(R.id.mainpage_list_item_img);
		// The image loads asynchronously, so the test waits for its drawable.
		MainScreen.until(() -> image.getDrawable() != null);

		list.performItemClick(row, 1, 0);
		Intent page = shadowOf(main).getNextStartedActivity();
		assertEquals(CMWebAppActivity.class.getName(), page.getComponent().getClassName());
		assertEquals("https://service.metro-app.example/static/uploads/metro/promotion/11/index.html", page.getStringExtra("WEBVIEW_URL"));
		// The promotion's id, 11, goes along as the detail id.
		assertEquals(11, page.getIntExtra("KEY_MAINPAGE_DETAIL_ID", 0));
		list.performItemClick(list.getAdapter().getView(2, null, list), 2, 0);
		assertEquals("https://service.metro-app.example/static/uploads/metro/promotion/12/index.html",
				shadowOf(main).getNextStartedActivity().getStringExtra("WEBVIEW_URL"));

		// slides: both, they turn every 3 s, and a slide opens its own action
		ViewPager pager = (ViewPager) main.findViewById(R.id.main_list_head_viewpager);
		CMMainFragment.MainSlideAdapter slides = (CMMainFragment.MainSlideAdapter) pager.getAdapter();
		// getRealCount gives the number of slides: 2.
		assertEquals(2, slides.getRealCount());
		int current = pager.getCurrentItem();
		MainScreen.idle(3000);
		// After 3 s of looper time the pager has moved on exactly one page.
		assertEquals(current + 1, pager.getCurrentItem());
		((View) slides.instantiateItem(pager, 1)).performClick();
		page = shadowOf(main).getNextStartedActivity();
		assertTrue(page.getBooleanExtra("KEY_IS_POI_DETAIL", false));
		assertEquals("101", page.getStringExtra("KEY_POI_DETAIL_ID"));
		assertEquals(CMWebAppActivity.getDetailURL("hotel"), page.getStringExtra("WEBVIEW_URL"));
	}

	@Test
	public void headerShowsTheNewestNoticeOnceAndTheTilesOpenTheirScreens() {
		CMMainActivity main = MainScreen.start().get();
		final View bubble = main.findViewById(R.id.main_list_head_notification);
		final CMApplication app = (CMApplication) main.getApplication();
		// Waits for both the notice bubble and the filled food list at index 1, because the checks
		// below need both.
		MainScreen.until(() -> bubble.getVisibility() == View.VISIBLE && !app.businessDatas[1].isEmpty());
		assertEquals("金钟至中环暂停服务", ((TextView) main.findViewById(R.id.main_list_head_notification_title)).getText().toString());
		// The broadcast tile's badge shows 2, and the metro tile has no visible badge.
		assertEquals("2", ((TextView) main.findViewById(R.id.main_list_head_goto_broadcast_subscript)).getText().toString());
		assertEquals(View.INVISIBLE, main.findViewById(R.id.main_list_head_goto_metro_subscript).getVisibility());

		bubble.performClick();
		Intent notice = shadowOf(main).getNextStartedActivity();
		assertEquals(CMOperationsNoticeItemActivity.class.getName(), notice.getComponent().getClassName());
		assertEquals(2, notice.getIntExtra("KEY_CM_BROADCAST_ID", 0));
		// Opening the notice hides the bubble.
		assertEquals(View.GONE, bubble.getVisibility());

		// hotels and foods of the business lists, each sorted top to bottom, left to right on the map
		assertEquals(2, app.businessDatas[0].size());
		assertEquals(3, app.businessDatas[1].size());
		for (ArrayList<CMMainFragment.BusinessData> datas : app.businessDatas) {
			for (int i = 1; i < datas.size(); i++) {
				CMData.Metro.Station a = metro.stations.get(datas.get(i - 1).stationId), b = metro.stations.get(datas.get(i).stationId);
				// Neighbouring entries are ordered by their station dot's y, then by x when y is
				// equal.
				assertTrue(a.dotY < b.dotY || a.dotY == b.dotY && a.dotX <= b.dotX);
			}
		}
		main.findViewById(R.id.main_list_head_goto_food).performClick();
		Intent map = shadowOf(main).getNextStartedActivity();
		assertEquals(CMMainMapActivity.class.getName(), map.getComponent().getClassName());
		assertFalse(map.getBooleanExtra("KEY_IS_METRO_OR_BUSINESS_MODE", true));
		// Food is index 1 of the business arrays, and the map opens in business mode, with the
		// flag false.
		assertEquals(1, map.getIntExtra("KEY_BUSINESS_ARRAY_INDEX", 0));
		main.findViewById(R.id.main_list_head_goto_metro_area).performClick();
		assertFalse(shadowOf(main).getNextStartedActivity().hasExtra("KEY_IS_METRO_OR_BUSINESS_MODE"));
		main.findViewById(R.id.main_list_head_goto_broadcast_area).performClick();
		assertEquals(CMOperationsNoticeActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		// a seen notice is not offered again
		CMMainActivity again = MainScreen.start().get();
		MainScreen.idle(1000);
		assertEquals(View.GONE, again.findViewById(R.id.main_list_head_notification).getVisibility());
	}

	@Test
	public void itemsShowInTheirTimeAndPlaceByPriorityThenNewestAndABrokenCacheIsFetchedAgain() throws Exception {
		// Start and end values are in seconds, so milliseconds are divided by 1000.
		long now = System.currentTimeMillis() / 1000;
		// Only 24, 26 and 21 are expected to show: 23 ended at 1000, 25 starts 100000 s from now
		// and 22 does not appear; 24 leads with priority 3, then 26 comes before 21 because its
		// start, 200, is later than 100.
		String slides = slide(21, 1, 0, 100, 0) + "," + slide(22, 4, 9, 0, 0) + "," + slide(23, 1, 9, 0, 1000) + ","
				+ slide(24, 5, 3, 0, 0) + "," + slide(25, 1, 9, now + 100000, 0) + "," + slide(26, 1, 0, 200, 0);
		// Expected order P33, P32, P31: 34 (position 2) and 35 (ended) are dropped, 33 leads with
		// priority 2, and 32 comes before 31 by its later start; 33's textStyle 1 adds the price
		// 99, and only 31 shows a brief.
		String promotions = promotion(31, 1, 1, 100, 0, "[\"a\",\"b\"]", 0) + "," + promotion(32, 1, 1, 200, 0, "[\"\"]", 0) + ","
				+ promotion(33, 1, 2, 50, 0, "[]", 1) + "," + promotion(34, 2, 9, 0, 0, "[]", 0) + "," + promotion(35, 1, 9, 0, 1000, "[]", 0);
		// the server's own stamp: it has nothing newer, so the page is the cache's
		String cache = metro.getMetroRoot() + "mainPageDataFile";
		// The cache carries the stamp the server also has, so the server reports nothing newer and
		// the page is built from this cache.
		write(cache, "{\"status\":\"OK\",\"modified\":1718200000,\"data\":{\"slide\":[" + slides + "],\"promotions\":[" + promotions + "]}}");

		// Request counts taken before the start, so the waits below can detect a new request for
		// each stamp.
		final int asked = StubServer.received(MAINPAGE + "1718200000").size(), askedAll = StubServer.received(MAINPAGE + "0").size();
		CMMainActivity main = MainScreen.start().get();
		final ListView list = (ListView) main.findViewById(R.id.main_list);
		MainScreen.until(() -> StubServer.received(MAINPAGE + "1718200000").size() > asked);
		// Extra idling lets the list be rebuilt after the request is answered.
		MainScreen.idle(500);
		assertEquals(4, list.getAdapter().getCount());
		assertEquals("P33", title(list, 1));
		assertEquals("P32", title(list, 2));
		assertEquals("P31", title(list, 3));
		assertEquals(View.GONE, list.getAdapter().getView(1, null, list).findViewById(R.id.mainpage_list_item_brief).getVisibility());
		assertEquals(View.GONE, list.getAdapter().getView(2, null, list).findViewById(R.id.mainpage_list_item_brief).getVisibility());
		assertEquals("a", ((TextView) list.getAdapter().getView(3, null, list).findViewById(R.id.mainpage_list_item_brief)).getText().toString());
		assertEquals("99", ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.mainpage_list_item_price)).getText().toString());

		ViewPager pager = (ViewPager) main.findViewById(R.id.main_list_head_viewpager);
		CMMainFragment.MainSlideAdapter adapter = (CMMainFragment.MainSlideAdapter) pager.getAdapter();
		assertEquals(3, adapter.getRealCount());
		String[] order = { "24", "26", "21" };
		for (int i = 0; i < order.length; i++) {
			((View) adapter.instantiateItem(pager, i)).performClick();
			assertEquals("http://x.example/" + order[i], shadowOf(main).getNextStartedActivity().getStringExtra("WEBVIEW_URL"));
		}

		// a cache that no longer reads: pulling the list down asks for everything
		write(cache, "{");
		View refresh = main.findViewById(R.id.main_swipe_refresh_layout);
		// A drag from y 5 to 600 in 5-pixel steps, with event times rising along with y, pulls the
		// list down far enough to start a refresh.
		long t = android.os.SystemClock.uptimeMillis();
		refresh.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 5, 0));
		for (int y = 10; y <= 600; y += 5) {
			refresh.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		refresh.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, 100, 600, 0));
		MainScreen.until(() -> list.getAdapter().getCount() == 3);
		// With the cache no longer readable, the refresh sends stamp 0, and the server's page
		// replaces the test items.
		assertEquals(askedAll + 1, StubServer.received(MAINPAGE + "0").size());
		assertEquals("地铁沿线美食节", title(list, 1));
	}

	@Test
	public void aPromotionOrSlideWhoseActionThisVersionCannotOpenOpensNothing() throws Exception {
		// a place of a category that this version has no detail page for
		String action = "\"action\":\"app://poiDetail/101/shop\"";
		write(metro.getMetroRoot() + "mainPageDataFile", "{\"status\":\"OK\",\"modified\":1718200000,\"data\":{\"slide\":["
				+ slide(41, 1, 0, 0, 0).replace("\"action\":\"http://x.example/41\"", action) + "],\"promotions\":["
				+ promotion(42, 1, 0, 0, 0, "[]", 0).replace("\"action\":\"http://x.example/42\"", action) + "]}}");
		CMMainActivity main = MainScreen.start().get();
		ListView list = (ListView) main.findViewById(R.id.main_list);
		// The row at position 0 plus the single promotion.
		assertEquals(2, list.getAdapter().getCount());
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 0);
		ViewPager pager = (ViewPager) main.findViewById(R.id.main_list_head_viewpager);
		((View) pager.getAdapter().instantiateItem(pager, 0)).performClick();
		// Neither click started an activity.
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	/**
	 * Main page request URL for city 1, to which the modified stamp is appended.
	 */
	private static final String MAINPAGE = "https://service.metro-guide.example/businesssvcs/mainpage/cityId/1/modified/";

	private static String slide(int id, int position, int priority, long start, long end) {
		// Closes the object that item leaves open.
		return item(id, position, priority, start, end) + "}";
	}

	private static String item(int id, int position, int priority, long start, long end) {
		return "{\"id\":" + id + ",\"position\":" + position + ",\"priority\":" + priority + ",\"start\":" + start + ",\"end\":" + end
				+ ",\"image\":\"https://service.metro-app.example/static/uploads/metro/images/slide1.png\",\"action\":\"http://x.example/" + id + "\"";
	}

	private static String promotion(int id, int position, int priority, long start, long end, String brief, int textStyle) {
		// brief is inserted raw, so callers pass a JSON array literal; textStyle 1 also adds an
		// onSalePrice of "99".
		return item(id, position, priority, start, end) + ",\"title\":\"P" + id + "\",\"brief\":" + brief + ",\"textStyle\":" + textStyle
				+ (textStyle == 1 ? ",\"onSalePrice\":\"99\"}" : "}");
	}

	private static void write(String path, String text) throws Exception {
		// Writes the text as UTF-8 to the path through the app's own stream helper.
		TCUtil.inputStream2File(new java.io.ByteArrayInputStream(text.getBytes("UTF-8")), path);
	}

	private static String title(ListView list, int position) {
		ListAdapter adapter = list.getAdapter();
		// Builds the row view fresh from the adapter and reads its title.
		return ((TextView) adapter.getView(position, null, list).findViewById(R.id.mainpage_list_item_title)).getText().toString();
	}
}
