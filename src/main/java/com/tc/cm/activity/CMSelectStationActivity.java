/*
 * Lets the user choose the start and end of a metro trip and then opens the route screen. Each end
 * can be a station, a history row, the saved home or work place, a favorite, the current location,
 * or a Baidu POI mapped to its nearest station. Each end is kept in six parallel fields, and
 * isStartOrEndhasFocus decides which end a pick updates. refreshInputArea writes these fields into
 * the two EditTexts and resets the list. StationFilterAdapter supplies the list rows: history when
 * the filter is empty, otherwise local matches followed by asynchronous Baidu city-search results.
 * Confirming stores the route on the application object, writes both ends into history and starts
 * CMRouteActivity.
 */
package com.tc.cm.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.poi.OnGetPoiSearchResultListener;
import com.baidu.mapapi.search.poi.PoiCitySearchOption;
import com.baidu.mapapi.search.poi.PoiDetailResult;
import com.baidu.mapapi.search.poi.PoiResult;
import com.baidu.mapapi.search.poi.PoiSearch;
import com.tc.TCActivityAbstractClass;
import com.tc.TCTrackAgent;
import com.tc.TCUtil;
import com.tc.cm.CMActivity;
import com.tc.cm.CMData;
import com.tc.cm.CMData.Metro.Node;
import com.tc.cm.CMData.Metro.Poi;
import com.tc.cm.CMData.Metro.Station;
import com.tc.cm.CMData.Metro.Station.Exit;
import com.tc.cm.fragment.CMRightFragment;
import com.tc.cm.fragment.CMRightFragment.CMFavHisDBData;
import com.tc.cm.fragment.CMSettingFragment;
import com.tc.cm.fragment.CMSettingFragment.CMSettingData;
import com.tc.cm.hk.R;
import com.tc.view.TCImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public class CMSelectStationActivity extends CMActivity implements OnClickListener {
	/**
	 * Request codes passed to startActivityForResult; onActivityResult only needs them to be
	 * distinct from each other.
	 */
	private static final int CALL_FAVORITE_FOR_START = 7;
	private static final int CALL_FAVORITE_FOR_END = 17;
	private static final int CALL_SET_HOME = 27;
	private static final int CALL_SET_WORK = 37;
	private EditText activity_select_station_input_start;
	private EditText activity_select_station_input_end;
	private View activity_select_station_exchange;
	private View activity_select_station_input_start_bookmark;
	private View activity_select_station_input_end_bookmark;
	private View activity_select_station_location_area;
	private View activity_select_station_locate;
	private View activity_select_station_home;
	private View activity_select_station_work;
	private View activity_select_station_clear;
	private ListView activity_select_station_list;

	/**
	 * Metro data for the current city, used for station lookup by id, nearest-station queries and
	 * the in-city check.
	 */
	private CMData.Metro metro;

	/**
	 * Loaded by refreshHomeAndWork. A null value means nothing is saved, so the matching button
	 * opens the station picker instead of filling an end.
	 */
	private CMSettingData home;
	private CMSettingData work;
	private StationFilterAdapter stationAdapter;
	/**
	 * Each end is a station plus an optional display name, category, POI id and coordinates. A
	 * null station means that end is unset. A non-empty name is shown in place of the station
	 * name.
	 */
	private CMData.Metro.Station startStation;
	private CMData.Metro.Station endStation;
	private String startName;
	private String endName;
	private String startCategory;
	private String endCategory;
	private int startPoiId;
	private int endPoiId;
	private double startLatitude;
	private double startLongitude;
	private double endLatitude;
	private double endLongitude;
	private boolean isStartOrEndhasFocus;// trues for start, false for end;
	/**
	 * Set to false while refreshInputArea writes text, so the text watchers do not treat its
	 * setText calls as typing and do not re-filter or clear an end.
	 */
	private boolean isTextChangeFromUserInput;
	/**
	 * Guards doLocate: a tap during a pending fix only shows the toast and starts no second
	 * request.
	 */
	private boolean isLocating;
	private LocationClient locationClient;
	private BDLocationListener locationListener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_station);

		// Working copies of the last route. Nothing is written back to cmApplication until the go
		// action calls setRoute.
		metro = CMData.getInstance().getMetro();
		startStation = cmApplication.startStation;
		endStation = cmApplication.endStation;
		startName = cmApplication.startName;
		endName = cmApplication.endName;
		startCategory = cmApplication.startCategory;
		endCategory = cmApplication.endCategory;
		startPoiId = cmApplication.startPoiId;
		endPoiId = cmApplication.endPoiId;
		startLatitude = cmApplication.startLatitude;
		startLongitude = cmApplication.startLongitude;
		endLatitude = cmApplication.endLatitude;
		endLongitude = cmApplication.endLongitude;

		activity_select_station_exchange = findViewById(R.id.activity_select_station_exchange);
		activity_select_station_input_start = (EditText) findViewById(R.id.activity_select_station_input_start);
		activity_select_station_input_end = (EditText) findViewById(R.id.activity_select_station_input_end);
		activity_select_station_input_start_bookmark = findViewById(R.id.activity_select_station_input_start_bookmark);
		activity_select_station_input_end_bookmark = findViewById(R.id.activity_select_station_input_end_bookmark);
		activity_select_station_location_area = findViewById(R.id.activity_select_station_location_area);
		activity_select_station_locate = findViewById(R.id.activity_select_station_locate);
		activity_select_station_home = findViewById(R.id.activity_select_station_home);
		activity_select_station_work = findViewById(R.id.activity_select_station_work);
		activity_select_station_list = (ListView) findViewById(R.id.activity_select_station_list);
		activity_select_station_clear = findViewById(R.id.activity_select_station_clear);
		// Dims the clear button's background while it is pressed and restores it on release.
		// Returning false lets the click listener still fire.
		activity_select_station_clear.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					v.getBackground().setAlpha(150);
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					v.getBackground().setAlpha(255);
				}
				return false;
			}
		});
		activity_select_station_clear.setOnClickListener(this);

		// The adapter starts with history rows and is given its own PoiSearch, which onDestroy
		// releases through destory.
		stationAdapter = new StationFilterAdapter(this, metro, CMRightFragment.getHisStaion(getApplicationContext()),
				PoiSearch.newInstance());
		activity_select_station_list.setAdapter(stationAdapter);

		// refreshInputArea runs first so the emptiness check reads the restored text. Focus goes
		// to start when start is empty, otherwise to end, so the next pick fills the missing end
		// first.
		refreshInputArea();
		if (TextUtils.isEmpty(activity_select_station_input_start.getEditableText().toString().trim())) {
			isStartOrEndhasFocus = true;
			activity_select_station_input_start.requestFocus();
		} else {
			isStartOrEndhasFocus = false;
			activity_select_station_input_end.requestFocus();
		}

		activity_select_station_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Position indexes filterElements directly, because that list is exactly what the
				// adapter is showing.
				StationFilterAdapter.FilterElement filterElement = stationAdapter.filterElements.get(position);
				if (isStartOrEndhasFocus) {
					startStation = filterElement.station;
					// For station rows bdName is null, so refreshInputArea falls back to the
					// station name. A history row keeps its category and POI id.
					startName = filterElement.bdName;
					startLatitude = filterElement.bdLatitude;
					startLongitude = filterElement.bdLongitude;
					startCategory = filterElement.catagory;
					startPoiId = filterElement.poiId;
					// Reference comparison: if the same station is picked for start while end
					// holds it, end is cleared. For example, with end = A, picking A as start
					// leaves end empty, so the go check can never see both ends set to one station
					// through this path.
					if (startStation == endStation) {
						endName = null;
						endStation = null;
						endLatitude = 0;
						endLongitude = 0;
						endCategory = null;
						endPoiId = 0;
					}

					Map<String, String> eventData = new HashMap<String, String>();
					eventData.put("source", "searchInput");
					// For a POI row, station is the nearest station chosen by the adapter, so the
					// tracked name is that station's name.
					eventData.put("stationName", startStation.stationName);
					TCTrackAgent.onEvent("StartInputBox", eventData);
				} else {
					endStation = filterElement.station;
					endName = filterElement.bdName;
					endLatitude = filterElement.bdLatitude;
					endLongitude = filterElement.bdLongitude;
					endCategory = filterElement.catagory;
					endPoiId = filterElement.poiId;
					if (startStation == endStation) {
						startName = null;
						startStation = null;
						startLatitude = 0;
						startLongitude = 0;
						startCategory = null;
						startPoiId = 0;
					}

					Map<String, String> eventData = new HashMap<String, String>();
					eventData.put("source", "searchInput");
					eventData.put("stationName", endStation.stationName);
					TCTrackAgent.onEvent("EndInputBox", eventData);
				}
				refreshInputArea();
			}
		});
		// Any touch on the list hides the keyboard. Returning false keeps scrolling and item
		// clicks working.
		activity_select_station_list.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				tcActivityAbstractClass.hideSoftKeyBroad(activity_select_station_input_start);
				return false;
			}
		});
		// This listener returns true and so consumes touches on the label after hiding the
		// keyboard.
		findViewById(R.id.activity_select_station_used_label).setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				tcActivityAbstractClass.hideSoftKeyBroad(activity_select_station_input_start);
				return true;
			}
		});

		activity_select_station_exchange.setOnClickListener(this);
		// Start gaining focus sets the flag to true and start losing it sets it to false. The end
		// listener mirrors this. Each change calls refreshInputArea, which replaces any half-typed
		// filter text with the stored name of each end.
		activity_select_station_input_start.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				isStartOrEndhasFocus = hasFocus;
				refreshInputArea();
			}
		});
		activity_select_station_input_end.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				isStartOrEndhasFocus = !hasFocus;
				refreshInputArea();
			}
		});
		activity_select_station_input_start.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Reacts only when the start field is the active one and the change came from
				// typing. Emptying the field clears the start end but keeps its coordinates. Any
				// other text filters the list and hides the clear button and location area until
				// the next refresh.
				if (isStartOrEndhasFocus && (isTextChangeFromUserInput)) {
					if (TextUtils.isEmpty(s)) {
						startStation = null;
						startName = null;
						startCategory = null;
						startPoiId = 0;
						refreshInputArea();
					} else {
						activity_select_station_clear.setVisibility(View.GONE);
						stationAdapter.setFilter(s.toString().trim());
						activity_select_station_location_area.setVisibility(View.GONE);
					}
				}
			}
		});
		activity_select_station_input_end.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Mirror of the start watcher for the end field, active only while end has focus
				// and the user is typing.
				if ((!isStartOrEndhasFocus) && (isTextChangeFromUserInput)) {
					if (TextUtils.isEmpty(s)) {
						endStation = null;
						endName = null;
						endCategory = null;
						endPoiId = 0;
						refreshInputArea();
					} else {
						activity_select_station_clear.setVisibility(View.GONE);
						stationAdapter.setFilter(s.toString().trim());
						activity_select_station_location_area.setVisibility(View.GONE);
					}
				}
			}
		});
		activity_select_station_input_start_bookmark.setOnClickListener(this);
		activity_select_station_input_end_bookmark.setOnClickListener(this);
		activity_select_station_locate.setOnClickListener(this);
		activity_select_station_home.setOnClickListener(this);
		activity_select_station_work.setOnClickListener(this);
		refreshHomeAndWork();
	}

	/**
	 * Reloads the saved home and work and marks each button selected when a value exists. Called
	 * at creation and again after a new home or work is saved.
	 */
	private void refreshHomeAndWork() {
		home = CMSettingFragment.getHome(getApplicationContext());
		work = CMSettingFragment.getWork(getApplicationContext());
		activity_select_station_home.setSelected(home != null);
		activity_select_station_work.setSelected(work != null);
	}

	/**
	 * The toast appears on every tap, but only a tap with no fix pending starts the client.
	 * Options: high-accuracy mode, bd09ll coordinates, a 5000 ms scan span and address lookup. The
	 * listener is created once and registered again on every request.
	 */
	private void doLocate() {
		Toast.makeText(getApplicationContext(), "定位中......", Toast.LENGTH_SHORT).show();
		if (!isLocating) {
			isLocating = true;
			if (locationClient == null) {
				locationClient = new LocationClient(this);
			}
			LocationClientOption option = new LocationClientOption();
			option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
			option.setCoorType("bd09ll");
			option.setScanSpan(5000);
			option.setIsNeedAddress(true);
			locationClient.setLocOption(option);
			locationClient.start();
			if (locationListener == null) {
				locationListener = new BDLocationListener() {
					@Override
					public void onReceiveLocation(BDLocation location) {
						// A fix counts as valid only when it is non-null and neither coordinate
						// equals Double.MIN_VALUE. Inside the city, the nearest station fills the
						// focused end and the address becomes its name. Coordinates are updated
						// only when an address came back; otherwise the station name is displayed.
						// Outside the city, an empty city name gives the no-network toast, and
						// otherwise a dialog names the reported city.
						if ((location != null) && (location.getLatitude() != Double.MIN_VALUE)
								&& (location.getLongitude() != Double.MIN_VALUE)) {
							if (metro.isBaiduLoactionInThisCity(location.getLatitude(), location.getLongitude())) {
								CMData.Metro.Station nearestStation = metro.getNearestStation(location.getLatitude(),
										location.getLongitude(), true);

								if (isStartOrEndhasFocus) {
									startStation = nearestStation;
									startName = location.getAddrStr();
									startCategory = null;
									startPoiId = 0;
									if (!TextUtils.isEmpty(startName)) {
										startLatitude = location.getLatitude();
										startLongitude = location.getLongitude();
									}
								} else {
									endStation = nearestStation;
									endName = location.getAddrStr();
									endCategory = null;
									endPoiId = 0;
									if (!TextUtils.isEmpty(endName)) {
										endLatitude = location.getLatitude();
										endLongitude = location.getLongitude();
									}
								}
								refreshInputArea();
							} else if (TextUtils.isEmpty(location.getCity())) {
								Toast.makeText(CMSelectStationActivity.this, "未连接网络，定位失败", Toast.LENGTH_SHORT).show();
							} else {
								new AlertDialog.Builder(CMSelectStationActivity.this)
										.setTitle("提示")
										.setMessage(
												getString(R.string.cm_location_wrong_warnning, location.getCity(),
														location.getCity())).setPositiveButton(android.R.string.ok, null)
										.show();
							}
							// Recorded for every valid fix, including fixes outside the city.
							TCTrackAgent.onEvent("LocatedSuccessfully");
						} else {
							Toast.makeText(getApplicationContext(), "定位失败，请重试", Toast.LENGTH_SHORT).show();
						}
						// The first callback unregisters the listener and stops the client, so
						// despite the scan span each tap handles one fix. isLocating is then reset
						// so the next tap can locate again.
						cancelLocate();
						isLocating = false;
					}
				};
			}
			locationClient.registerLocationListener(locationListener);
			locationClient.requestLocation();
		}
	}

	/**
	 * Does nothing when no client was ever created, so onDestroy can call it without checking.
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
		// Releases the adapter's PoiSearch and stops location before the superclass tears the
		// activity down.
		stationAdapter.destory();
		cancelLocate();
		super.onDestroy();
	}

	@Override
	protected void onInitActionBar() {
		tcActivityAbstractClass.setTitle("线路查询");
		// The back action clears both ends in this screen only when both are set, then leaves.
		// cmApplication keeps whatever route it already held.
		tcActivityAbstractClass.setLeftAction(R.drawable.tc_action_bar_back, TCActivityAbstractClass.TC_NO_RES_ID, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if ((startStation != null) && (endStation != null)) {
					startStation = null;
					startName = null;
					startCategory = null;
					startPoiId = 0;

					endStation = null;
					endName = null;
					endCategory = null;
					endPoiId = 0;
					refreshInputArea();
				}
				onBackPressed();
			}
		});
		// Checks run in order: start missing, end missing, the same station at both ends. Only
		// when all pass is the route committed. The analytics event is logged on every tap,
		// including rejected ones.
		tcActivityAbstractClass.setRightAction(R.drawable.cm_action_bar_go, com.tc.R.color.tc_action_bar_btn_bg_blue,
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (startStation == null) {
							activity_select_station_input_start.requestFocus();
							new AlertDialog.Builder(CMSelectStationActivity.this).setMessage("请选择列表上的地址作为起点")
									.setPositiveButton("知道了", null).show();
						} else if (endStation == null) {
							activity_select_station_input_end.requestFocus();
							new AlertDialog.Builder(CMSelectStationActivity.this).setMessage("请选择列表上的地址作为终点")
									.setPositiveButton("知道了", null).show();
						} else if (startStation == endStation) {
							new AlertDialog.Builder(CMSelectStationActivity.this)
									.setTitle(android.R.string.dialog_alert_title).setMessage("起点和终点不能设置为同一站哦")
									.setPositiveButton(android.R.string.ok, null).show();
						} else {
							cmApplication.setRoute(startStation, startName, startCategory, startPoiId, startLatitude,
									startLongitude, endStation, endName, endCategory, endPoiId, endLatitude,
									endLongitude, true);
							// With no display name, only the station id goes into history.
							// Otherwise the name, category, coordinates and POI id are stored as
							// well, so the history row can show the named place again.
							if (TextUtils.isEmpty(startName)) {
								CMRightFragment.insertStationIntoHis(cmApplication, startStation.stationId);
							} else {
								CMRightFragment.insertStationIntoHis(cmApplication, startName, startStation.stationId,
										startCategory, startLatitude, startLongitude, startPoiId);
							}
							if (TextUtils.isEmpty(endName)) {
								CMRightFragment.insertStationIntoHis(cmApplication, endStation.stationId);
							} else {
								CMRightFragment.insertStationIntoHis(cmApplication, endName, endStation.stationId,
										endCategory, endLatitude, endLongitude, endPoiId);
							}
							// This screen finishes before the route screen is started, so going
							// back from the route does not return here.
							finish();
							startActivity(new Intent(cmApplication, CMRouteActivity.class));
						}
						cmApplication.getGoogleAnalyticsAgent().onEvent("地铁查询页面", "出发");
					}
				});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Swaps all six per-end fields, so names, categories, POI ids and coordinates stay with
		// their station.
		case R.id.activity_select_station_exchange: {
			CMData.Metro.Station tempStation = startStation;
			startStation = endStation;
			endStation = tempStation;
			String tempString = startName;
			startName = endName;
			endName = tempString;
			String tempCatagory = startCategory;
			startCategory = endCategory;
			endCategory = tempCatagory;
			int tempPoiId = startPoiId;
			startPoiId = endPoiId;
			endPoiId = tempPoiId;
			double tempDouble = startLatitude;
			startLatitude = endLatitude;
			endLatitude = tempDouble;
			tempDouble = startLongitude;
			startLongitude = endLongitude;
			endLongitude = tempDouble;

			refreshInputArea();
			TCTrackAgent.onEvent("ExchangeBtn");
		}
			break;
		case R.id.activity_select_station_input_start_bookmark:
			startActivityForResult(new Intent(this, CMFavoriteListActivity.class), CALL_FAVORITE_FOR_START);
			TCTrackAgent.onEvent("InputBoxBookmark");
			break;
		case R.id.activity_select_station_input_end_bookmark:
			startActivityForResult(new Intent(this, CMFavoriteListActivity.class), CALL_FAVORITE_FOR_END);
			TCTrackAgent.onEvent("InputBoxBookmark");
			break;
		case R.id.activity_select_station_locate:
			doLocate();
			cmApplication.getGoogleAnalyticsAgent().onEvent("地铁查询页面", "当前位置");
			break;
		case R.id.activity_select_station_home:
			// With no home saved, the single-station picker opens under CALL_SET_HOME and
			// onActivityResult saves and applies the choice. Otherwise the saved home fills the
			// focused end with no category or POI id.
			if (home == null) {
				startActivityForResult(new Intent(getApplicationContext(), CMSingleStationSelectActivity.class),
						CALL_SET_HOME);
			} else {
				if (isStartOrEndhasFocus) {
					// metro.stations is keyed by station id, the same id stored with home and
					// work.
					startStation = metro.stations.get(home.stationId);
					startName = home.stationName;
					startCategory = null;
					startPoiId = 0;
					startLatitude = home.stationLatitude;
					startLongitude = home.stationLongitude;
				} else {
					endStation = metro.stations.get(home.stationId);
					endName = home.stationName;
					endCategory = null;
					endPoiId = 0;
					endLatitude = home.stationLatitude;
					endLongitude = home.stationLongitude;
				}
				refreshInputArea();
			}
			TCTrackAgent.onEvent("HomeBtn");
			cmApplication.getGoogleAnalyticsAgent().onEvent("地铁查询页面", "家");
			break;
		case R.id.activity_select_station_work:
			// Same flow as home, using the work setting and CALL_SET_WORK.
			if (work == null) {
				startActivityForResult(new Intent(getApplicationContext(), CMSingleStationSelectActivity.class),
						CALL_SET_WORK);
			} else {
				if (isStartOrEndhasFocus) {
					startStation = metro.stations.get(work.stationId);
					startName = work.stationName;
					startCategory = null;
					startPoiId = 0;
					startLatitude = work.stationLatitude;
					startLongitude = work.stationLongitude;
				} else {
					endStation = metro.stations.get(work.stationId);
					endName = work.stationName;
					endCategory = null;
					endPoiId = 0;
					endLatitude = work.stationLatitude;
					endLongitude = work.stationLongitude;
				}
				refreshInputArea();
			}
			TCTrackAgent.onEvent("CompanyBtn");
			cmApplication.getGoogleAnalyticsAgent().onEvent("地铁查询页面", "公司");
			break;
		case R.id.activity_select_station_clear:
			// Deletes stored history for this metro and empties both the history rows and the
			// visible list.
			stationAdapter.clearHistory();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results other than RESULT_OK are ignored and leave both ends unchanged. Every OK result
		// ends with refreshInputArea.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case CALL_FAVORITE_FOR_START: {
				// The favorites list returns a full end description: station id, name,
				// coordinates, category and POI id. Any missing extra falls back to 0 or null.
				startStation = metro.stations.get(data.getIntExtra(CMFavoriteListActivity.KEY_STATION_ID, 0));
				startName = data.getStringExtra(CMFavoriteListActivity.KEY_STATION_NAME);
				startLatitude = data.getDoubleExtra(CMFavoriteListActivity.KEY_STATION_LATITUDE, 0);
				startLongitude = data.getDoubleExtra(CMFavoriteListActivity.KEY_STATION_LONGITUDE, 0);
				startCategory = data.getStringExtra(CMFavoriteListActivity.KEY_CATEGORY);
				startPoiId = data.getIntExtra(CMFavoriteListActivity.KEY_POI_ID, 0);
			}
				break;
			case CALL_SET_HOME: {
				// These extras are read by literal key strings rather than by
				// CMFavoriteListActivity's constants.
				int stationId = data.getIntExtra("KEY_STATION_ID", 0);
				String stationName = data.getStringExtra("KEY_STATION_NAME");
				double stationLatitude = data.getDoubleExtra("KEY_STATION_LATITUDE", 0);
				double stationLongitude = data.getDoubleExtra("KEY_STATION_LONGITUDE", 0);
				CMSettingFragment.saveHome(getApplicationContext(), stationId, stationLatitude, stationLongitude,
						stationName);
				// Reloads home after saving it, so the lines below read the stored values through
				// the home field.
				refreshHomeAndWork();

				if (isStartOrEndhasFocus) {
					startStation = metro.stations.get(home.stationId);
					startName = home.stationName;
					startLatitude = home.stationLatitude;
					startLongitude = home.stationLongitude;
					startCategory = null;
					startPoiId = 0;
				} else {
					endStation = metro.stations.get(home.stationId);
					endName = home.stationName;
					endLatitude = home.stationLatitude;
					endLongitude = home.stationLongitude;
					endCategory = null;
					endPoiId = 0;
				}
			}
				break;
			case CALL_SET_WORK: {
				int stationId = data.getIntExtra("KEY_STATION_ID", 0);
				String stationName = data.getStringExtra("KEY_STATION_NAME");
				double stationLatitude = data.getDoubleExtra("KEY_STATION_LATITUDE", 0);
				double stationLongitude = data.getDoubleExtra("KEY_STATION_LONGITUDE", 0);
				CMSettingFragment.saveWork(getApplicationContext(), stationId, stationLatitude, stationLongitude,
						stationName);
				// Reloads work after saving it, so the lines below read the stored values through
				// the work field.
				refreshHomeAndWork();

				if (isStartOrEndhasFocus) {
					startStation = metro.stations.get(work.stationId);
					startName = work.stationName;
					startLatitude = work.stationLatitude;
					startLongitude = work.stationLongitude;
					startCategory = null;
					startPoiId = 0;
				} else {
					endStation = metro.stations.get(work.stationId);
					endName = work.stationName;
					endLatitude = work.stationLatitude;
					endLongitude = work.stationLongitude;
					endCategory = null;
					endPoiId = 0;
				}
			}
				break;
			case CALL_FAVORITE_FOR_END: {
				endStation = metro.stations.get(data.getIntExtra(CMFavoriteListActivity.KEY_STATION_ID, 0));
				endName = data.getStringExtra(CMFavoriteListActivity.KEY_STATION_NAME);
				endLatitude = data.getDoubleExtra(CMFavoriteListActivity.KEY_STATION_LATITUDE, 0);
				endLongitude = data.getDoubleExtra(CMFavoriteListActivity.KEY_STATION_LONGITUDE, 0);
				endCategory = data.getStringExtra(CMFavoriteListActivity.KEY_CATEGORY);
				endPoiId = data.getIntExtra(CMFavoriteListActivity.KEY_POI_ID, 0);
			}
				break;
			default:
				break;
			}
			refreshInputArea();
		}
	}

	/**
	 * Renders both ends: the name if non-empty, else the station name, else empty. It moves the
	 * cursor to the end of each field and updates the back button. It also resets the list to
	 * history and shows the clear button only when history rows exist. The flag is cleared first
	 * and set again last so the watchers ignore these writes.
	 */
	private void refreshInputArea() {
		isTextChangeFromUserInput = false;
		// When the name is empty and the station is null, the field is cleared.
		if (!TextUtils.isEmpty(startName)) {
			activity_select_station_input_start.setText(startName);
		} else if (startStation != null) {
			activity_select_station_input_start.setText(startStation.stationName);
		} else {
			activity_select_station_input_start.setText(null);
		}
		activity_select_station_input_start.setSelection(activity_select_station_input_start.getEditableText().length());
		if (!TextUtils.isEmpty(endName)) {
			activity_select_station_input_end.setText(endName);
		} else if (endStation != null) {
			activity_select_station_input_end.setText(endStation.stationName);
		} else {
			activity_select_station_input_end.setText(null);
		}
		activity_select_station_input_end.setSelection(activity_select_station_input_end.getEditableText().length());

		refreshLeftBtn();

		stationAdapter.setFilter(null);
		activity_select_station_clear
				.setVisibility(stationAdapter.getCount() == 0 ? View.GONE : View.VISIBLE);
		activity_select_station_location_area.setVisibility(View.VISIBLE);
		isTextChangeFromUserInput = true;
	}

	/**
	 * Looks at field text rather than the station fields. If either field is empty, it shows the
	 * plain back icon; when both hold text, it shows the cancel icon on a red background, matching
	 * the back action that clears both ends.
	 */
	private void refreshLeftBtn() {
		if (TextUtils.isEmpty(activity_select_station_input_start.getEditableText().toString())
				|| TextUtils.isEmpty(activity_select_station_input_end.getEditableText().toString())) {
			tcActivityAbstractClass.tc_action_bar_left_btn.setImageResource(R.drawable.tc_action_bar_back);
			tcActivityAbstractClass.tc_action_bar_left_btn.setBackgroundDrawable(null);
		} else {
			tcActivityAbstractClass.tc_action_bar_left_btn.setImageResource(com.tc.R.drawable.tc_action_bar_cancel);
			tcActivityAbstractClass.setActionBarBtnBackground(tcActivityAbstractClass.tc_action_bar_left_btn,
					com.tc.R.color.tc_action_bar_btn_bg_red);
		}
	}

	/**
	 * List adapter for the picker. defaultFilter holds the history rows built once in the
	 * constructor. filterElements is the list currently shown and is read by the activity's item
	 * click handler.
	 */
	public static class StationFilterAdapter extends BaseAdapter {
		/**
		 * Google搜索关键词组装地址格式
		 */
		private static final String GOOGLE_SEARCH_URL_FORMAT = "https://maps.googleapis.com/maps/api/place/nearbysearch/json?location=%1$f,%2$f&radius=50000&sensor=false&key=YOUR_GOOGLE_API_KEY&keyword=%3$s";

		/**
		 * One row of the list. Local station matches carry only a station. Exit POI matches add
		 * the POI name as bdInfo. History rows carry a name, coordinates, category and POI id.
		 * Baidu results carry a name, the address as info, coordinates and the nearest station.
		 */
		public class FilterElement {
			CMData.Metro.Station station;
			String bdName;
			String bdInfo;
			double bdLatitude;
			double bdLongitude;
			String catagory;
			int poiId;

			public FilterElement(CMData.Metro.Station station, String bdName, String bdInfo, double bdLatitude,
					double bdLongitude, String catagory, int poiId) {
				this.station = station;
				this.bdName = bdName;
				this.bdInfo = bdInfo;
				this.bdLatitude = bdLatitude;
				this.bdLongitude = bdLongitude;
				this.catagory = catagory;
				this.poiId = poiId;
			}
		}

		private Context context;
		CMData.Metro metro;
		private ArrayList<FilterElement> defaultFilter;
		ArrayList<FilterElement> filterElements;
		private PoiSearch poiSearch;
		/** city searches sent and not yet answered (answers come in order), and whether the list awaits the last one */
		private int poiSearchesPending;
		private boolean poiSearchWanted;

		public StationFilterAdapter(Context context, CMData.Metro metro,
				ArrayList<CMFavHisDBData> defaultData, PoiSearch poiSearch) {
			this.metro = metro;
			this.context = context;
			defaultFilter = new ArrayList<StationFilterAdapter.FilterElement>();
			for (CMFavHisDBData cmFavHisDBData : defaultData) {
				// Each history record contributes the fields of its first station. No info line is
				// shown for these rows.
				defaultFilter.add(new FilterElement(metro.stations.get(Integer.valueOf(cmFavHisDBData.station0Id)),
						cmFavHisDBData.station0Name, null, cmFavHisDBData.station0Latitude,
						cmFavHisDBData.station0Longitude, cmFavHisDBData.station0Category,
						cmFavHisDBData.poi0Id));
			}
			filterElements = new ArrayList<FilterElement>();
			this.poiSearch = poiSearch;
			if (poiSearch != null) {
				// Baidu POIs inside this city are appended, each mapped to its nearest station
				poiSearch.setOnGetPoiSearchResultListener(new OnGetPoiSearchResultListener() {

					@Override
					public void onGetPoiResult(PoiResult result) {
						// an answer to an earlier query, or to one whose list was since rebuilt, is dropped
						if (--poiSearchesPending > 0 || !poiSearchWanted) {
							return;
						}
						// Worked example: typing "a" and then "ab" sends two searches, so the
						// pending count is 2. The first answer lowers it to 1 and is dropped; the
						// second lowers it to 0 and is used. An answer with an error leaves the
						// list as setFilter last built it.
						if ((result != null) && (result.error == SearchResult.ERRORNO.NO_ERROR)) {
							List<PoiInfo> list = result.getAllPoi();
							if ((list != null) && (list.size() > 0)) {
								for (PoiInfo poiInfo : list) {
									if (poiInfo.location == null) {
										continue;
									}
									// POIs outside the city, according to the singleton's metro,
									// are skipped. The nearest station is then looked up in the
									// adapter's own metro.
									if (CMData.getInstance().getMetro()
											.isBaiduLoactionInThisCity(poiInfo.location.latitude, poiInfo.location.longitude)) {
										FilterElement filterElement = new FilterElement(null, poiInfo.name, poiInfo.address,
												poiInfo.location.latitude, poiInfo.location.longitude, null, 0);
										filterElement.station = StationFilterAdapter.this.metro.getNearestStation(
												filterElement.bdLatitude, filterElement.bdLongitude, true);
										// Appended to the list of the query searched, after the
										// local matches.
										filterElements.add(filterElement);
									}
								}
							}
							// Notifies only after all in-city POIs are appended, so the list
							// redraws once per accepted answer.
							StationFilterAdapter.this.notifyDataSetChanged();
						}
					}

					@Override
					public void onGetPoiDetailResult(PoiDetailResult result) {
					}
				});
			}
		}

		/**
		 * Clears stored history for this metro's app id and both in-memory lists, so later empty
		 * filters show no rows.
		 */
		public void clearHistory() {
			CMRightFragment.deleteHisByMetroId(context, metro.metroAppId);
			defaultFilter.clear();
			filterElements.clear();
			notifyDataSetChanged();
		}

		/**
		 * Releases the Baidu search object. Called from the activity's onDestroy.
		 */
		public void destory() {
			if (poiSearch != null) {
				poiSearch.destroy();
			}
		}

		/**
		 * Rebuilds the list from scratch and marks any pending search as unwanted. A null or empty
		 * filter shows the history rows. Otherwise station rows come first, then exit POI rows,
		 * both in the map's iteration order. Baidu results are appended later if a search is sent.
		 */
		public void setFilter(String filter) {
			filterElements.clear();
			poiSearchWanted = false;

			if (!TextUtils.isEmpty(filter)) {
				// Only the filter is lowercased. Matching uses contains against station name,
				// PinYin and PinYinInitial as stored, so a match such as "zs" depends on how those
				// strings are cased.
				String lowerFilter = filter.toLowerCase();
				for (Entry<Integer, Station> entry : metro.stations.entrySet()) {
					if (entry.getValue().stationName.contains(lowerFilter)
							|| entry.getValue().PinYin.contains(lowerFilter)
							|| entry.getValue().PinYinInitial.contains(lowerFilter)) {
						filterElements.add(new FilterElement(entry.getValue(), null, null, 0, 0, null, 0));
					}
				}

				for (Entry<Integer, Station> entry : metro.stations.entrySet()) {
					for (Exit exit : entry.getValue().exits) {
						for (Poi poi : exit.pois) {
							if (poi.poiName.contains(lowerFilter)) {
								filterElements.add(new FilterElement(entry.getValue(), null, poi.poiName, 0, 0, null, 0));
							}
						}
					}
				}
				// A Baidu city search is sent only for metros inside China. The pending count and
				// wanted flag change only when searchInCity reports the request as sent.
				if (!metro.isOutsideChina) {
					// Local matching uses the lowercased filter, but the city search gets the
					// trimmed text as typed.
					String keyword = filter.trim();
					if (poiSearch != null && poiSearch.searchInCity((new PoiCitySearchOption()).city(metro.cityName)
							.keyword(keyword).pageCapacity(20).pageNum(1))) {
						poiSearchesPending++;
						poiSearchWanted = true;
					}
				}
			} else {
				filterElements.addAll(defaultFilter);
			}
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return filterElements.size();
		}

		@Override
		public Object getItem(int position) {
			return filterElements.get(position);
		}

		@Override
		public long getItemId(int position) {
			// All rows report id 0. The activity's click handler uses the position instead.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.layout_select_station_item, null);
				viewHolder = new ViewHolder(convertView);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			FilterElement filterElement = filterElements.get(position);
			viewHolder.select_station_item_icons.removeAllViews();
			if (TextUtils.isEmpty(filterElement.bdName)) {
				viewHolder.select_station_item_icons.setVisibility(View.VISIBLE);
				ArrayList<Node> allNodes = filterElement.station.getAllNodes();
				for (Node node : allNodes) {
					TCImageView icon = new TCImageView(context);
					icon.setImageBitmap(metro.getLineIcon(node.lineId));
					icon.setPadding(0, 0, TCUtil.dp2px(context, 5), 0);
					viewHolder.select_station_item_icons.addView(icon);
					TCUtil.measureView(icon);
					// The corner radius is half the measured height, so the icon has fully rounded
					// ends; a 40 px tall icon gets a radius of 20.
					icon.setCornerRadius(icon.getMeasuredHeight() / 2);
				}
				viewHolder.select_station_item_name.setText(filterElement.station.stationName);
			} else {
				viewHolder.select_station_item_name.setText(filterElement.bdName);
				if (TextUtils.isEmpty(filterElement.catagory)) {
					viewHolder.select_station_item_icons.setVisibility(View.GONE);
				} else {
					viewHolder.select_station_item_icons.setVisibility(View.VISIBLE);
					TCImageView icon = new TCImageView(context);
					// The drawable is looked up by the name "favourite_" plus the category in this
					// app's package. getIdentifier returns 0 when no such drawable exists.
					icon.setImageResource(context.getResources().getIdentifier(
							"favourite_" + filterElement.catagory, "drawable", context.getPackageName()));
					icon.setPadding(0, 0, TCUtil.dp2px(context, 5), 0);
					viewHolder.select_station_item_icons.addView(icon);
				}
			}
			if (TextUtils.isEmpty(filterElement.bdInfo)) {
				viewHolder.select_station_item_info.setVisibility(View.GONE);
			} else {
				viewHolder.select_station_item_info.setVisibility(View.VISIBLE);
				viewHolder.select_station_item_info.setText(filterElement.bdInfo);
			}
			return convertView;
		}

		/**
		 * Created once per inflated row. The constructor stores itself as the view's tag, and
		 * getView reads that tag back for recycled rows.
		 */
		private class ViewHolder {
			TextView select_station_item_name;
			TextView select_station_item_info;
			LinearLayout select_station_item_icons;

			public ViewHolder(View convertView) {
				this.select_station_item_icons = (LinearLayout) convertView.findViewById(R.id.select_station_item_icons);
				this.select_station_item_name = (TextView) convertView.findViewById(R.id.select_station_item_name);
				this.select_station_item_info = (TextView) convertView.findViewById(R.id.select_station_item_info);
				convertView.setTag(this);
			}
		}

	}
}
