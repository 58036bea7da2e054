/*
 * Robolectric tests of the web app screen, driven the way its pages drive it. go() hands a URL to
 * the WebView client's shouldOverrideUrlLoading, and bridge() calls a method of the JavaScript
 * interface by reflection. last() reads the last URL loaded into the WebView, which is how the
 * screen's calls back into the page are observed. Each test starts the stub server and installs
 * the test city, and the location property is cleared afterwards. Messages sent through TCJsBridge
 * are built by result() from a list of actions; dialogText, waitFor and text come from
 * CMBookingActivityTest.
 */
package com.tc.cm.activity;

import static com.tc.cm.activity.CMBookingActivityTest.dialogText;
import static com.tc.cm.activity.CMBookingActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import com.baidu.mapapi.model.LatLng;
import com.tc.TCUtil;
import com.tc.cm.CMApplication;
import com.tc.cm.CMData;
import com.tc.cm.TestCity;
import com.tc.cm.fragment.CMRightFragment;
import com.tc.cm.hk.R;
import com.tc.cm.hk.wxapi.WXPayEntryActivity;
import com.tc.net.TCNetUtil;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.server.StubServer;

/** The web app's pages, driven by the URLs they load and the bridge calls they make. */
@RunWith(RobolectricTestRunner.class)
public class CMWebAppActivityTest {
	/**
	 * Base URL of the bundled pages; list and detail pages are expected as this base plus a page
	 * name.
	 */
	private static final String ROOT = CMWebAppActivity.WEB_APP_ROOT_URL;
	/**
	 * A page under the promotion path, which the screen gives the stored pay phone, unlike the
	 * outside page used later.
	 */
	private static final String PROMOTION = "https://service.metro-app.example/static/uploads/metro/promotion/12/index.html";

	private CMApplication app;

	@Before
	public void setUp() {
		StubServer.start();
		TestCity.install();
		app = (CMApplication) RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		System.clearProperty("stub.location");
	}

	@Test
	public void listPageOpensDetailsAndItsPoisOnTheMap() throws Exception {
		// Opened as a hotel list for station 1; the screen builds the list URL from the city,
		// category and station extras and uses the station's name as its title.
		Activity list = start(new Intent().putExtra(CMWebAppActivity.KEY_IS_POI_LIST, true)
				.putExtra(CMWebAppActivity.KEY_POI_CATEGORY, "hotel").putExtra(CMWebAppActivity.KEY_STAIION_ID, 1)).get();
		assertEquals(ROOT + "poiList.html?cityId=1&category=hotel&stationId=1", last(list));
		assertEquals("中环", CMBookingActivityTest.text(list, R.id.title_multisearch_tv));

		assertTrue(go(list, "app://poiDetail/101/hotel"));
		Intent detail = shadowOf(list).getNextStartedActivity();
		assertTrue(detail.getBooleanExtra(CMWebAppActivity.KEY_IS_POI_DETAIL, false));
		assertEquals(ROOT + "hotel.html", detail.getStringExtra("WEBVIEW_URL"));
		assertEquals("101", detail.getStringExtra(CMWebAppActivity.KEY_POI_DETAIL_ID));

		// The argument travels URL-encoded in the path so non-ASCII text survives, and the screen
		// decodes it for the title.
		assertTrue(go(list, "app://setTopBarText/" + Uri.encode("中环站")));
		assertEquals("中环站", CMBookingActivityTest.text(list, R.id.title_multisearch_tv));
		// poiListById starts another list screen and passes the comma-separated ids on unchanged.
		assertTrue(go(list, "app://poiListById/0/food/201,202"));
		Intent byId = shadowOf(list).getNextStartedActivity();
		assertTrue(byId.getBooleanExtra(CMWebAppActivity.KEY_IS_POI_LIST, false));
		assertEquals("201,202", byId.getStringExtra(CMWebAppActivity.KEY_POI_ID_LIST));
		assertTrue(go(list, "app://openUrl/" + Uri.encode(PROMOTION)));
		assertEquals(PROMOTION, shadowOf(list).getNextStartedActivity().getStringExtra("WEBVIEW_URL"));

		// the page hands its POIs to the app; its map link shows them on the map, in its category
		String pois = "[{\"category\":\"hotel\",\"pois\":[{\"stationId\":1,\"poiId\":101,\"name\":\"中环海景酒店\",\"averagePrice\":680,"
				+ "\"latitude\":22.2836,\"longitude\":114.1589}]}]";
		// The page passes the POI JSON URL-encoded; the map intent below must carry it decoded and
		// identical to the original string.
		bridge(list, "getStationPois", URLEncoder.encode(pois, "UTF-8"));
		assertTrue(go(list, "app://getCurrentCategory/hotel"));
		Intent map = shadowOf(list).getNextStartedActivity();
		assertEquals(CMBusinessBMapActivity.class.getName(), map.getComponent().getClassName());
		assertEquals("hotel", map.getStringExtra(CMWebAppActivity.KEY_POI_CATEGORY));
		assertEquals(pois, map.getStringExtra(CMBusinessBMapActivity.STATION_POI_JSON));
		// When the map screen returns a new category, the list reloads by calling the page's
		// getData with that category.
		shadowOf(list).receiveResult(map, Activity.RESULT_OK, new Intent().putExtra("KEY_POI_CATEGORY", "food"));
		assertEquals("javascript:rendered = false;getData(1,1,\"food\",0,0)", last(list));
	}

	@Test
	public void hotelDetailShowsFreeRoomsAndLinksToBookingMapCallAndRoute() throws Exception {
		// A position near 尖沙咀, which is used later when the route start is taken from the current
		// location.
		System.setProperty("stub.location", "22.2975,114.172");
		Activity detail = start(new Intent().putExtra(CMWebAppActivity.KEY_IS_POI_DETAIL, true)
				.putExtra("WEBVIEW_URL", CMWebAppActivity.getDetailURL("hotel")).putExtra(CMWebAppActivity.KEY_POI_DETAIL_ID, "101")).get();
		WebView web = web(detail);
		assertEquals(ROOT + "hotel.html", last(detail));
		// The loading callbacks are invoked by hand because the page is never actually loaded;
		// once it finishes, the screen asks it to show POI 101.
		shadowOf(web).getWebViewClient().onLoadResource(web, ROOT + "hotel.html");
		shadowOf(web).getWebViewClient().onPageFinished(web, ROOT + "hotel.html");
		assertEquals("javascript:showPoi(\"101\")", last(detail));

		// the page shows the POI it fetched and hands it over: the app asks for the hotel's free rooms
		String poi = TCNetUtil.httpGet2String(ROOT + "poi.json?id=101", null, false);
		bridge(detail, "getPoi", poi);
		// The room query runs off the main thread, so the test polls until a showRooms call is
		// pushed; the escaped quotes show the room list goes in as a JSON string literal.
		String rooms = waitFor(() -> last(detail).startsWith("javascript:showRooms(") ? last(detail) : null);
		assertTrue(rooms, rooms.contains("\\\"roomId\\\":\\\"R1011\\\"") && rooms.contains("标准双床房") && rooms.contains("\\\"price\\\":\\\"680\\\""));
		// The favourite button is checked only after pageRendered, once the screen holds the POI
		// it needs for the favourite record.
		bridge(detail, "pageRendered");
		shadowOf(android.os.Looper.getMainLooper()).idle();
		View fav = detail.findViewById(R.id.tc_action_bar_right_btn);
		assertTrue(fav.isEnabled() && !fav.isSelected());
		fav.performClick();
		assertTrue(fav.isSelected());
		// The favourite record is looked up by name, station, category and POI id; a non-zero id
		// means it was stored.
		assertTrue(CMRightFragment.getStationFavoriteId(app, "中环海景酒店", 1, "hotel", 101) != 0);

		assertTrue(go(detail, "app://getRoomId/R1011"));
		Intent booking = shadowOf(detail).getNextStartedActivity();
		assertEquals(CMBookingActivity.class.getName(), booking.getComponent().getClassName());
		// The URL carries only the room id, so the hotel id, name and price come from the POI and
		// room data fetched above.
		assertEquals("H101", booking.getStringExtra(CMBookingActivity.KEY_HOTEL_ID));
		assertEquals("中环海景酒店", booking.getStringExtra(CMBookingActivity.KEY_HOTEL_NAME));
		assertEquals("680", booking.getStringExtra(CMBookingActivity.KEY_PRICE));

		assertTrue(go(detail, "app://showPoiInMap/" + Uri.encode(poi)));
		Intent map = shadowOf(detail).getNextStartedActivity();
		assertEquals(CMBusinessBMapActivity.class.getName(), map.getComponent().getClassName());
		// showPoiInMap passes the POI's latitude unconverted: 22.2836, as in the POI data.
		assertEquals(22.2836, map.getDoubleExtra("KEY_LATITUDE", 0), 1e-9);

		assertTrue(go(detail, "app://callNumber/21234567"));
		Intent call = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, call.getAction());
		// callNumber opens the dialer with a tel: URI; it does not place a call.
		assertEquals("tel:21234567", call.getDataString());

		// go there: located at 尖沙咀, the route runs from there to the hotel's station
		assertTrue(go(detail, "app://setStartStation/poi"));
		// Choosing the route start waits for a location fix, so the test polls for the started
		// activity.
		Intent route = waitFor(() -> shadowOf(detail).getNextStartedActivity());
		assertEquals(CMSelectStationActivity.class.getName(), route.getComponent().getClassName());
		// From 尖沙咀 the start is that station and the end is station 1, and the end point is the
		// hotel's position converted to Baidu coordinates.
		assertEquals("尖沙咀", app.startStation.stationName);
		assertEquals(1, app.endStation.stationId);
		assertEquals("中环海景酒店", app.endName);
		assertEquals(101, app.endPoiId);
		LatLng hotel = CMApplication.otherLatLng2BMapLatLng(22.2836, 114.1589);
		assertEquals(hotel.latitude, app.endLatitude, 1e-9);
		assertEquals(hotel.longitude, app.endLongitude, 1e-9);
		// located by 中环, the hotel's own station: the walk ends at the hotel
		System.setProperty("stub.location", "22.2811,114.1556");
		assertTrue(go(detail, "app://setStartStation/poi"));
		Intent walk = waitFor(() -> shadowOf(detail).getNextStartedActivity());
		assertEquals(CMBaiduNaviMapActivity.class.getName(), walk.getComponent().getClassName());
		assertEquals(hotel.latitude, walk.getDoubleExtra("KEY_END_LATITUDE", 0), 1e-9);
		assertEquals(hotel.longitude, walk.getDoubleExtra("KEY_END_LONGITUDE", 0), 1e-9);
	}

	@Test
	public void payPagesHearThatNothingWasPaid() throws Exception {
		ActivityController<CMWebAppActivity> controller = start(new Intent().putExtra("WEBVIEW_URL", PROMOTION));
		CMWebAppActivity page = controller.get();
		// the page's pay phone is kept and given back
		assertTrue(go(page, result(action("newuser", "13912345678"), action("getuserphone", null))));
		String phone = "{\"action\":\"setuserphone\", \"data\": \"13912345678\"}";
		// The reply is a JSON message in URL-safe Base64 without line wraps, passed to
		// TCJsBridge.sendToWeb; the expected string is built the same way so the comparison is
		// exact.
		assertEquals("javascript:TCJsBridge.sendToWeb('" + Base64.encodeToString(phone.getBytes("UTF-8"), Base64.URL_SAFE | Base64.NO_WRAP)
				+ "');", last(page));
		// a page from elsewhere that it opens is not given it
		String elsewhere = "https://www.example.org/offer.html";
		assertTrue(go(page, "app://openUrl/" + Uri.encode(elsewhere)));
		// The outside page runs in a new screen built from the intent that openUrl started.
		CMWebAppActivity other = start(shadowOf(page).getNextStartedActivity()).get();
		assertTrue(go(other, result(action("getuserphone", null))));
		// For the outside page getuserphone loads nothing, so the last URL is still the page
		// itself.
		assertEquals(elsewhere, last(other));

		// WeChat answers unpaid through the app's pay entry; the page hears it when it is back on screen
		PackageInfo weixin = new PackageInfo();
		weixin.packageName = "com.tencent.mm";
		// The package is registered as installed so the screen goes ahead with the pay request.
		shadowOf(app.getPackageManager()).installPackage(weixin);
		JSONObject order = new JSONObject().put("appid", "wx1").put("partnerid", "p1").put("prepayid", "pp1").put("noncestr", "n1")
				.put("timestamp", "1718000000").put("package", "Sign=WXPay").put("sign", "s1");
		assertTrue(go(page, result(action("wxpay", order))));
		// The pay entry activity is found among activities started through the application, not
		// through the page.
		Intent answer = shadowOf(app).getNextStartedActivity();
		assertEquals(WXPayEntryActivity.class.getName(), answer.getComponent().getClassName());
		// Pausing first lets the test see the result held in the static payResult while the page
		// is off screen.
		controller.pause();
		// The entry screen finishes at once; on resume the page is told false and payResult is
		// cleared, so the result reaches the page only once.
		assertTrue(Robolectric.buildActivity(WXPayEntryActivity.class, answer).setup().get().isFinishing());
		assertEquals("-2", CMWebAppActivity.payResult);
		controller.resume();
		assertEquals("javascript:ws_secure_pay_success(false)", last(page));
		assertNull(CMWebAppActivity.payResult);

		// Alipay answers unpaid
		assertTrue(go(page, "tcapp://message.for.app"));
		// The page's message signal makes the screen ask TCJsBridge for its queued messages.
		assertEquals("javascript:TCJsBridge.fetchMessages();", last(page));
		assertTrue(go(page, result(action("alipay_mobile", "partner=\"2088\"&out_trade_no=\"12\"&total_fee=\"0.01\""))));
		// The Alipay answer arrives asynchronously, so the test polls until the page is told
		// false; no success toast may appear.
		waitFor(() -> "javascript:ws_secure_pay_success(false)".equals(last(page)) ? true : null);
		assertFalse("success".equals(ShadowToast.getTextOfLatestToast()));

		// the anti-theft order page gets the device, and back asks the page first
		assertTrue(go(page, "app://callIMEI/order"));
		// callIMEI/order passes the app's brand, model and IMEI, in that order, to the page's
		// sendIMEI.
		assertEquals("javascript:sendIMEI('" + app.brand_model_imei[0] + "','" + app.brand_model_imei[1] + "','" + app.brand_model_imei[2] + "')",
				last(page));
		// On this page back is handed to the page's checkIsEmpty and does not close the screen.
		page.onBackPressed();
		assertEquals("javascript:checkIsEmpty()", last(page));
		assertFalse(page.isFinishing());

		// an order form may hold the back key, ask before it is left, or close
		assertTrue(go(page, result(action("disableBack", null))));
		// With back disabled the key is consumed, so onKeyDown returns true, and the action bar's
		// back button is hidden.
		assertTrue(page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(View.GONE, page.findViewById(R.id.tc_action_bar_left_btn).getVisibility());
		// When order input cannot be cancelled, leaving asks for confirmation in a dialog and the
		// screen stays open.
		assertTrue(go(page, result(action("canCancelOrderInput", "false"))));
		assertTrue(dialogText(ShadowAlertDialog.getLatestAlertDialog()).contains("购买订单尚未提交，返回将放弃填写"));
		assertFalse(page.isFinishing());
		// backToDetail closes the screen.
		assertTrue(go(page, result(action("backToDetail", null))));
		assertTrue(page.isFinishing());
	}

	@Test
	public void backFromAPushedPageOpensTheAppWhenItIsNotRunning() {
		// Back from a page opened by a push, with the app not otherwise running, finishes the page
		// and starts the cover screen.
		CMWebAppActivity page = start(new Intent().putExtra("WEBVIEW_URL", PROMOTION).putExtra("KEY_IS_COME_FROM_PUSH", true)).get();
		page.onBackPressed();
		assertTrue(page.isFinishing());
		assertEquals(CMCoverActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void newOrdersOfThePayPhoneAreFetchedAndMyOrdersShowsThemInTheMainScreen() throws Exception {
		// A fresh 11-digit phone for each run, so orders the stub server holds from earlier runs
		// do not match; for example, nanoTime % 10^9 = 42 gives 1000000042, substring(1) gives
		// "000000042", and the phone is "13000000042".
		String phone = "13" + String.valueOf(System.nanoTime() % 1000000000L + 1000000000L).substring(1);
		String kid = bookedElsewhere(phone);
		CMMainActivity main = Robolectric.buildActivity(CMMainActivity.class).setup().get();
		// The main screen must exist so the later myorders action has a screen to show the orders
		// page on.
		waitFor(() -> main.findViewById(R.id.main_list_head_city));
		CMWebAppActivity page = start(new Intent().putExtra("WEBVIEW_URL", PROMOTION)).get();
		assertTrue(go(page, result(action("newuser", phone), action("have_new_order", null))));
		File orders = new File(CMData.CM_ROOT + "myorders/orders.js");
		// Fetching the new orders writes orders.js under the city root asynchronously, so the test
		// polls until the file exists before reading it.
		String js = waitFor(() -> orders.exists() ? TCUtil.file2String(orders.getPath()) : null);
		assertTrue(js, js.startsWith("var orders = [{") && js.contains("\"id\":\"" + kid + "\"") && js.contains("中环商务旅馆 商务单人房"));

		// my orders: the web pages close and the main screen shows the orders page, whose back walks its history
		assertTrue(go(page, result(action("myorders", null))));
		// 500 ms of looper time lets the main screen switch pages and the web screen close.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
		assertTrue(page.isFinishing());
		assertFalse(main.isFinishing());
		assertEquals("我的订单", CMBookingActivityTest.text(main, R.id.tc_action_bar_title));
		WebView orderPages = web(main);
		assertEquals("file://" + CMData.CM_ROOT + "myorders/index.html", shadowOf(orderPages).getLastLoadedUrl());
		// Once the WebView reports it can go back, the main screen's back key steps back through
		// the orders history and does not leave the screen.
		shadowOf(orderPages).setCanGoBack(true);
		main.onBackPressed();
		assertEquals(1, shadowOf(orderPages).getGoBackInvocations());
	}

	/** a room booked with this phone through the hotel API, as another device would: its kid */
	private static String bookedElsewhere(String phone) throws Exception {
		// Check-in ten days ahead and check-out eleven (86400000 ms per day), formatted as the
		// booking screen formats dates.
		String in = CMBookingActivity.getBookingData(new java.util.Date(System.currentTimeMillis() + 86400000L * 10));
		String out = CMBookingActivity.getBookingData(new java.util.Date(System.currentTimeMillis() + 86400000L * 11));
		JSONObject order = new JSONObject().put("hotelId", "H102").put("hotelType", "1").put("checkinDate", in).put("checkoutDate", out)
				.put("sName", "李四").put("sMobile", phone).put("idCard", "110101199001011234").put("roomId", "R1021").put("roomDesc", "商务单人房")
				.put("pricesInfo", "420").put("roomCount", "1");
		String reply = hotelApi("preprocess", order);
		// The regex pulls the kid out of the tagged reply, and (?s) lets .* run across line
		// breaks; with no kid tag the whole reply is returned unchanged.
		String kid = reply.replaceAll("(?s).*<kid>(\\d+)</kid>.*", "$1");
		// The stub server supplies the SMS code it sent to this phone, which commits the booking.
		hotelApi("commit", new JSONObject().put("kid", kid).put("verify", StubServer.smsCode(phone)));
		return kid;
	}

	/**
	 * Posts businessType and the JSON params as a form to the hotel API; the \A delimiter makes
	 * Scanner return the whole reply as one token.
	 */
	private static String hotelApi(String businessType, JSONObject params) throws Exception {
		java.util.Map<String, Object> form = new java.util.HashMap<String, Object>();
		form.put("businessType", businessType);
		form.put("params", params.toString());
		return new java.util.Scanner(TCNetUtil.httpPost2InputStream(CMBookingActivity.HOTEL_API, form, false), "UTF-8").useDelimiter("\\A").next();
	}

	static ActivityController<CMWebAppActivity> start(Intent intent) {
		return Robolectric.buildActivity(CMWebAppActivity.class, intent).setup();
	}

	static WebView web(Activity activity) {
		return (WebView) activity.findViewById(R.id.tc_webview);
	}

	static String last(Activity activity) {
		return shadowOf(web(activity)).getLastLoadedUrl();
	}

	/** the page loads url: true when the app took it */
	static boolean go(Activity activity, String url) {
		// Returns the WebViewClient's decision for the URL: true when the app handled it itself.
		return shadowOf(web(activity)).getWebViewClient().shouldOverrideUrlLoading(web(activity), url);
	}

	/** the page calls the app's JavaScript interface */
	static void bridge(Activity activity, String method, String... args) throws Exception {
		// Looks up the interface registered as "androidJavascriptBridge"; the method is found with
		// either no parameters or one String, so bridge supports zero or one argument.
		Object bridge = shadowOf(web(activity)).getJavascriptInterface("androidJavascriptBridge");
		Method m = bridge.getClass().getMethod(method, args.length == 0 ? new Class<?>[0] : new Class<?>[] { String.class });
		m.setAccessible(true);
		m.invoke(bridge, (Object[]) args);
	}

	static JSONObject action(String action, Object data) throws Exception {
		// A null data becomes JSONObject.NULL so the "data" key is still present in the message.
		return new JSONObject().put("action", action).put("data", data == null ? JSONObject.NULL : data);
	}

	/** TCJsBridge's message to the app: tcapp://result.to.app/<n>&<base64 of the URL-encoded JSON array> */
	static String result(JSONObject... actions) throws Exception {
		// The array is URL-encoded first and then Base64-encoded with the standard alphabet and no
		// line wraps; the "1&" prefix is sent as it stands.
		String json = URLEncoder.encode(new JSONArray(java.util.Arrays.asList(actions)).toString(), "UTF-8");
		return "tcapp://result.to.app/1&" + Base64.encodeToString(json.getBytes("UTF-8"), Base64.NO_WRAP);
	}
}
