package com.tc.cm.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Xml;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.android.app.sdk.AliPay;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.model.LatLng;
import com.tc.TCActivityAbstractClass;
import com.tc.TCTrackAgent;
import com.tc.TCUtil;
import com.tc.TCWebViewFragment;
import com.tc.cm.CMActivity;
import com.tc.cm.CMApplication;
import com.tc.cm.CMData;
import com.tc.cm.CMWebViewActivity;
import com.tc.cm.GoogleAnalyticsAgent;
import com.tc.cm.fragment.CMMainFragment;
import com.tc.cm.fragment.CMMyOrdersFragment;
import com.tc.cm.fragment.CMRightFragment;
import com.tc.cm.hk.R;
import com.tc.net.TCNetUtil;
import com.tencent.mm.sdk.modelpay.PayReq;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Every new web window opened from these pages is another instance of this activity, each taking
 * its mode flags from its own intent.
 */
public class CMWebAppActivity extends CMWebViewActivity {

	public static final String WEB_APP_ROOT_URL = "https://poi.transit-guide.example/apps/metro/poisv2/";

	/**
	 * Positional format: %1$d is the metro's metroAppId, %2$s the category and %3$s the id list,
	 * inserted as given; loadList uses it only when poiIdList is non-empty.
	 */
	private static final String LISTS_URL = WEB_APP_ROOT_URL + "poiList.html?cityId=%1$d&category=%2$s&poiIdList=%3$s";

	/**
	 * Same as LISTS_URL without the id list; used when poiIdList is null or empty.
	 */
	private static final String LIST_URL = WEB_APP_ROOT_URL + "poiList.html?cityId=%1$d&category=%2$s";

	/** the hosts of the app's own pages (the web app's, the promotions' and notices'): only they get the pay phone */
	private static final String[] OWN_HOSTS = { Uri.parse(WEB_APP_ROOT_URL).getHost(), "service.metro-app.example" };

	public static final String KEY_IS_POI_LIST = "KEY_IS_POI_LIST";

	public static final String KEY_IS_POI_DETAIL = "KEY_IS_POI_DETAIL";

	public static final String KEY_KEYWORD = "KEY_KEYWORD";

	public static final String KEY_POI_ID_LIST = "KEY_POI_ID_LIST";

	public static final String KEY_POI_DETAIL_ID = "KEY_POI_DETAIL_ID";

	public static final String KEY_STAIION_ID = "KEY_STAIION_ID";

	public static final String KEY_POI_CATEGORY = "KEY_POI_CATEGORY";

	public static final String KEY_MAINPAGE_DETAIL_ID = "KEY_MAINPAGE_DETAIL_ID";

	public static final String KEY_IS_MAINPAGE_DETAIL_FROM_SLIDE_OR_LIST = "KEY_IS_MAINPAGE_DETAIL_SLIDE_OR_LIST";

	/**
	 * Shared-preferences key of the phone number the page reports with the newuser action; it is
	 * read back for getuserphone and have_new_order.
	 */
	public static final String KEY_PAY_PHONE = "KEY_PAY_PHONE";

	/**
	 * Request codes: CALL_MAP for the category map started by getCurrentCategory,
	 * CALL_MULTI_SEARCH for the search screen opened from the list title; onActivityResult tells
	 * the results apart by them.
	 */
	private static final int CALL_MAP = 17;

	private static final int CALL_MULTI_SEARCH = 27;

	private TextView title_multisearch_tv;
	private CMApplication cmApplication;
	/**
	 * Static, so it is shared by every instance and kept while another screen is on top; onResume
	 * hands a non-null value to refresh, which reports it to the page and resets it to null.
	 */
	public static String payResult = null;
	private static final int RQF_PAY = 1;
	private static final int RQF_LOGIN = 2;

	/**
	 * Set by the callIMEI action: the main flag makes onResume resend the device details, the
	 * order flag hands the back button to the page.
	 */
	private boolean isFangDaoBaoMainPage;
	private boolean isFangDaoBaoOrderPage;

	/**
	 * Set by the disableBack action and never cleared in this class, so once a page asks, the back
	 * key is swallowed for the rest of this activity's life.
	 */
	private boolean isDisableBack;
	private Dialog guideDialog;

	/**
	 * Mode flags from the intent; list and detail mode also make http links open in a new instance
	 * instead of in this web view.
	 */
	private boolean isList;
	private boolean isDetail;
	/**
	 * The POI fields below start from the intent or their defaults and are overwritten by the page
	 * through getPoi; the favourite button, the map, the route and booking all read them.
	 */
	private int stationId;
	private CMData.Metro metro;
	private String category;
	private String keyword;
	private String poiIdList;
	private int poiId;
	private String name;
	private double latitude;
	private double longitude;
	private String hotelId;
	private String hotelType;
	/**
	 * Available rooms, filled by getRoomStatusBatch on a background thread and searched by the
	 * getRoomId action; it stays null until that request has parsed a response.
	 */
	private JSONArray roomJsonArray;
	private int mainPageDetailId;
	private boolean isMainPageDetailFromSlideOrList;
	/**
	 * Volatile because getStationPois writes it on the bridge thread while the getCurrentCategory
	 * action reads it on the UI thread to hand it to the map.
	 */
	private volatile String poiJsonString;
	private LocationClient locationClient;
	private BDLocationListener locationListener;
	/**
	 * True from doLocate until the first location callback, so repeated taps start no second
	 * request.
	 */
	private boolean isLocating;

	/**
	 * Maps a category to its detail page under the web app root: hotel and food have pages, and
	 * any other value, null included, gives null, in which case callers open nothing.
	 */
	public static String getDetailURL(String category) {
		String url = null;
		if ("hotel".equals(category)) {
			url = WEB_APP_ROOT_URL + "hotel.html";
		} else if ("food".equals(category)) {
			url = WEB_APP_ROOT_URL + "food.html";
		}
		return url;
	}

	/**
	 * A null URL is parsed as an empty one, which has no scheme, so it is not an own page; plain
	 * http on an own host is refused as well.
	 */
	private static boolean isOwnPage(String url) {
		Uri uri = Uri.parse(url == null ? "" : url);
		return "https".equals(uri.getScheme()) && Arrays.asList(OWN_HOSTS).contains(uri.getHost());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		tcActivityAbstractClass.disableImmersiveMode();
		isList = getIntent().getBooleanExtra(KEY_IS_POI_LIST, false);
		isDetail = getIntent().getBooleanExtra(KEY_IS_POI_DETAIL, false);
		stationId = getIntent().getIntExtra(KEY_STAIION_ID, 0);
		category = getIntent().getStringExtra(KEY_POI_CATEGORY);
		keyword = getIntent().getStringExtra(KEY_KEYWORD);
		poiIdList = getIntent().getStringExtra(KEY_POI_ID_LIST);
		// Missing extras become empty strings, so the equals checks, isEmpty tests and list URL
		// formats below never see null.
		if (category == null) {
			category = "";
		}
		if (keyword == null) {
			keyword = "";
		}

		cmApplication = (CMApplication) getApplication();
		if (getIntent().getBooleanExtra(CMActivity.KEY_IS_COME_FROM_PUSH, false)) {
			cmApplication.getGoogleAnalyticsAgent().onEvent("广播+推送", "推送打开");
		}
		metro = CMData.getInstance().getMetro();

		// In list mode the title bar shows a search box; tapping it opens the search screen for a
		// result with the current category and keyword, and the answer comes back to
		// onActivityResult under CALL_MULTI_SEARCH.
		if (isList) {
			View title = getLayoutInflater().inflate(R.layout.layout_title_multisearch, null);
			title.findViewById(R.id.title_multisearch_et_area).setVisibility(View.GONE);
			title.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					startActivityForResult(
							new Intent(cmApplication, CMMultiSearchActivity.class).putExtra(CMMultiSearchActivity.KET_IS_CALL_FOR_RESULT,
									true).putExtra(KEY_POI_CATEGORY, category).putExtra(KEY_KEYWORD, keyword),
							CALL_MULTI_SEARCH);
					cmApplication.getGoogleAnalyticsAgent().onEvent(
							"hotel".equals(category) ? "开房页" : "饭局页", "列表搜索框");
				}
			});

			title_multisearch_tv = (TextView) title.findViewById(R.id.title_multisearch_tv);
			tcActivityAbstractClass.setMidAction(title);
		}

		// Detail mode: the right button toggles a station favourite. Removing is always allowed,
		// adding only when a stationId is known from the intent or from getPoi, so with stationId
		// 0 a tap on an unselected button only logs the event.
		if (isDetail) {
			tcActivityAbstractClass.setTitle("详情");
			tcActivityAbstractClass.setRightAction(R.drawable.cm_webapp_right_fav_bg, TCActivityAbstractClass.TC_NO_RES_ID, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (v.isSelected()) {
						CMRightFragment.setNotFav(cmApplication, false, stationId, 0, name, null, category, null,
								poiId, 0);
						v.setSelected(false);
						Toast.makeText(cmApplication, "取消收藏", Toast.LENGTH_SHORT).show();
					} else if (stationId != 0) {
						CMRightFragment.setStationFav(cmApplication, name, stationId, category, latitude, longitude,
								poiId);
						v.setSelected(true);
						Toast.makeText(cmApplication, "成功收藏", Toast.LENGTH_SHORT).show();
					}
					TCTrackAgent.onEvent("POIInfoBookmark");
				}
			});
			// Disabled until pageRendered enables it, so a tap cannot store a favourite before the
			// page has rendered.
			tcActivityAbstractClass.tc_action_bar_right_btn.setEnabled(false);
		}
		// A non-zero main-page detail id selects the third mode; the slide-or-list flag defaults
		// to true when absent and is stored with the favourite.
		mainPageDetailId = getIntent().getIntExtra(KEY_MAINPAGE_DETAIL_ID, 0);
		if (mainPageDetailId != 0) {
			isMainPageDetailFromSlideOrList = getIntent().getBooleanExtra(KEY_IS_MAINPAGE_DETAIL_FROM_SLIDE_OR_LIST,
					true);
			// Pages whose URL carries type=fangdaobao get a fixed title and no favourite button;
			// all others get a button that favours by mainPageDetailId.
			if (!getIntent().getStringExtra(INTENT_KEY_URL).contains("type=fangdaobao")) {
				tcActivityAbstractClass.setRightAction(R.drawable.cm_webapp_right_fav_bg, TCActivityAbstractClass.TC_NO_RES_ID, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (v.isSelected()) {
							CMRightFragment
									.setMainPageDetailNotFav(cmApplication, mainPageDetailId,
											isMainPageDetailFromSlideOrList);
							v.setSelected(false);
							Toast.makeText(cmApplication, "取消收藏", Toast.LENGTH_SHORT).show();
						} else {
							// The favourite is saved with the page title, so nothing is saved
							// while the page has no title yet.
							String title = tc_simple_webview_fragment.getTitle();
							if (!TextUtils.isEmpty(title)) {
								CMRightFragment.setMainPageDetailFav(cmApplication, mainPageDetailId,
										isMainPageDetailFromSlideOrList, title);
								v.setSelected(true);
								Toast.makeText(cmApplication, "成功收藏", Toast.LENGTH_SHORT).show();
							}
						}
						TCTrackAgent.onEvent("POIInfoBookmark");
					}
				});
				// Starts selected when this id is already a favourite, and stays disabled until
				// onPageFinished sees the page's resources loaded.
				tcActivityAbstractClass.tc_action_bar_right_btn.setSelected(CMRightFragment.isMainPageDetailFavorite(
						cmApplication, mainPageDetailId));
				tcActivityAbstractClass.tc_action_bar_right_btn.setEnabled(false);
			} else {
				tcActivityAbstractClass.setTitle("手机防盗宝");
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Returning true consumes the key, so after disableBack neither onBackPressed nor the base
		// handling runs for back.
		return isDisableBack && keyCode == KeyEvent.KEYCODE_BACK ? true : super.onKeyDown(keyCode, event);
	}

	@Override
	public void onBackPressed() {
		// On the order page back does not close the activity; the page's checkIsEmpty runs
		// instead, and only a later bridge action such as backToDetail or canCancelOrderInput
		// finishes it.
		if (isFangDaoBaoOrderPage) {
			tc_simple_webview_fragment.loadUrl("javascript:checkIsEmpty()");
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected boolean onTCWebViewFragmentInit() {
		tc_simple_webview_fragment.setTCWebViewClient(new TCWebViewFragment.TCWebViewClient(tc_simple_webview_fragment) {

			@Override
			public void onPageFinished(WebView webview, String url) {
				super.onPageFinished(webview, url);
				// Only for http pages in list or detail mode once resources loaded: the page's
				// embed function is called if present, and detail pages are then told which POI to
				// show. Example: detail id 42 becomes javascript:showPoi("42"), because jsString
				// quotes it as a string.
				if (tc_simple_webview_fragment.hasLoadResource() && url.startsWith("http") && (isList || isDetail)) {
					tc_simple_webview_fragment.loadUrl("javascript:(typeof embed != undefined) && ((typeof embed).toLowerCase() == 'function') && embed();");
					if (isDetail) {
						String detailId = getIntent().getStringExtra(KEY_POI_DETAIL_ID);
						if (!TextUtils.isEmpty(detailId)) {
							tc_simple_webview_fragment.loadUrl(String.format("javascript:showPoi(%1$s)", jsString(detailId)));
						}
					}
				} else if (tc_simple_webview_fragment.hasLoadResource() && mainPageDetailId != 0) {
					// Main-page detail pages enable their favourite button once the page and its
					// resources have loaded.
					tcActivityAbstractClass.tc_action_bar_right_btn.setEnabled(true);
				}
				if (isDetail || mainPageDetailId != 0) {
					// the favourite button is only shown on the first page of the web view
					tcActivityAbstractClass.tc_action_bar_right_btn
							.setVisibility(tc_simple_webview_fragment.canGoBack() ? View.GONE : View.VISIBLE);
				}
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView webview, String url) {
				// Branches are tested in order and the first match wins; a branch that handles the
				// URL sets override_url or returns true directly, and anything unmatched goes to
				// the base client.
				boolean override_url = false;
				// http links open in a new instance of this activity in list or detail mode, or
				// when the link carries open_new_window=true; only a URL ending in /poiDetail.html
				// starts that instance in detail mode.
				if (url.startsWith("http") && (isList || isDetail || url.contains("open_new_window=true"))) {
					Intent intent = new Intent(getApplicationContext(), CMWebAppActivity.class);
					intent.putExtra(INTENT_KEY_URL, url);
					if (url.endsWith("/poiDetail.html")) {
						intent.putExtra(KEY_IS_POI_DETAIL, true);
					}
					startActivity(intent);
					override_url = true;
				} else if (url.startsWith("app://poiDetail/")) {
					String[] datas = url.split("app://poiDetail/")[1].split("/");
					String detail_url = getDetailURL(datas[1]);
					if (detail_url != null) {
						startActivity(new Intent(cmApplication, CMWebAppActivity.class).putExtra(KEY_IS_POI_DETAIL,
								true).putExtra(INTENT_KEY_URL, detail_url).putExtra(KEY_POI_DETAIL_ID, datas[0]));
					}
					override_url = true;
				} else if (url.startsWith("app://getPoiDetail/")) {
					// Consumed with no action, so the web view does not try to load the app
					// scheme.
					override_url = true;
				} else if (url.startsWith("app://showPoiInMap/")) {
					try {
						// The decoded payload is parsed only to check that it is JSON; a parse
						// failure skips the map, and the map itself is filled from the fields set
						// by getPoi, not from the payload.
						String data = url.split("app://showPoiInMap/")[1];
						data = URLDecoder.decode(data, "UTF-8");
						System.out.println(data);
						new JSONObject(data);
						startActivity(new Intent(getApplicationContext(), CMBusinessBMapActivity.class).putExtra(
								TCActivityAbstractClass.KEY_TC_TITLE, name).putExtra(CMBusinessBMapActivity.KEY_STATION_ID, stationId).putExtra(CMBusinessBMapActivity.KEY_NAME, name)
								.putExtra(CMBusinessBMapActivity.KEY_CATEGORY, category).putExtra(CMBusinessBMapActivity.KEY_POI_ID, poiId)
								.putExtra(CMBusinessBMapActivity.KEY_LATITUDE, latitude).putExtra(CMBusinessBMapActivity.KEY_LONGITUDE, longitude));
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					} catch (JSONException e) {
						e.printStackTrace();
					}
					TCTrackAgent.onEvent("POIInfoSearchMap");
					override_url = true;
				} else if (url.startsWith("app://setStartStation/")) {
					try {
						// The payload is decoded, but only doLocate acts, planning a route from
						// the current location to this POI; the event is logged even when decoding
						// fails.
						String data = url.split("app://setStartStation/")[1];
						data = URLDecoder.decode(data, "UTF-8");
						System.out.println(data);

						doLocate();
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					TCTrackAgent.onEvent("POIInfoSearchRoute");
					override_url = true;
				} else if (url.startsWith("app://callNumber/")) {
					// Everything after the prefix is handed to call as the number, without URL
					// decoding.
					tcActivityAbstractClass.call(false, url.split("app://callNumber/")[1]);
					TCTrackAgent.onEvent("POIInfoPhoneNumber");
					override_url = true;
				} else if (url.startsWith("app://getRoomId/")) {

					try {
						// Looks the decoded room id up in roomJsonArray and starts booking with
						// that room's name and price plus the hotel fields from getPoi; an id not
						// in the list starts nothing.
						String roomId = url.split("app://getRoomId/")[1];
						roomId = URLDecoder.decode(roomId, "UTF-8");
						JSONObject roomJsonObject;
						for (int i = 0; i < roomJsonArray.length(); i++) {
							roomJsonObject = roomJsonArray.getJSONObject(i);
							if (roomJsonObject.getString("roomId").equals(roomId)) {
								Intent intent = new Intent(cmApplication, CMBookingActivity.class);
								intent.putExtra(CMBookingActivity.KEY_HOTEL_ID, hotelId);
								intent.putExtra(CMBookingActivity.KEY_HOTEL_NAME, name);
								intent.putExtra(CMBookingActivity.KEY_HOTEL_TYPE, hotelType);
								intent.putExtra(CMBookingActivity.KEY_ROOM_ID, roomId);
								intent.putExtra(CMBookingActivity.KEY_ROOM_TYPE, roomJsonObject.getString("name"));
								intent.putExtra(CMBookingActivity.KEY_PRICE, roomJsonObject.getString("price"));
								startActivity(intent);
								break;
							}
						}
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					} catch (JSONException e) {
						e.printStackTrace();
					}
					override_url = true;
				} else if (url.startsWith("app://setTopBarText/")) {
					// For the list title: with an empty keyword it shows the page title; with a
					// keyword it shows the keyword alone if the title is empty, otherwise the
					// title, a fixed joining phrase and the keyword. If decoding fails, the raw
					// text after the prefix is used.
					String title = "";
					try {
						title = url.split("app://setTopBarText/")[1];
						title = URLDecoder.decode(title, "UTF-8");
					} catch (Exception e) {
						e.printStackTrace();
					}
					System.out.println(title);
					tcActivityAbstractClass.setTitle(title);
					if (title_multisearch_tv != null) {
						if (TextUtils.isEmpty(keyword)) {
							title_multisearch_tv.setText(title);
						} else {
							if (TextUtils.isEmpty(title)) {
								title_multisearch_tv.setText(keyword);
							} else {
								title_multisearch_tv.setText(title + " 附近的 " + keyword);
							}
						}
					}

					override_url = true;
				} else if (url.startsWith("app://getStationPois/")) {
					override_url = true;
				} else if (url.startsWith("app://getCurrentCategory/")) {
					// With stationId 0 the type goes back as the result to whichever activity
					// started this one, and this one finishes; with a station the category map
					// opens for a result, carrying the POI JSON that getStationPois stored, or
					// null if the page never sent it.
					String type = url.split("app://getCurrentCategory/")[1];
					System.out.println(type);
					if (stationId == 0) {
						setResult(RESULT_OK, new Intent().putExtra(KEY_POI_CATEGORY, type));
						finish();
					} else {
						startActivityForResult(
								new Intent(cmApplication, CMBusinessBMapActivity.class).putExtra(KEY_POI_CATEGORY, type)
										.putExtra(CMBusinessBMapActivity.STATION_POI_JSON, poiJsonString), CALL_MAP);
						// Cross-fades between this screen and the map.
						overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
					}
					override_url = true;
				} else if (url.startsWith("app://openUrl/")) {
					// Opens the decoded URL in a new instance in none of the three modes, since
					// only INTENT_KEY_URL is set.
					Intent intent = new Intent(getApplicationContext(), CMWebAppActivity.class);
					String data = url.split("app://openUrl/")[1];
					try {
						data = URLDecoder.decode(data, "UTF-8");
						System.out.println(data);
						intent.putExtra(INTENT_KEY_URL, data);
						startActivity(intent);
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					override_url = true;
				} else if (url.startsWith("app://flurry/")) {
					String data = url.split("app://flurry/")[1];
					String[] datas = data.split("/");
					String event = datas[0];
					Map<String, String> map = new HashMap<String, String>();
					for (int i = 1; i < datas.length; ++i) {
						try {
							map.put(datas[i], datas[++i]);
						} catch (IndexOutOfBoundsException e) {
							map.put(datas[--i], "歹势，数组越界了！！");
						}
					}
					TCTrackAgent.onEvent(event, map);
					return true;
				} else if (url.startsWith("app://ga/")) {
					// Same key/value layout as flurry, but decoded first and sent to a new
					// GoogleAnalyticsAgent: pageview uses action as the screen name, event uses
					// category, action and label; a missing key arrives as the text null through
					// String.valueOf, and any other event name is dropped.
					String data = url.split("app://ga/")[1];
					try {
						data = URLDecoder.decode(data, "UTF-8");
						String[] datas = data.split("/");
						String event = datas[0];
						Map<String, String> map = new HashMap<String, String>();
						for (int i = 1; i < datas.length; ++i) {
							try {
								map.put(datas[i], datas[++i]);
							} catch (IndexOutOfBoundsException e) {
								map.put(datas[--i], "歹势，数组越界了！！");
							}
						}
						GoogleAnalyticsAgent gaAgent = new GoogleAnalyticsAgent((CMApplication) getApplication());
						if ("pageview".equalsIgnoreCase(event)) {
							gaAgent.onScreen(String.valueOf(map.get("action")));
						} else if ("event".equalsIgnoreCase(event)) {
							gaAgent.onEvent(String.valueOf(map.get("category")), String.valueOf(map.get("action")),
									String.valueOf(map.get("label")));
						}

					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					override_url = true;
				} else if (url.contains("appaction=app%3A%2F%2FpoiDetail%2F")) {// 包含这个字样说明已经转成URL编码
					String[] datas = url.split("appaction=app%3A%2F%2FpoiDetail%2F")[1].split("%2F");
					String detail_url = null;
					if ("hotel".equals(datas[1])) {
						detail_url = WEB_APP_ROOT_URL + "hotel.html";
					} else if ("food".equals(datas[1])) {
						detail_url = WEB_APP_ROOT_URL + "food.html";
					}
					if (detail_url != null) {
						startActivity(new Intent(cmApplication, CMWebAppActivity.class).putExtra(KEY_IS_POI_DETAIL,
								true).putExtra(INTENT_KEY_URL, detail_url).putExtra(KEY_POI_DETAIL_ID, datas[0]));
					}
					tc_simple_webview_fragment.showLoadSuccessView();
					override_url = true;
				} else if (url.startsWith("tcapp://")) {
					URI uri = URI.create(url);
					String host = uri.getHost();
					if (host.equalsIgnoreCase("message.for.app")) {
						webview.loadUrl("javascript:TCJsBridge.fetchMessages();");
						return true;
					} else if (host.equalsIgnoreCase("result.to.app")) {
						// The path after its leading slash is split on &, and the second part
						// holds the batch: Base64, then URL-encoded, then a JSON array of objects
						// with action and data. Example: path /m&<b64> gives paths[1] = <b64>.
						String path = uri.getPath().substring(1);
						String[] paths = path.split("&");

						String decoded, jsonstr;
						try {
							decoded = new String(Base64.decode(paths[1], Base64.DEFAULT), "UTF-8");
							jsonstr = URLDecoder.decode(decoded, "UTF-8");
							JSONArray jsonArray = new JSONArray(jsonstr);

							// Actions are handled in array order; unknown actions are ignored.
							for (int i = 0; i < jsonArray.length(); ++i) {
								JSONObject json = jsonArray.getJSONObject(i);
								String action = json.getString("action");
								// wxpay: each key of data maps one to one onto a PayReq field, and
								// the request is sent through the app's TCWeiXin wrapper.
								if ("wxpay".equalsIgnoreCase(action)) {
									JSONObject wxpay = json.getJSONObject("data");
									PayReq req = new PayReq();
									req.appId = wxpay.getString("appid"); // 应用ID
									req.partnerId = wxpay.getString("partnerid"); // 商户号
									req.prepayId = wxpay.getString("prepayid"); // 预支付交易会话ID
									req.nonceStr = wxpay.getString("noncestr"); // 随机字符串
									req.timeStamp = wxpay.getString("timestamp"); // 时间戳
									req.packageValue = wxpay.getString("package"); // 扩展字段
									req.sign = wxpay.getString("sign"); // 签名

									tcApplicationAbstractClass.getTCWeiXin().sendReq(req); // 发起微信支付请求
								} else if ("alipay_mobile".equalsIgnoreCase(action)) {
									// alipay_mobile: pay blocks, so it runs on its own thread; the
									// result comes back to the UI thread as message 1 to
									// AlipayHandler, which holds this activity weakly.
									final AlipayHandler alipayHandler = new AlipayHandler(CMWebAppActivity.this);
									final AliPay alipay = new AliPay(CMWebAppActivity.this, alipayHandler);
									final String orderString = json.getString("data");// 得到需要支付的订单
									new Thread() {
										@Override
										public void run() {
											// 调用支付接口
											String result = alipay.pay(orderString);
											Message msg = new Message();
											msg.what = 1;
											msg.obj = result;
											alipayHandler.sendMessage(msg);
										}
									}.start();
								} else if ("newuser".equalsIgnoreCase(action)) {
									// newuser: stores the phone under KEY_PAY_PHONE with commit,
									// which writes synchronously.
									String phone = json.getString("data");
									SharedPreferences.Editor editor = getSharedPreferences(CMData.CM_SHARE_PREFERENCE,
											MODE_PRIVATE).edit();
									editor.putString(KEY_PAY_PHONE, phone);
									editor.commit();
								} else if ("getuserphone".equalsIgnoreCase(action) && isOwnPage(webview.getUrl())) {
									SharedPreferences pref = getSharedPreferences(CMData.CM_SHARE_PREFERENCE,
											MODE_PRIVATE);
									String phonenum = pref.getString(KEY_PAY_PHONE, null);
									if (phonenum != null) {
										String json0 = "{\"action\":\"setuserphone\", \"data\": \"" + phonenum + "\"}";
										byte[] base64bytes;
										String base64;
										try {
											base64bytes = Base64.encode(json0.getBytes("UTF-8"), Base64.URL_SAFE
													| Base64.NO_WRAP);
											base64 = new String(base64bytes, "UTF-8");
											webview.loadUrl("javascript:TCJsBridge.sendToWeb('" + base64 + "');");
										} catch (UnsupportedEncodingException e) {
											e.printStackTrace();
										}
									}
								} else if ("myorders".equalsIgnoreCase(action)) {
									// myorders broadcasts event 17 on the app's broadcast filter;
									// have_new_order refreshes orders for the stored phone, which
									// may be null.
									sendBroadcast(new Intent(CMApplication.BROAD_CAST_FILTER).putExtra(
											"BROAD_CAST_EVENT_KEY", 17));
								} else if ("have_new_order".equalsIgnoreCase(action)) {
									SharedPreferences pref = getSharedPreferences(CMData.CM_SHARE_PREFERENCE,
											MODE_PRIVATE);
									String phone = pref.getString(KEY_PAY_PHONE, null);
									CMMyOrdersFragment.getOrders(cmApplication, phone, null);
								} else if ("backToDetail".equalsIgnoreCase(action)) {
									// backToDetail closes at once; disableBack hides the left bar
									// button and makes onKeyDown swallow back; canCancelOrderInput
									// finishes when data is true and otherwise asks before
									// discarding the order form.
									finish();
								} else if ("disableBack".equalsIgnoreCase(action)) {
									isDisableBack = true;
									tcActivityAbstractClass.tc_action_bar_left_btn.setVisibility(View.GONE);
								} else if ("canCancelOrderInput".equalsIgnoreCase(action)) {
									if (json.getString("data").equalsIgnoreCase("true")) {
										finish();
									} else {
										new AlertDialog.Builder(CMWebAppActivity.this).setMessage("购买订单尚未提交，返回将放弃填写")
												.setNegativeButton("返回", new DialogInterface.OnClickListener() {
													@Override
													public void onClick(DialogInterface dialog, int which) {
														finish();
													}
												}).setPositiveButton("继续填写", null).show();
									}
								}
							}
							// The whole batch counts as handled. A decoding or JSON failure
							// instead leaves override_url false and the URL goes to the base
							// client, with the actions before the failing one already run.
							return true;
						} catch (UnsupportedEncodingException e1) {
							e1.printStackTrace();
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				} else if (url.startsWith("app://poiListById/")) {
					String data = url.split("app://poiListById/")[1];
					String[] datas = data.split("/");
					startActivity(new Intent(cmApplication, CMWebAppActivity.class).putExtra(KEY_IS_POI_LIST, true)
							.putExtra(KEY_POI_CATEGORY, datas[1]).putExtra(KEY_POI_ID_LIST, datas[2]));
					return true;
				} else if (url.startsWith("app://callIMEI/")) {
					// Sends the three entries of brand_model_imei to the page's sendIMEI, then
					// records from the suffix, main or order, which of the two pages this is.
					tc_simple_webview_fragment.loadUrl(String.format("javascript:sendIMEI('%1$s','%2$s','%3$s')",
							cmApplication.brand_model_imei[0], cmApplication.brand_model_imei[1],
							cmApplication.brand_model_imei[2]));
					String type = url.split("app://callIMEI/")[1];
					if ("main".equals(type)) {
						isFangDaoBaoMainPage = true;
					} else if ("order".equals(type)) {
						isFangDaoBaoOrderPage = true;
					}
					return true;
				}
				// A handled URL returns true; otherwise the base client decides.
				return override_url ? override_url : super.shouldOverrideUrlLoading(webview, url);
			}

		});

		tc_simple_webview_fragment.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
				return super.onJsAlert(view, url, message, result);
			}
		});

		tc_simple_webview_fragment.clearCache();
		// Exposed to pages as androidJavascriptBridge; WebView calls these methods off the UI
		// thread, which is why the ones that touch views post to the UI handler.
		tc_simple_webview_fragment.addJavascriptInterface(new TCWebViewFragment.TCJavascriptInterface(
				tc_simple_webview_fragment) {

			@JavascriptInterface
			public void getPoi(final String data) {
				// a bridge call comes on the web view's thread: the fields and the room request go to the UI thread
				tc_simple_webview_fragment.getUIThreadHandler().post(new Runnable() {
					@Override
					public void run() {
						try {
							// A missing key throws before the remaining fields are set, leaving
							// earlier values in place; the favourite button shows whether this POI
							// is already stored. Only the BUSINESS_TYPE[0] category reads hotel
							// fields and, when both are non-empty, starts the room request.
							JSONObject jsonObject = new JSONObject(data);
							stationId = jsonObject.getInt("stationId");
							category = jsonObject.getString("category");
							poiId = jsonObject.getInt("poiId");
							name = jsonObject.getString("name");
							latitude = jsonObject.getDouble("latitude");
							longitude = jsonObject.getDouble("longitude");
							tcActivityAbstractClass.tc_action_bar_right_btn
									.setSelected(CMRightFragment.getStationFavoriteId(cmApplication, name, stationId,
											category, poiId) != 0);
							if (CMMainFragment.BUSINESS_TYPE[0].equals(category)) {
								hotelId = jsonObject.getString("hotelId");
								hotelType = jsonObject.getString("hotelType");
								if (!TextUtils.isEmpty(hotelId) && !TextUtils.isEmpty(hotelType)) {
									getRoomStatusBatch();
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
			}

			@JavascriptInterface
			public void getStationPois(String data) {
				try {
					// Stored decoded without a thread hop; the volatile field makes the value
					// visible to the UI thread.
					poiJsonString = URLDecoder.decode(data, "UTF-8");
					System.out.println(poiJsonString);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}

			@Override
			@JavascriptInterface
			public void pageRendered() {
				tc_simple_webview_fragment.getUIThreadHandler().post(new Runnable() {
					@Override
					public void run() {
						// Enables the favourite button, and on the first detail page, as
						// CMData.isFristShowBusinessDetail reports it, covers the screen with a
						// guide image at the top right that closes on any tap.
						tcActivityAbstractClass.tc_action_bar_right_btn.setEnabled(true);
						if (isDetail && CMData.getInstance().isFristShowBusinessDetail()) {
							RelativeLayout guide_layout = new RelativeLayout(CMWebAppActivity.this);
							guide_layout.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									guideDialog.dismiss();
								}
							});
							ImageView right = new ImageView(CMWebAppActivity.this);
							right.setImageResource(R.drawable.cm_business_detail_guide_right);
							RelativeLayout.LayoutParams right_lp = new RelativeLayout.LayoutParams(
									RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
							right_lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
							right_lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
							guide_layout.addView(right, right_lp);
							guideDialog = tcActivityAbstractClass.getTCDialog(guide_layout, true, true, true, true);
							guideDialog.show();
						}
					}
				});
				// The base bridge's own handling runs right after the UI work is queued, not after
				// it has run.
				super.pageRendered();
			}

		}, "androidJavascriptBridge");

		// Returns true only in list mode, where loadList has already started the load from the URL
		// it built; the caller decides from this.
		boolean override_url = false;
		if (isList) {
			loadList();
			override_url = true;
		}
		return override_url;
	}

	/**
	 * Builds and loads the list page from category, keyword, stationId and poiIdList, and runs
	 * again when the search screen returns a new station or keyword. title_multisearch_tv exists
	 * only in list mode, so this must run only then.
	 */
	private void loadList() {
		if ("hotel".equals(category)) {
			title_multisearch_tv.setHint("输入地铁站搜索附近酒店");
		} else if ("food".equals(category)) {
			title_multisearch_tv.setHint("输入地铁站搜索附近餐厅");
		}
		if (!TextUtils.isEmpty(keyword)) {
			title_multisearch_tv.setText(keyword);
		} else {
			CMData.Metro.Station station = metro.stations.get(stationId);
			if (station != null) {
				title_multisearch_tv.setText(station.stationName);
			}
		}

		// Example: metroAppId 5, category food, stationId 12 and no id list give
		// poiList.html?cityId=5&category=food&stationId=12. The encoded keyword is appended only
		// when there is no station.
		StringBuilder url = new StringBuilder();

		if (TextUtils.isEmpty(poiIdList)) {
			url.append(String.format(LIST_URL, metro.metroAppId, category));
		} else {
			url.append(String.format(LISTS_URL, metro.metroAppId, category, poiIdList));
		}
		if (stationId != 0) {
			url.append("&stationId=").append(stationId);
		} else if (!TextUtils.isEmpty(keyword)) {
			url.append("&keyword=").append(Uri.encode(keyword));
		}

		tc_simple_webview_fragment.loadUrl(url.toString());
		// About a second after the load starts the history is cleared, so back from a reloaded
		// list leaves the activity instead of stepping to the previous list.
		title_multisearch_tv.postDelayed(new Runnable() {
			@Override
			public void run() {
				tc_simple_webview_fragment.clearHistory();
			}
		}, 1000);
		// Offline, the built URL is kept in the intent under INTENT_KEY_URL, so anything that
		// reads that extra later gets this list URL.
		if (!TCUtil.isNetAvailable(cmApplication)) {
			getIntent().putExtra(INTENT_KEY_URL, url.toString());
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Map result: cancel also leaves this screen through onBackPressed; OK sets rendered to
		// false in the page and re-runs getData with the chosen category, for example
		// getData(5,12,"hotel",0,0).
		if (requestCode == CALL_MAP) {
			if (resultCode == RESULT_CANCELED) {
				onBackPressed();
			} else if (resultCode == RESULT_OK) {
				category = data.getStringExtra(KEY_POI_CATEGORY);
				tc_simple_webview_fragment.loadUrl(String.format("javascript:rendered = false;getData(%1$d,%2$d,%3$s,0,0)", metro.metroAppId, stationId, jsString(category)));
			}
		} else if (requestCode == CALL_MULTI_SEARCH) {
			// Search result: new station and keyword, then the list is rebuilt; stationId falls
			// back to 0 when absent, so the keyword is used instead.
			if (resultCode == RESULT_OK) {
				stationId = data.getIntExtra(KEY_STAIION_ID, 0);
				keyword = data.getStringExtra(KEY_KEYWORD);
				loadList();
			}
		}
	}

	/**
	 * Asks the hotel API for rooms from tomorrow to the day after and shows the free ones in the
	 * page. The background part posts the request, parses the XML reply into roomJsonArray and
	 * returns it as JSON text, which onPostExecute passes to showRooms; any error returns null and
	 * nothing is shown.
	 */
	private void getRoomStatusBatch() {
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				try {
					JSONObject jsonObject = new JSONObject();
					jsonObject.put("hotelId", hotelId);
					jsonObject.put("hotelType", hotelType);
					// Check-in is now plus 86,400,000 ms (one day) and check-out one more day
					// later, both formatted by CMBookingActivity.getBookingData.
					Date date = new Date(System.currentTimeMillis());
					date.setTime(date.getTime() + 60 * 60 * 24 * 1000);
					jsonObject.put("checkinDate", CMBookingActivity.getBookingData(date));
					date.setTime(date.getTime() + 60 * 60 * 24 * 1000);
					jsonObject.put("checkoutDate", CMBookingActivity.getBookingData(date));

					Map<String, Object> params_map = new HashMap<String, Object>();
					params_map.put("params", jsonObject.toString());
					params_map.put("businessType", "getRooms");

					InputStream inputStream = TCNetUtil.httpPost2InputStream(
							"https://poi.transit-guide.example/businesssvcs/hotelApi/", params_map, false);
					if (inputStream != null) {
						try {
							XmlPullParser xmlPullParser = Xml.newPullParser();
							xmlPullParser.setInput(inputStream, "UTF-8");

							roomJsonArray = new JSONArray();
							int type;
							// Manual event loop: nextText consumes a tag's text and leaves the
							// parser on its end tag, and next() then moves on. Example: a room
							// with roomId 7, roomDesc Twin, memberPrice 300 and status 1 becomes
							// {roomId:7, name:Twin, price:300}; any other status, or a status
							// before any roomId in that room, drops it.
							while ((type = xmlPullParser.getEventType()) != XmlPullParser.END_DOCUMENT) {
								if (type == XmlPullParser.START_TAG) {
									if ("room".equals(xmlPullParser.getName())) {
										jsonObject = new JSONObject();
									} else if ("roomId".equals(xmlPullParser.getName())) {
										jsonObject.put("roomId", xmlPullParser.nextText());
									} else if ("roomDesc".equals(xmlPullParser.getName())) {
										jsonObject.put("name", xmlPullParser.nextText());
									} else if ("memberPrice".equals(xmlPullParser.getName())) {
										jsonObject.put("price", xmlPullParser.nextText());
									} else if ("status".equals(xmlPullParser.getName())) {
										if ("1".equals(xmlPullParser.nextText())
												&& !TextUtils.isEmpty(jsonObject.optString("roomId"))) {
											roomJsonArray.put(jsonObject);
										}
									}
								}
								xmlPullParser.next();
							}
							return roomJsonArray.toString();
						} finally {
							// Runs whether parsing returns or throws, so the response stream is
							// always closed.
							inputStream.close();
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (XmlPullParserException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				return null;
			}

			@Override
			protected void onPostExecute(String roomsJsonString) {
				// A null or empty result leaves the page without rooms; an empty list is still
				// sent as [].
				if (!TextUtils.isEmpty(roomsJsonString)) {
					tc_simple_webview_fragment.loadUrl(String.format("javascript:showRooms(%1$s)", jsString(roomsJsonString)));
				}
			}
		}.execute();
	}

	@Override
	protected void onResume() {
		// Clears the app's route whenever the screen comes back; a pending pay result is reported,
		// and the callIMEI main page gets the device details again.
		cmApplication.setRouteEmpty();
		if (payResult != null) {
			refresh(payResult);
		}
		if (isFangDaoBaoMainPage) {
			tc_simple_webview_fragment.loadUrl(String.format("javascript:sendIMEI('%1$s','%2$s','%3$s')",
					cmApplication.brand_model_imei[0], cmApplication.brand_model_imei[1],
					cmApplication.brand_model_imei[2]));
		}
		super.onResume();
	}

	private void doLocate() {
		Toast.makeText(cmApplication, "定位中......", Toast.LENGTH_SHORT).show();
		// The toast shows on every call, but only one request runs at a time; the client and the
		// listener are created once and reused.
		if (!isLocating) {
			isLocating = true;
			if (locationClient == null) {
				locationClient = new LocationClient(this);
			}
			LocationClientOption option = new LocationClientOption();
			option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy); // 设置定位模式
			option.setCoorType("bd09ll"); // 返回的定位结果是百度经纬度
			int span = 5000;
			option.setScanSpan(span); // 设置发起定位请求的间隔时间为5000ms
			locationClient.setLocOption(option);
			locationClient.start();
			if (locationListener == null) {
				locationListener = new BDLocationListener() {

					@Override
					public void onReceiveLocation(BDLocation bdLocation) {
						// the POI's point comes in the common system; the route and the walk take Baidu's
						LatLng end = CMApplication.otherLatLng2BMapLatLng(latitude, longitude);
						// Double.MIN_VALUE in either coordinate counts as no fix: the POI is set
						// as the end and the user picks the start station.
						if (bdLocation == null || bdLocation.getLatitude() == Double.MIN_VALUE
								|| bdLocation.getLongitude() == Double.MIN_VALUE) {
							Toast.makeText(cmApplication, "定位失败", Toast.LENGTH_SHORT).show();
							cmApplication.setEndStation(metro.stations.get(stationId), name, category, poiId, end.latitude,
									end.longitude);
							startActivity(new Intent(cmApplication, CMSelectStationActivity.class));
						} else {
							// Inside the city, when the nearest station is missing or differs from
							// the POI's station, a route from the current position and nearest
							// station to the POI is set and station selection opens; at the POI's
							// own station the navigation map opens straight from the current
							// position to the POI. Outside the city only the end is set.
							if (metro.isBaiduLoactionInThisCity(bdLocation.getLatitude(), bdLocation.getLongitude())) {
								CMData.Metro.Station nearestStation = metro.getNearestStation(bdLocation.getLatitude(),
										bdLocation.getLongitude(), true);
								if (nearestStation == null || (nearestStation.stationId != stationId)) {
									cmApplication
											.setRoute(
													nearestStation,
													bdLocation.getAddrStr(),
													null,
													0,
													bdLocation.getLatitude(),
													bdLocation.getLongitude(),
													metro.stations.get(stationId), name, category, poiId, end.latitude,
													end.longitude, true);
									startActivity(new Intent(cmApplication, CMSelectStationActivity.class));

								} else {
									startActivity(new Intent(getApplicationContext(), CMBaiduNaviMapActivity.class)
											.putExtra(CMBaiduNaviMapActivity.KEY_START_LATITUDE, bdLocation.getLatitude())
											.putExtra(CMBaiduNaviMapActivity.KEY_START_LONGITUDE, bdLocation.getLongitude())
											.putExtra(CMBaiduNaviMapActivity.KEY_END_LATITUDE, end.latitude)
											.putExtra(CMBaiduNaviMapActivity.KEY_END_LONGITUDE, end.longitude));
								}
							} else {
								cmApplication.setEndStation(metro.stations.get(stationId), name, category, poiId,
										end.latitude, end.longitude);
								startActivity(new Intent(cmApplication, CMSelectStationActivity.class));
							}

						}
						// Stops updates after the first callback and lets a later doLocate start a
						// new request.
						cancelLocate();
						isLocating = false;
					}
				};
			}
			locationClient.registerLocationListener(locationListener); // 注册监听函数
			locationClient.requestLocation();
		}
	}

	/**
	 * Does nothing before the first doLocate; otherwise it unregisters the listener and stops the
	 * client, and onDestroy calls it too.
	 */
	private void cancelLocate() {
		if (locationClient != null) {
			if (locationListener != null) {
				locationClient.unRegisterLocationListener(locationListener);
			}
			locationClient.stop();
		}
	}

	@Override
	protected void onDestroy() {
		cancelLocate();
		super.onDestroy();
	}

	private static String jsString(String value) {
		return JSONObject.quote(value == null ? "null" : value).replace("%", "\\u0025");
	}

	private void refresh(String text) {
		// The page gets true only for the exact text success, false for anything else; payResult
		// is cleared so onResume does not report it twice.
		tc_simple_webview_fragment.loadUrl("javascript:ws_secure_pay_success(" + "success".equals(text) + ")");
		payResult = null;
	}

	/**
	 * Receives the pay thread's result on the UI thread; the weak reference lets a closed activity
	 * be collected, in which case the message is dropped. Message 1 reports the result to the
	 * page, 2 only shows it as a toast, and any other code does nothing.
	 */
	static class AlipayHandler extends Handler {
		private WeakReference<CMWebAppActivity> mOuter;

		public AlipayHandler(CMWebAppActivity activity) {
			mOuter = new WeakReference<CMWebAppActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			CMWebAppActivity outer = mOuter.get();
			if (outer != null) {
				com.tc.alipay.Result result = new com.tc.alipay.Result((String) msg.obj);
				switch (msg.what) {
				case 1:
					outer.refresh(result.getResult());
					break;
				case 2:
					break;
				default:
					return;
				}
				Toast.makeText(outer, result.getResult(), Toast.LENGTH_SHORT).show();
			}
		}
	}
}
