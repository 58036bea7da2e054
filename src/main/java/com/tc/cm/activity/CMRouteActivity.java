/*
 * Shows a metro route between a start and an end, each either a station or a named place reached
 * from one, as a map above a list of stations. The trip is copied from the shared application
 * object. The map fragment computes the route and returns it through onRouteComputed, whose
 * refreshUI rebuilds the page by adding RouteAdapter rows to a plain LinearLayout. A named place
 * more than 1000 from its station gets a bus leg from a transit search with no subway, start leg
 * first, because both legs share one search object and one flag. A bound CMService pushes notices
 * that switch the page to a notice board.
 */
package com.tc.cm.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.route.DrivingRouteResult;
import com.baidu.mapapi.search.route.OnGetRoutePlanResultListener;
import com.baidu.mapapi.search.route.PlanNode;
import com.baidu.mapapi.search.route.RoutePlanSearch;
import com.baidu.mapapi.search.route.TransitRouteLine;
import com.baidu.mapapi.search.route.TransitRoutePlanOption;
import com.baidu.mapapi.search.route.TransitRouteResult;
import com.baidu.mapapi.search.route.WalkingRouteResult;
import com.tc.TCApplicationAbstractClass;
import com.tc.TCService;
import com.tc.TCServiceConnection;
import com.tc.TCStatusListener;
import com.tc.TCTrackAgent;
import com.tc.TCUtil;
import com.tc.cm.CMApplication;
import com.tc.cm.CMData;
import com.tc.cm.CMFragmentActivity;
import com.tc.cm.CMService;
import com.tc.cm.fragment.CMRightFragment;
import com.tc.cm.fragment.CMTileMapFragment;
import com.tc.cm.hk.R;
import com.tc.view.TCImageView;
import com.tc.view.TCScrollView;
import com.tc.view.TCSelfTouchEventClass;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class CMRouteActivity extends CMFragmentActivity implements CMTileMapFragment.CMTileMapFragmentListener, OnClickListener {
	/**
	 * The station the route starts at. When startName is non-empty, the trip begins at a named
	 * place and this station is where the walk or bus leg ends. The return-trip action swaps it
	 * with endStation.
	 */
	private CMData.Metro.Station startStation;
	/**
	 * Non-empty only when the start is a named place. That adds an extra first row to the list and
	 * lets getExtraStartRoute look up a bus leg.
	 */
	private String startName;
	/**
	 * Category and POI id go unchanged, alongside the names, to history, favorites and the notice
	 * service, which use them as part of the trip's identity.
	 */
	private String startCategory;
	private int startPoiId;
	/**
	 * Coordinates of the named start place, used for the straight-line distance, the transit
	 * search and the navigation intent.
	 */
	private double startLatitude;
	private double startLongitude;

	/**
	 * Mirror of the start fields for the end of the trip. A non-empty endName likewise adds an
	 * extra last row.
	 */
	private CMData.Metro.Station endStation;
	private String endName;
	private String endCategory;
	private int endPoiId;
	private double endLatitude;
	private double endLongitude;

	private CMData.Metro metro;

	/**
	 * One search object serves both the start and the end leg lookups, so a result is told apart
	 * only by isMKTransitRoutePlanForStartOrEnd. It is released in onDestroy.
	 */
	private RoutePlanSearch routePlanSearch;
	// true while the pending transit search is for the start leg, false for the end leg
	private boolean isMKTransitRoutePlanForStartOrEnd;
	/**
	 * The transit step found for each leg, or null. With null, showExtraStart and showExtraEnd
	 * draw a walking row with the straight-line distance instead of a bus row. refreshUI clears
	 * both before it starts new searches.
	 */
	private TransitRouteLine.TransitStep startTransitStep;
	private TransitRouteLine.TransitStep endTransitStep;
	/**
	 * The extra start and end row views built by refreshUI. They are kept so that a late transit
	 * result can redraw them through the ViewHolder stored in their tag.
	 */
	private View startExtraView;
	private View endExtraView;

	/**
	 * Holds the map and the route summary. refreshUI re-adds it as the first child each time it
	 * rebuilds route_content, and the scroll view's touch controller tests touches against it.
	 */
	private View route_content_tilemap_container;
	private LinearLayout route_content;
	private TCScrollView route_scrollview;
	private CMTileMapFragment route_tilemap_fragment;
	private TextView route_info0;
	private TextView route_info1;
	private TextView route_earlest_time;
	private TextView route_latest_time;
	private TextView route_taxi_info;
	private TextView route_start_name;
	private TextView route_end_name;
	private ImageView cm_route_map_extend;

	/**
	 * Text used by every share action. refreshUI rebuilds it, so sharing expects at least one
	 * route to have been shown.
	 */
	private StringBuilder shareContent;
	/**
	 * Both dialogs are created on first use and then kept for reuse.
	 */
	private Dialog moreDialog;
	private Dialog recommendDialog;

	private View activity_route_actionbar;
	private View activity_route_notice_board;
	private TextView activity_route_notice_board_txt0;
	private TextView activity_route_notice_board_txt1;
	private TextView activity_route_notice_board_txt2;
	private View activity_route_bottom_normal;
	private View activity_route_bottom_notice;
	private View activity_route_fav;

	private ImageView route_title_more_effect;
	private ImageView route_title_less_exchange;

	/**
	 * Whether the route for each mode has already been written to history during this activity's
	 * life. They are set once and never cleared here, so switching modes back and forth records
	 * each mode at most once.
	 */
	private boolean effectAddedInHis;
	private boolean exchangeAddedInHis;

	/**
	 * Used only as a row factory: refreshUI calls getView for each position and adds the views
	 * itself, rather than attaching the adapter to a list view.
	 */
	private RouteAdapter routeAdapter;

	/**
	 * Read from the KEY_IS_COMING_FROM_HIS intent extra. When it is true, computed routes are not
	 * written to history again.
	 */
	private boolean isFromHis;
	public static final String KEY_IS_COMING_FROM_HIS = "KEY_IS_COMING_FROM_HIS";

	/**
	 * Shared-preference key. Its value defaults to true and is set to false by the back dialog's
	 * never-show button.
	 */
	public static final String IS_SHOW_BACK_TIP = "IS_SHOW_BACK_TIP";

	/**
	 * Set in onServiceConnected and null until then, which is why most uses check it first.
	 */
	private CMService cmService;

	/**
	 * All three notices are handled alike: the node ids are ignored and the message goes to
	 * updateNoticeUI.
	 */
	private CMService.CMCellNoticeListener cellNoticeListener = new CMService.CMCellNoticeListener() {
		@Override
		public void onOvergoStation(int nodeId, String msg) {
			updateNoticeUI(msg);
		}

		@Override
		public void onNormalStationArraving(int nodeId, int comingExchangeNodeId, String msg) {
			updateNoticeUI(msg);
		}

		@Override
		public void onExchangeOrDestinationArraving(int nodeId, String msg) {
			updateNoticeUI(msg);
		}
	};

	/**
	 * Switches between notice mode and normal mode. Notice mode applies only when the service has
	 * an active notice route equal to the route on this map. Otherwise the action bar and the
	 * normal bottom bar come back.
	 */
	private void updateNoticeUI(final String msg) {
		if (cmService != null && cmService.autoNoticeRoute != null
				&& cmService.autoNoticeRoute.equals(route_tilemap_fragment.route)) {
			activity_route_actionbar.setVisibility(View.GONE);
			activity_route_notice_board.setVisibility(View.VISIBLE);

			activity_route_notice_board.setBackgroundColor(cmService.noticeBgColor);
			// msg must hold at least three lines separated by newlines, since parts 0 to 2 are
			// each read as HTML into the board's three text views.
			String[] msgs = msg.split("\n");
			activity_route_notice_board_txt0.setText(Html.fromHtml(msgs[0]));
			activity_route_notice_board_txt1.setText(Html.fromHtml(msgs[1]));
			activity_route_notice_board_txt2.setText(Html.fromHtml(msgs[2]));
			activity_route_bottom_normal.setVisibility(View.GONE);
			activity_route_bottom_notice.setVisibility(View.VISIBLE);

			// In notice mode the map's height becomes three quarters of the screen width (1080
			// wide gives 810); otherwise it is screenWidth, a square. The height is changed and a
			// layout requested only when it differs, so repeated notices cause no relayout.
			if (route_tilemap_fragment.getView().getLayoutParams().height != TCApplicationAbstractClass.screenWidth * 3 / 4) {
				route_tilemap_fragment.getView().getLayoutParams().height = TCApplicationAbstractClass.screenWidth * 3 / 4;
				route_tilemap_fragment.getView().requestLayout();
			}
		} else {
			activity_route_actionbar.setVisibility(View.VISIBLE);
			activity_route_notice_board.setVisibility(View.GONE);
			activity_route_bottom_normal.setVisibility(View.VISIBLE);
			activity_route_bottom_notice.setVisibility(View.GONE);

			if (route_tilemap_fragment.getView().getLayoutParams().height != TCApplicationAbstractClass.screenWidth) {
				route_tilemap_fragment.getView().getLayoutParams().height = TCApplicationAbstractClass.screenWidth;
				route_tilemap_fragment.getView().requestLayout();
			}
		}
	}

	/**
	 * Once bound, keeps the service, subscribes to its notices and asks the map fragment to check
	 * its status. Disconnects are ignored, so cmService keeps its last value.
	 */
	private TCServiceConnection tcServiceConnection = new TCServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
		}

		@Override
		public void onServiceConnected(ComponentName name, TCService.TCServiceBinder tcServiceBinder) {
			cmService = (CMService) tcServiceBinder.getTCService();

			cmService.addCMCellNoticeListener(cellNoticeListener);

			route_tilemap_fragment.checkCurrentStatus();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		metro = CMData.getInstance().getMetro();
		effectAddedInHis = false;
		exchangeAddedInHis = false;
		// Only transit results are handled; the walking and driving callbacks are empty.
		routePlanSearch = RoutePlanSearch.newInstance();
		routePlanSearch.setOnGetRoutePlanResultListener(new OnGetRoutePlanResultListener() {

			@Override
			public void onGetWalkingRouteResult(WalkingRouteResult arg0) {
			}

			@Override
			public void onGetTransitRouteResult(TransitRouteResult result) {
				// A null or failed result is ignored, which leaves the leg shown as a walk.
				// Otherwise the step at index 1 of the first returned line is kept, and the
				// matching row is redrawn if it has already been built.
				if (result != null && result.error == SearchResult.ERRORNO.NO_ERROR) {
					if (isMKTransitRoutePlanForStartOrEnd) {
						startTransitStep = result.getRouteLines().get(0).getAllStep().get(1);
						if (startExtraView != null) {
							routeAdapter.showExtraStart((RouteAdapter.ViewHolder) startExtraView.getTag());
						}
						// Once the start leg is in, the flag flips to the end leg and the end
						// search starts. Only one search is outstanding at a time, so the next
						// result is filed under the end leg.
						isMKTransitRoutePlanForStartOrEnd = false;
						if (!TextUtils.isEmpty(endName)) {
							getExtraEndRoute();
						}
					} else {
						endTransitStep = result.getRouteLines().get(0).getAllStep().get(1);
						if (endExtraView != null) {
							routeAdapter.showExtraEnd((RouteAdapter.ViewHolder) endExtraView.getTag());
						}
					}
				}
			}

			@Override
			public void onGetDrivingRouteResult(DrivingRouteResult arg0) {
			}
		});

		setContentView(R.layout.activity_route);

		// The trip is copied from the application object into this page's fields. onResume writes
		// it back, and the return-trip action updates both copies.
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

		// The title holds the two mode toggles, route_title_less_exchange and
		// route_title_more_effect. onClick maps them to djisktraModeMoreEffectOrLessExchange false
		// and true.
		View titleCentre = getLayoutInflater().inflate(R.layout.layout_route_activity_title, null);
		route_title_less_exchange = (ImageView) titleCentre.findViewById(R.id.route_title_less_exchange);
		route_title_less_exchange.setOnClickListener(this);
		route_title_more_effect = (ImageView) titleCentre.findViewById(R.id.route_title_more_effect);
		route_title_more_effect.setOnClickListener(this);
		tcActivityAbstractClass.setMidAction(titleCentre);

		activity_route_actionbar = findViewById(R.id.activity_route_actionbar);

		activity_route_notice_board = findViewById(R.id.activity_route_notice_board);
		activity_route_notice_board_txt0 = (TextView) findViewById(R.id.layout_cell_notice_txt0);
		activity_route_notice_board_txt1 = (TextView) findViewById(R.id.layout_cell_notice_txt1);
		activity_route_notice_board_txt2 = (TextView) findViewById(R.id.layout_cell_notice_txt2);

		activity_route_bottom_normal = findViewById(R.id.activity_route_bottom_normal);
		activity_route_bottom_notice = findViewById(R.id.activity_route_bottom_notice);

		route_content = (LinearLayout) findViewById(R.id.route_content);
		route_content_tilemap_container = findViewById(R.id.route_content_tilemap_container);
		// The map fragment is configured and registered as listener here, and its results reach
		// onRouteComputed. Its height starts at screenWidth, making the map square, the same
		// square the touch controller below tests.
		route_tilemap_fragment = (CMTileMapFragment) fragmentManager.findFragmentById(R.id.route_tilemap_fragment);
		route_tilemap_fragment.setIsDoDjisktra(true);
		route_tilemap_fragment.setMapMode(true, null, null);
		route_tilemap_fragment.getView().getLayoutParams().height = TCApplicationAbstractClass.screenWidth;
		route_tilemap_fragment.setCMTileMapListener(this);
		isFromHis = getIntent().getBooleanExtra(KEY_IS_COMING_FROM_HIS, false);

		cm_route_map_extend = (ImageView) route_content_tilemap_container.findViewById(R.id.cm_route_map_extend);
		cm_route_map_extend.setOnClickListener(this);
		route_info0 = (TextView) route_content_tilemap_container.findViewById(R.id.route_info0);
		route_info1 = (TextView) route_content_tilemap_container.findViewById(R.id.route_info1);
		route_earlest_time = (TextView) route_content_tilemap_container.findViewById(R.id.route_earlest_time);
		route_latest_time = (TextView) route_content_tilemap_container.findViewById(R.id.route_latest_time);
		route_taxi_info = (TextView) route_content_tilemap_container.findViewById(R.id.route_taxi_info);
		route_start_name = (TextView) route_content_tilemap_container.findViewById(R.id.route_start_name);
		route_end_name = (TextView) route_content_tilemap_container.findViewById(R.id.route_end_name);

		route_scrollview = (TCScrollView) findViewById(R.id.route_scrollview);

		routeAdapter = new RouteAdapter();

		route_scrollview.setTCSelfTouchEventView(route_content_tilemap_container);
		// Reports a touch as handled by the map container itself when it falls within a square of
		// side screenWidth anchored at the container's left and top. Any other view or point
		// returns false.
		route_scrollview.setTCSelfTouchEventController(new TCSelfTouchEventClass.TCSelfTouchEventController() {

			@Override
			public boolean isHandleTouchEvent(View view, MotionEvent event) {
				boolean isHandle = false;
				if (view == route_content_tilemap_container) {
					final int left = view.getLeft();
					final int top = view.getTop();
					final int right = left + TCApplicationAbstractClass.screenWidth;
					final int bottom = top + TCApplicationAbstractClass.screenWidth;
					if (event.getX() >= left && event.getX() <= right && event.getY() >= top
							&& event.getY() <= bottom) {
						isHandle = true;
					}
				}
				return isHandle;
			}
		});
		route_scrollview.setTCScrollListener(new TCScrollView.TCScrollListener() {

			@Override
			public void onScrollStop() {
				// When scrolling stops, the toggle icon shows the retract image at the very top
				// and the extend image anywhere else, matching what a click on cm_route_map_extend
				// does next.
				if (route_scrollview.getScrollY() == 0) {
					cm_route_map_extend.setImageResource(R.drawable.cm_route_map_retract_bg);
				} else {
					cm_route_map_extend.setImageResource(R.drawable.cm_route_map_extend_bg);
				}
			}

			@Override
			public void onScroll2Bottom() {
			}
		});

		TCTrackAgent.onEvent("SearchResultSlide");

		// Opens the station page for the station id stored in the clicked view's tag. The shared
		// route is cleared first; onResume restores it from this page's fields when the user comes
		// back.
		gotoStationOnClickListener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				Object gotoStationId = v.getTag();
				if (gotoStationId != null) {
					cmApplication.setRouteEmpty();
					final int stationId = (Integer) gotoStationId;
					startActivity(new Intent(CMRouteActivity.this, CMStationActivity.class).putExtra(
							CMStationActivity.KEY_STATION_ID, stationId));
					TCTrackAgent.onEvent("SearchResultTransferStation");
					TCTrackAgent.onEvent("StationDetailPage", "source", "RouteTimelineDetailPage");
				}
			}
		};

		// Tag 0 navigates from the named start place to the start station, and tag 1 from the end
		// station to the named end place. showExtraStart and showExtraEnd set these tags; any
		// other tag does nothing.
		gotoRouteNaviOnClickListener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (((Integer) v.getTag()) == 0) {
					startActivity(new Intent(getApplicationContext(), CMBaiduNaviMapActivity.class).putExtra(
							CMBaiduNaviMapActivity.KEY_START_LATITUDE, cmApplication.startLatitude).putExtra(
							CMBaiduNaviMapActivity.KEY_START_LONGITUDE, cmApplication.startLongitude).putExtra(
							CMBaiduNaviMapActivity.KEY_END_LATITUDE, startStation.stationBaiduLat).putExtra(
							CMBaiduNaviMapActivity.KEY_END_LONGITUDE, startStation.stationBaiduLong));
				} else if (((Integer) v.getTag()) == 1) {
					startActivity(new Intent(getApplicationContext(), CMBaiduNaviMapActivity.class).putExtra(
							CMBaiduNaviMapActivity.KEY_START_LATITUDE, endStation.stationBaiduLat).putExtra(
							CMBaiduNaviMapActivity.KEY_START_LONGITUDE, endStation.stationBaiduLong).putExtra(
							CMBaiduNaviMapActivity.KEY_END_LATITUDE, endLatitude).putExtra(
							CMBaiduNaviMapActivity.KEY_END_LONGITUDE, endLongitude));
				}
			}
		};

		activity_route_fav = findViewById(R.id.activity_route_fav);

		findViewById(R.id.activity_route_fav_area).setOnClickListener(this);
		findViewById(R.id.activity_route_report).setOnClickListener(this);
		findViewById(R.id.activity_route_notice).setOnClickListener(this);
		findViewById(R.id.activity_route_more).setOnClickListener(this);

		findViewById(R.id.activity_route_notice_back).setOnClickListener(this);
		findViewById(R.id.activity_route_notice_finish).setOnClickListener(this);

		// BIND_AUTO_CREATE creates the service if it is not running. onDestroy undoes the binding.
		bindService(new Intent(CMRouteActivity.this, CMService.class), tcServiceConnection, BIND_AUTO_CREATE);

		TCTrackAgent.onEvent("SearchResultPage");
	}

	/**
	 * Closes the page whenever the base class reports a station selection.
	 */
	@Override
	protected void onStationSelected() {
		finish();
	}

	@Override
	public void onStationSelect() {
	}

	/**
	 * A null route means none was found: the shared route is cleared, a short message is shown and
	 * the page closes. Otherwise the page is rebuilt and, unless it was opened from history, the
	 * route for the current mode is recorded once.
	 */
	@Override
	public void onRouteComputed(CMTileMapFragment.Route route) {
		if (route == null) {
			cmApplication.setRouteEmpty();
			Toast.makeText(getApplicationContext(), "由于两条线路尚未连通，暂时无法给出乘坐线路...", Toast.LENGTH_SHORT).show();
			finish();
		} else {
			refreshUI();
			if (!isFromHis) {
				// Both branches make the same insert call with the current mode flag. They differ
				// only in which flag guards the insert.
				if (cmApplication.djisktraModeMoreEffectOrLessExchange) {
					if (!effectAddedInHis) {
						CMRightFragment.insertRouteIntoHis(getApplicationContext(),
								cmApplication.djisktraModeMoreEffectOrLessExchange, startStation.stationId,
								endStation.stationId, startLatitude, startLongitude, endLatitude, endLongitude,
								startName, endName, startCategory, endCategory, startPoiId, endPoiId);
						effectAddedInHis = true;
					}
				} else {
					if (!exchangeAddedInHis) {
						CMRightFragment.insertRouteIntoHis(getApplicationContext(),
								cmApplication.djisktraModeMoreEffectOrLessExchange, startStation.stationId,
								endStation.stationId, startLatitude, startLongitude, endLatitude, endLongitude,
								startName, endName, startCategory, endCategory, startPoiId, endPoiId);
						exchangeAddedInHis = true;
					}
				}
			}
		}
	}

	/**
	 * The notice listener is removed only if the service connected. The connection is then unbound
	 * and the route search released.
	 */
	@Override
	protected void onDestroy() {
		if (cmService != null) {
			cmService.removeCMCellNoticeListener(cellNoticeListener);
		}
		unbindService(tcServiceConnection);
		routePlanSearch.destroy();
		super.onDestroy();
	}

	/**
	 * Refreshes the notice board from the service's current message. It also writes this page's
	 * trip and current mode back into the application, undoing any setRouteEmpty done before
	 * another page was opened.
	 */
	@Override
	protected void onResume() {
		if (cmService != null) {
			updateNoticeUI(cmService.noticeMsg);
		}
		cmApplication.setRoute(startStation, startName, startCategory, startPoiId, startLatitude, startLongitude,
				endStation, endName, endCategory, endPoiId, endLatitude, endLongitude,
				cmApplication.djisktraModeMoreEffectOrLessExchange);

		super.onResume();
	}

	@Override
	protected void onInitActionBar() {
		tcActivityAbstractClass.setLeftJustBack();
	}

	/**
	 * Builds one row per station or extra place. Every row view contains all row layouts; each
	 * show method hides all but one and fills it. Row order is: optional extra start, start
	 * station, intermediate stations, end station, optional extra end.
	 */
	private class RouteAdapter extends BaseAdapter {

		private final static String MINUTE = "分钟";

		/**
		 * Carries state from one row to the next: true after a start or exchange row, false after
		 * a plain station row. The end and exchange rows hide their own divider when it is true,
		 * so rows must be built in order, as refreshUI does.
		 */
		private boolean islastItemUseBottomDivider = false;

		@Override
		public int getCount() {
			// Example: stationCount 5 with a start name and no end name gives 6 rows: extra start,
			// start, three intermediate rows and the end.
			int extraRoute = 0;
			if (!TextUtils.isEmpty(startName)) {
				extraRoute++;
			}

			if (!TextUtils.isEmpty(endName)) {
				extraRoute++;
			}
			return route_tilemap_fragment.route.stationCount + extraRoute;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		/**
		 * Caches every sub-view of the combined row layout and stores itself as the row's tag.
		 * That lets getView reuse rows and lets the transit callback redraw the extra rows.
		 */
		private class ViewHolder {
			View layout_route_activity_list_item_extra_start;
			ImageView extra_start_route_item_dot;
			TextView extra_start_route_item_name;
			View extra_start_route_item_walkroute_arrow;
			View extra_start_route_item_line_walk_area;
			View extra_start_route_item_line_bus_area;
			TextView extra_start_route_item_line_walk_distance;
			TextView extra_start_route_item_line_bus_name;
			TextView extra_start_route_item_line_bus_direction;
			TextView extra_start_route_item_line_bus_count;

			View layout_route_activity_list_item_start;
			TextView start_route_item_time;
			TextView start_route_item_name;
			TCImageView start_route_item_line_icon;
			TextView start_route_item_line_direction;
			View start_route_item_dash_line;
			View route_item_start_goto_station;

			View layout_route_activity_list_item_normal;
			TextView normal_route_item_name;

			View layout_route_activity_list_item_exchange;
			TextView exchange_route_item_time;
			TextView exchange_route_item_name;
			TCImageView exchange_route_item_line_icon;
			TextView exchange_route_item_line_direction;
			View route_item_exchange_goto_station;
			View route_item_exchange_top_divider;

			View layout_route_activity_list_item_end;
			TextView end_route_item_time;
			TextView end_route_item_name;
			TextView end_route_item_line_direction;
			View end_route_item_dash_line;
			View route_item_end_goto_station;
			View route_item_end_divider;
			
			View layout_route_activity_list_item_extra_end;
			ImageView extra_end_route_item_dot;
			TextView extra_end_route_item_name;
			View extra_end_route_item_walkroute_arrow;
			View extra_end_route_item_line_walk_area;
			View extra_end_route_item_line_bus_area;
			TextView extra_end_route_item_line_walk_distance;
			TextView extra_end_route_item_line_bus_name;
			TextView extra_end_route_item_line_bus_direction;
			TextView extra_end_route_item_line_bus_count;
			

			public ViewHolder(View convertView) {
				layout_route_activity_list_item_extra_start = convertView
						.findViewById(R.id.layout_route_activity_list_item_extra_start);
				layout_route_activity_list_item_start = convertView
						.findViewById(R.id.layout_route_activity_list_item_start);
				layout_route_activity_list_item_normal = convertView
						.findViewById(R.id.layout_route_activity_list_item_normal);
				layout_route_activity_list_item_exchange = convertView
						.findViewById(R.id.layout_route_activity_list_item_exchange);
				layout_route_activity_list_item_end = convertView.findViewById(R.id.layout_route_activity_list_item_end);
				layout_route_activity_list_item_extra_end = convertView
						.findViewById(R.id.layout_route_activity_list_item_extra_end);

				extra_start_route_item_dot = (ImageView) layout_route_activity_list_item_extra_start
						.findViewById(R.id.route_item_dot);
				extra_start_route_item_name = (TextView) layout_route_activity_list_item_extra_start
						.findViewById(R.id.route_item_name);
				extra_start_route_item_walkroute_arrow = layout_route_activity_list_item_extra_start
						.findViewById(R.id.route_item_walkroute_arrow);
				extra_start_route_item_line_walk_area = layout_route_activity_list_item_extra_start
						.findViewById(R.id.route_item_line_walk_area);
				extra_start_route_item_line_bus_area = layout_route_activity_list_item_extra_start
						.findViewById(R.id.route_item_line_bus_area);
				extra_start_route_item_line_walk_distance = (TextView) layout_route_activity_list_item_extra_start
						.findViewById(R.id.route_item_line_walk_distance);
				extra_start_route_item_line_bus_name = (TextView) layout_route_activity_list_item_extra_start
						.findViewById(R.id.route_item_line_bus_name);
				extra_start_route_item_line_bus_direction = (TextView) layout_route_activity_list_item_extra_start
						.findViewById(R.id.route_item_line_bus_direction);
				extra_start_route_item_line_bus_count = (TextView) layout_route_activity_list_item_extra_start
						.findViewById(R.id.route_item_line_bus_count);

				start_route_item_time = (TextView) layout_route_activity_list_item_start
						.findViewById(R.id.route_item_time);
				start_route_item_name = (TextView) layout_route_activity_list_item_start
						.findViewById(R.id.route_item_name);
				start_route_item_line_icon = (TCImageView) layout_route_activity_list_item_start
						.findViewById(R.id.route_item_line_icon);
				start_route_item_line_direction = (TextView) layout_route_activity_list_item_start
						.findViewById(R.id.route_item_line_direction);
				start_route_item_dash_line = layout_route_activity_list_item_start
						.findViewById(R.id.route_item_dash_line);
				route_item_start_goto_station = layout_route_activity_list_item_start
						.findViewById(R.id.route_item_start_goto_station);

				normal_route_item_name = (TextView) layout_route_activity_list_item_normal
						.findViewById(R.id.route_item_name);

				exchange_route_item_time = (TextView) layout_route_activity_list_item_exchange
						.findViewById(R.id.route_item_time);
				exchange_route_item_name = (TextView) layout_route_activity_list_item_exchange
						.findViewById(R.id.route_item_name);
				exchange_route_item_line_icon = (TCImageView) layout_route_activity_list_item_exchange
						.findViewById(R.id.route_item_line_icon);
				exchange_route_item_line_direction = (TextView) layout_route_activity_list_item_exchange
						.findViewById(R.id.route_item_line_direction);
				route_item_exchange_goto_station = layout_route_activity_list_item_exchange
						.findViewById(R.id.route_item_exchange_goto_station);
				route_item_exchange_top_divider = layout_route_activity_list_item_exchange
						.findViewById(R.id.route_item_exchange_top_divider);

				end_route_item_time = (TextView) layout_route_activity_list_item_end
						.findViewById(R.id.route_item_time);
				end_route_item_name = (TextView) layout_route_activity_list_item_end
						.findViewById(R.id.route_item_name);
				end_route_item_line_direction = (TextView) layout_route_activity_list_item_end
						.findViewById(R.id.route_item_line_direction);
				end_route_item_dash_line = layout_route_activity_list_item_end
						.findViewById(R.id.route_item_dash_line);
				route_item_end_goto_station = layout_route_activity_list_item_end
						.findViewById(R.id.route_item_end_goto_station);
				route_item_end_divider = layout_route_activity_list_item_end.findViewById(R.id.route_item_end_divider);
				
				extra_end_route_item_dot = (ImageView) layout_route_activity_list_item_extra_end
						.findViewById(R.id.route_item_dot);
				extra_end_route_item_name = (TextView) layout_route_activity_list_item_extra_end
						.findViewById(R.id.route_item_name);
				extra_end_route_item_walkroute_arrow = layout_route_activity_list_item_extra_end
						.findViewById(R.id.route_item_walkroute_arrow);
				extra_end_route_item_line_walk_area = layout_route_activity_list_item_extra_end
						.findViewById(R.id.route_item_line_walk_area);
				extra_end_route_item_line_bus_area = layout_route_activity_list_item_extra_end
						.findViewById(R.id.route_item_line_bus_area);
				extra_end_route_item_line_walk_distance = (TextView) layout_route_activity_list_item_extra_end
						.findViewById(R.id.route_item_line_walk_distance);
				extra_end_route_item_line_bus_name = (TextView) layout_route_activity_list_item_extra_end
						.findViewById(R.id.route_item_line_bus_name);
				extra_end_route_item_line_bus_direction = (TextView) layout_route_activity_list_item_extra_end
						.findViewById(R.id.route_item_line_bus_direction);
				extra_end_route_item_line_bus_count = (TextView) layout_route_activity_list_item_extra_end
						.findViewById(R.id.route_item_line_bus_count);
				
				convertView.setTag(this);
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.layout_route_activity_list_item, null);
				viewHolder = new ViewHolder(convertView);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			// Only the first two and last two positions need special handling; all others are
			// intermediate stations. Both ends are checked independently, so in short routes one
			// position can match both a start case and an end case.
			if (position == 0 || position == 1 || position == getCount() - 1 || position == getCount() - 2) {
				if (position == 0) {
					if (!TextUtils.isEmpty(startName)) {
						showExtraStart(viewHolder);
					} else {
						showStart(viewHolder, route_tilemap_fragment.route.routeLines.get(0), false);
					}
				} else if (position == 1) {
					if (!TextUtils.isEmpty(startName)) {
						showStart(viewHolder, route_tilemap_fragment.route.routeLines.get(0), true);
					} else {
						// With only two stations and no start name, position 1 is also the end
						// row. The stationCount > 2 check keeps showElement from running there
						// before the end block draws it.
						if (route_tilemap_fragment.route.stationCount > 2) {
							showElement(viewHolder, position);
						}
					}
				}

				if (position == getCount() - 1) {
					if (!TextUtils.isEmpty(endName)) {
						showExtraEnd(viewHolder);
					} else {
						showEnd(viewHolder,
								route_tilemap_fragment.route.routeLines.get(route_tilemap_fragment.route.routeLines
										.size() - 1), false);
					}
				} else if (position == getCount() - 2) {
					if (!TextUtils.isEmpty(endName)) {
						showEnd(viewHolder,
								route_tilemap_fragment.route.routeLines.get(route_tilemap_fragment.route.routeLines
										.size() - 1), true);
					} else {
						// Example: stationCount 2 with no names gives 2 rows, and position 0 is
						// also getCount() - 2. Skipping showElement here keeps the start row that
						// was just drawn.
						if (route_tilemap_fragment.route.stationCount > 2) {
							showElement(viewHolder, position);
						}
					}
				}
			} else {
				showElement(viewHolder, position);
			}

			return convertView;
		}

		/**
		 * Start row: the time is fixed at zero minutes, the dash line appears only when an extra
		 * start row sits above, and the line icon gets a corner radius of half its measured height
		 * (a 40 pixel tall icon gets radius 20).
		 */
		private void showStart(ViewHolder viewHolder, CMTileMapFragment.Route.RouteLine routeLine, boolean hasExtraStart) {
			viewHolder.layout_route_activity_list_item_extra_start.setVisibility(View.GONE);
			viewHolder.layout_route_activity_list_item_normal.setVisibility(View.GONE);
			viewHolder.layout_route_activity_list_item_exchange.setVisibility(View.GONE);
			viewHolder.layout_route_activity_list_item_end.setVisibility(View.GONE);
			viewHolder.layout_route_activity_list_item_extra_end.setVisibility(View.GONE);

			viewHolder.layout_route_activity_list_item_start.setVisibility(View.VISIBLE);

			CMData.Metro.Station station = metro.stations.get(routeLine.routeLineNodes.get(0).stationId);
			viewHolder.start_route_item_dash_line.setVisibility(hasExtraStart ? View.VISIBLE : View.GONE);
			viewHolder.start_route_item_time.setText("0" + MINUTE);
			viewHolder.start_route_item_name.setText(station.stationName);
			viewHolder.start_route_item_line_icon.setImageBitmap(metro.getLineSmallIcon(routeLine.lineId));
			// The icon is measured first so that getMeasuredHeight has a value even though the row
			// is not laid out yet.
			TCUtil.measureView(viewHolder.start_route_item_line_icon);
			viewHolder.start_route_item_line_icon.setCornerRadius(viewHolder.start_route_item_line_icon
					.getMeasuredHeight() / 2);
			viewHolder.start_route_item_line_direction.setText(routeLine.direction);
			viewHolder.route_item_start_goto_station.setTag(station.stationId);
			viewHolder.route_item_start_goto_station.setOnClickListener(gotoStationOnClickListener);
			islastItemUseBottomDivider = true;
		}

		/**
		 * End row: the station is the last node of the last line and the time is the whole route's
		 * during. The divider is hidden when the previous row already drew its bottom divider.
		 */
		private void showEnd(ViewHolder viewHolder, CMTileMapFragment.Route.RouteLine routeLine,boolean hasExtraEnd) {
			viewHolder.layout_route_activity_list_item_extra_start.setVisibility(View.GONE);
			viewHolder.layout_route_activity_list_item_start.setVisibility(View.GONE);
			viewHolder.layout_route_activity_list_item_normal.setVisibility(View.GONE);
			viewHolder.layout_route_activity_list_item_exchange.setVisibility(View.GONE);
			viewHolder.layout_route_activity_list_item_extra_end.setVisibility(View.GONE);

			viewHolder.layout_route_activity_list_item_end.setVisibility(View.VISIBLE);

			CMData.Metro.Station station = metro.stations.get(routeLine.routeLineNodes.get(routeLine.routeLineNodes.size() - 1).stationId);
			viewHolder.end_route_item_dash_line.setVisibility(hasExtraEnd ? View.VISIBLE : View.GONE);
			viewHolder.end_route_item_time.setText(route_tilemap_fragment.route.during + MINUTE);
			viewHolder.end_route_item_name.setText(station.stationName);
			viewHolder.route_item_end_goto_station.setTag(station.stationId);
			viewHolder.route_item_end_goto_station.setOnClickListener(gotoStationOnClickListener);
			viewHolder.route_item_end_divider.setVisibility(islastItemUseBottomDivider ? View.GONE : View.VISIBLE);
		}

		/**
		 * Maps a list position onto the route's nodes. The extra start row is subtracted first.
		 * Nodes are then counted across lines, skipping each line's last node, so an exchange
		 * station counts once, as the next line's first node. Count 0 is the start station, which
		 * showStart draws.
		 */
		private void showElement(ViewHolder viewHolder, int position) {
			viewHolder.layout_route_activity_list_item_extra_start.setVisibility(View.GONE);
			viewHolder.layout_route_activity_list_item_start.setVisibility(View.GONE);
			viewHolder.layout_route_activity_list_item_end.setVisibility(View.GONE);
			viewHolder.layout_route_activity_list_item_extra_end.setVisibility(View.GONE);

			position -= (TextUtils.isEmpty(startName) ? 0 : 1);
			int current = -1;
			int time = 0;
			for (int i = 0; i < route_tilemap_fragment.route.routeLines.size(); i++) {
				CMTileMapFragment.Route.RouteLine routeLine = route_tilemap_fragment.route.routeLines.get(i);
				for (int j = 0; j < routeLine.routeLineNodes.size(); j++) {
					if (j == routeLine.routeLineNodes.size() - 1) {
						continue;
					}
					current++;
					if (current == position) {
						if (j == 0) {
							viewHolder.layout_route_activity_list_item_normal.setVisibility(View.GONE);
							viewHolder.layout_route_activity_list_item_exchange.setVisibility(View.VISIBLE);
							CMData.Metro.Station station = metro.stations.get(routeLine.routeLineNodes.get(0).stationId);
							viewHolder.exchange_route_item_time.setText(time + MINUTE);
							viewHolder.exchange_route_item_name.setText(station.stationName);
							viewHolder.exchange_route_item_line_icon.setImageBitmap(metro.getLineSmallIcon(routeLine.lineId));
							TCUtil.measureView(viewHolder.exchange_route_item_line_icon);
							viewHolder.exchange_route_item_line_icon
									.setCornerRadius(viewHolder.exchange_route_item_line_icon.getMeasuredHeight() / 2);
							viewHolder.exchange_route_item_line_direction.setText(routeLine.direction);
							viewHolder.route_item_exchange_goto_station.setTag(station.stationId);
							viewHolder.route_item_exchange_goto_station.setOnClickListener(gotoStationOnClickListener);
							viewHolder.route_item_exchange_top_divider
									.setVisibility(islastItemUseBottomDivider ? View.GONE : View.VISIBLE);
							islastItemUseBottomDivider = true;
						} else {
							// Any other counted node is a plain station row, which resets
							// islastItemUseBottomDivider so the next exchange or end row draws its
							// divider.
							viewHolder.layout_route_activity_list_item_exchange.setVisibility(View.GONE);
							viewHolder.layout_route_activity_list_item_normal.setVisibility(View.VISIBLE);
							String name = metro.stations.get(routeLine.routeLineNodes.get(j).stationId).stationName;
							viewHolder.normal_route_item_name.setText(name);
							islastItemUseBottomDivider = false;
						}
					}
				}
				// Time is advanced only after a line's nodes are scanned. routeExchages.get(i) is
				// read for every line but the last, so it must hold at least routeLines.size() - 1
				// entries.
				time += routeLine.during;
				if (i < route_tilemap_fragment.route.routeLines.size() - 1) {
					time += route_tilemap_fragment.route.routeExchages.get(i).time;
				}
			}
		}

		/**
		 * Extra start row. With no transit step it is a walk row showing the straight-line
		 * distance from the start place to the start station. With one it is a bus row showing the
		 * vehicle title, the exit title and the pass station count. The transit callback calls it
		 * again once the step arrives.
		 */
		public void showExtraStart(ViewHolder viewHolder) {
			viewHolder.layout_route_activity_list_item_normal.setVisibility(View.GONE);
			viewHolder.layout_route_activity_list_item_exchange.setVisibility(View.GONE);
			viewHolder.layout_route_activity_list_item_end.setVisibility(View.GONE);
			viewHolder.layout_route_activity_list_item_extra_end.setVisibility(View.GONE);

			viewHolder.layout_route_activity_list_item_start.setVisibility(View.GONE);
			viewHolder.layout_route_activity_list_item_extra_start.setVisibility(View.VISIBLE);

			viewHolder.extra_start_route_item_name.setText(startName);
			viewHolder.extra_start_route_item_walkroute_arrow.setOnClickListener(gotoRouteNaviOnClickListener);
			// Tag 0 tells gotoRouteNaviOnClickListener to navigate from the start place to the
			// start station.
			viewHolder.extra_start_route_item_walkroute_arrow.setTag(0);
			if (startTransitStep == null) {
				viewHolder.extra_start_route_item_dot.setImageResource(R.drawable.cm_route_item_time_walk);
				viewHolder.extra_start_route_item_line_bus_area.setVisibility(View.GONE);
				viewHolder.extra_start_route_item_line_walk_area.setVisibility(View.VISIBLE);
				final double airDistance = TCUtil.getDistance(startLatitude, startLongitude, startStation.stationBaiduLat,
						startStation.stationBaiduLong);
				viewHolder.extra_start_route_item_line_walk_distance.setText(TCUtil.getDistance(airDistance));
			} else {
				viewHolder.extra_start_route_item_dot.setImageResource(R.drawable.cm_route_item_time_bus);
				viewHolder.extra_start_route_item_line_bus_area.setVisibility(View.VISIBLE);
				viewHolder.extra_start_route_item_line_walk_area.setVisibility(View.GONE);
				viewHolder.extra_start_route_item_line_bus_name.setText(startTransitStep.getVehicleInfo().getTitle());
				viewHolder.extra_start_route_item_line_bus_direction.setText(startTransitStep.getExit().getTitle());
				viewHolder.extra_start_route_item_line_bus_count.setText(String.valueOf(startTransitStep.getVehicleInfo().getPassStationNum()));
			}

		}

		/**
		 * Same as showExtraStart for the end leg, with the distance taken between the end place
		 * and the end station. Tag 1 selects the end navigation.
		 */
		public void showExtraEnd(ViewHolder viewHolder) {
			viewHolder.layout_route_activity_list_item_normal.setVisibility(View.GONE);
			viewHolder.layout_route_activity_list_item_exchange.setVisibility(View.GONE);
			viewHolder.layout_route_activity_list_item_end.setVisibility(View.GONE);
			viewHolder.layout_route_activity_list_item_start.setVisibility(View.GONE);
			viewHolder.layout_route_activity_list_item_extra_start.setVisibility(View.GONE);

			viewHolder.layout_route_activity_list_item_extra_end.setVisibility(View.VISIBLE);

			viewHolder.extra_end_route_item_name.setText(endName);
			viewHolder.extra_end_route_item_walkroute_arrow.setOnClickListener(gotoRouteNaviOnClickListener);
			viewHolder.extra_end_route_item_walkroute_arrow.setTag(1);
			if (endTransitStep == null) {
				viewHolder.extra_end_route_item_dot.setImageResource(R.drawable.cm_route_item_time_walk);
				viewHolder.extra_end_route_item_line_bus_area.setVisibility(View.GONE);
				viewHolder.extra_end_route_item_line_walk_area.setVisibility(View.VISIBLE);
				final double airDistance = TCUtil.getDistance(endLatitude, endLongitude, endStation.stationBaiduLat,
						endStation.stationBaiduLong);
				viewHolder.extra_end_route_item_line_walk_distance.setText(TCUtil.getDistance(airDistance));
			} else {
				viewHolder.extra_end_route_item_dot.setImageResource(R.drawable.cm_route_item_time_bus);
				viewHolder.extra_end_route_item_line_bus_area.setVisibility(View.VISIBLE);
				viewHolder.extra_end_route_item_line_walk_area.setVisibility(View.GONE);
				viewHolder.extra_end_route_item_line_bus_name.setText(endTransitStep.getVehicleInfo().getTitle());
				viewHolder.extra_end_route_item_line_bus_direction.setText(endTransitStep.getExit().getTitle());
				viewHolder.extra_end_route_item_line_bus_count.setText(String.valueOf(endTransitStep.getVehicleInfo().getPassStationNum()));
			}
		}
	}

	/**
	 * Both are assigned in onCreate, before any row is built, and rows bind them as click
	 * listeners.
	 */
	private OnClickListener gotoStationOnClickListener;
	private OnClickListener gotoRouteNaviOnClickListener;

	/**
	 * Rebuilds the whole page for the current route: mode toggles, names, first and last times,
	 * taxi info, fares, share text and favorite state, then every row. It then starts the leg
	 * searches and scrolls. onRouteComputed calls it for each new route.
	 */
	private void refreshUI() {
		if (cmApplication.djisktraModeMoreEffectOrLessExchange) {
			route_title_more_effect.setSelected(true);
			route_title_less_exchange.setSelected(false);
		} else {
			route_title_more_effect.setSelected(false);
			route_title_less_exchange.setSelected(true);
		}

		// A named place takes precedence over the station name for the displayed start and end.
		if (!TextUtils.isEmpty(startName)) {
			route_start_name.setText(startName);
		} else {
			route_start_name.setText(startStation.stationName);
		}

		if (!TextUtils.isEmpty(endName)) {
			route_end_name.setText(endName);
		} else {
			route_end_name.setText(endStation.stationName);
		}

		route_earlest_time.setText(route_tilemap_fragment.route.firstTime);
		route_latest_time.setText(route_tilemap_fragment.route.lastTime);

		Spanned taxi = metro.getTaxiInfo(startStation.stationId, endStation.stationId);
		if (taxi == null) {
			route_taxi_info.setVisibility(View.GONE);
		} else {
			route_taxi_info.setText(taxi);
			System.out.println(route_taxi_info.getText());
			route_taxi_info.setVisibility(View.VISIBLE);
		}

		shareContent = new StringBuilder();
		// The fare array picks the layout. Null shows the no-fare text. One entry shows a single
		// fare, with time, exchanges and stations, in route_info1. Two or more show the first two
		// fares and the card name in route_info0, while route_info1 keeps the other figures.
		float[] rates = metro.getRates(startStation.stationId, endStation.stationId);
		if (rates == null) {
			route_info0.setVisibility(View.GONE);
			route_info1.setText("暂无票价");
			shareContent.append(getString(R.string.cm_route_share_format, startStation.stationName,
					endStation.stationName, route_tilemap_fragment.route.stationCount,
					route_tilemap_fragment.route.routeExchages.size(), route_tilemap_fragment.route.during, "暂无票价"));
		} else {
			if (rates.length == 1) {
				route_info0.setVisibility(View.GONE);
				route_info1.setText(Html.fromHtml(getString(R.string.cm_route_info_format1_0,
						route_tilemap_fragment.route.during, TCUtil.getDecimal(rates[0]), metro.currency,
						route_tilemap_fragment.route.routeExchages.size(), route_tilemap_fragment.route.stationCount)));
				shareContent.append(getString(R.string.cm_route_share_format, startStation.stationName,
						endStation.stationName, route_tilemap_fragment.route.stationCount,
						route_tilemap_fragment.route.routeExchages.size(), route_tilemap_fragment.route.during,
						TCUtil.getDecimal(rates[0]) + metro.currency));

			} else {
				route_info0.setText(Html.fromHtml(getString(R.string.cm_route_info_format0, TCUtil.getDecimal(rates[0]),
						metro.currency, metro.cardName, TCUtil.getDecimal(rates[1]), metro.currency)));
				route_info0.setVisibility(View.VISIBLE);
				route_info1.setText(Html.fromHtml(getString(R.string.cm_route_info_format1_1,
						route_tilemap_fragment.route.during, route_tilemap_fragment.route.routeExchages.size(),
						route_tilemap_fragment.route.stationCount)));
				// The share text reuses route_info0's text, so it must be appended after
				// route_info0 is set just above.
				shareContent.append(getString(R.string.cm_route_share_format, startStation.stationName,
						endStation.stationName, route_tilemap_fragment.route.stationCount,
						route_tilemap_fragment.route.routeExchages.size(), route_tilemap_fragment.route.during,
						route_info0.getText()));
			}
		}

		shareContent.append(CMApplication.cm_share_download + getString(R.string.cm_share_url));

		// A favorite id other than 0 means this trip and mode are already saved as a favorite.
		activity_route_fav.setSelected(0 != CMRightFragment.getRouteFavoriteId(getApplicationContext(),
				cmApplication.djisktraModeMoreEffectOrLessExchange, startStation.stationId, endStation.stationId,
				startName, endName, startCategory, endCategory, startPoiId, endPoiId));

		// Leg state from a previous route is cleared so that a new route never shows an old bus
		// leg.
		isMKTransitRoutePlanForStartOrEnd = false;
		startTransitStep = null;
		endTransitStep = null;

		// The map container is re-added first so it stays the top child after clearing.
		route_content.removeAllViews();
		route_content.addView(route_content_tilemap_container);
		for (int i = 0; i < routeAdapter.getCount(); i++) {
			// Rows are built in order, each from a new inflation. The extra start row starts its
			// search at once. The extra end row starts its own search only if no start search is
			// pending; otherwise the start result starts it. Example: start place 1500 away and
			// end place 2000 away, so the start search runs and the end search follows its result.
			if (i == 0 && !TextUtils.isEmpty(startName)) {
				startExtraView = routeAdapter.getView(i, null, null);
				route_content.addView(startExtraView);
				getExtraStartRoute();
			} else if (i == routeAdapter.getCount() - 1 && !TextUtils.isEmpty(endName)) {
				endExtraView = routeAdapter.getView(i, null, null);
				route_content.addView(endExtraView);
				if (!isMKTransitRoutePlanForStartOrEnd) {
					getExtraEndRoute();
				}
			} else {
				route_content.addView(routeAdapter.getView(i, null, null));
			}
		}
		
		// Bottom padding equal to the normal bottom bar's height plus 10 dp leaves room after the
		// last row.
		route_content.setPadding(0, 0, 0, activity_route_bottom_normal.getHeight()+tcActivityAbstractClass.dp2px(10));

		// Posted so the scroll runs on a later pass of the UI loop, after the new rows have been
		// added. It scrolls to half a screen width, the same spot the map toggle uses.
		route_scrollview.post(new Runnable() {

			@Override
			public void run() {
				route_scrollview.smoothScrollTo(0, TCApplicationAbstractClass.screenWidth / 2);
			}
		});

		// Re-applies notice mode, which may resize the map.
		if (cmService != null) {
			updateNoticeUI(cmService.noticeMsg);
		}

		// The share screenshot path is fetched again from the application for each new route.
		sharePic = tcApplicationAbstractClass.getAppCachePicByTime();
	}

	/**
	 * Searches for a bus route, subway excluded, from the start place to the start station, but
	 * only when they are more than 1000 apart by TCUtil.getDistance. Nearer places keep the
	 * walking row and leave the flag unchanged. Setting the flag to true marks the pending result
	 * as the start leg.
	 */
	private void getExtraStartRoute() {
		final double airDistance = TCUtil.getDistance(startLatitude, startLongitude, startStation.stationBaiduLat,
				startStation.stationBaiduLong);
		startTransitStep = null;
		if (airDistance > 1000) {
			isMKTransitRoutePlanForStartOrEnd = true;
			routePlanSearch.transitSearch((new TransitRoutePlanOption())
					.from(PlanNode.withLocation(new LatLng(startLatitude, startLongitude)))
					.to(PlanNode.withLocation(new LatLng(startStation.stationBaiduLat, startStation.stationBaiduLong)))
					.city(CMData.getInstance().getMetro().cityName)
					.policy(TransitRoutePlanOption.TransitPolicy.EBUS_NO_SUBWAY));
		}
	}

	/**
	 * End-leg mirror of getExtraStartRoute. The search runs from the end station to the end place,
	 * and the flag is set to false so the result is filed as the end leg.
	 */
	private void getExtraEndRoute() {
		final double airDistance = TCUtil.getDistance(endLatitude, endLongitude, endStation.stationBaiduLat,
				endStation.stationBaiduLong);
		endTransitStep = null;
		if (airDistance > 1000) {
			isMKTransitRoutePlanForStartOrEnd = false;
			routePlanSearch.transitSearch((new TransitRoutePlanOption())
					.from(PlanNode.withLocation(new LatLng(endStation.stationBaiduLat, endStation.stationBaiduLong)))
					.to(PlanNode
							.withLocation(
							new LatLng(endLatitude,
									endLongitude)))
					.city(CMData.getInstance().getMetro().cityName)
					.policy(TransitRoutePlanOption.TransitPolicy.EBUS_NO_SUBWAY));
		}
	}

	@Override
	public void onMapZoom(int maxLevel, int currentLevel) {
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The mode toggles act only when switching to the other mode. They set the shared mode
		// flag, clear the map's route and ask the fragment to recompute; the new route comes back
		// through onRouteComputed, which updates history and the page.
		case R.id.route_title_less_exchange:
			if (!route_title_less_exchange.isSelected()) {
				route_title_less_exchange.setSelected(true);
				route_title_more_effect.setSelected(false);
				cmApplication.djisktraModeMoreEffectOrLessExchange = false;
				route_tilemap_fragment.clearRoute();
				route_tilemap_fragment.checkCurrentStatus();
			}
			break;
		case R.id.route_title_more_effect:
			if (!route_title_more_effect.isSelected()) {
				route_title_more_effect.setSelected(true);
				route_title_less_exchange.setSelected(false);
				cmApplication.djisktraModeMoreEffectOrLessExchange = true;
				route_tilemap_fragment.clearRoute();
				route_tilemap_fragment.checkCurrentStatus();
			}
			break;

		// Toggles the favorite for this trip in the current mode, keyed by both stations, names,
		// categories and POI ids, then updates the star and shows a short message.
		case R.id.activity_route_fav_area:
			if (activity_route_fav.isSelected()) {
				CMRightFragment.setNotFav(getApplicationContext(),
						cmApplication.djisktraModeMoreEffectOrLessExchange, startStation.stationId,
						endStation.stationId, startName, endName, startCategory, endCategory, startPoiId, endPoiId);
				activity_route_fav.setSelected(false);
				Toast.makeText(cmApplication, "取消收藏", Toast.LENGTH_SHORT).show();
			} else {
				CMRightFragment.setRouteFav(getApplicationContext(), cmApplication.djisktraModeMoreEffectOrLessExchange,
						startStation.stationId, endStation.stationId, startLatitude, startLongitude, endLatitude,
						endLongitude, startName, endName, startCategory, endCategory, startPoiId, endPoiId);
				activity_route_fav.setSelected(true);
				Toast.makeText(cmApplication, "成功收藏", Toast.LENGTH_SHORT).show();
				TCTrackAgent.onEvent("SearchResultBookmark");
			}
			break;

		case R.id.activity_route_report:
			// The report page gets the names the user sees: the place name when one is set, else
			// the station name.
			startActivity(new Intent(this, CMRouteReportActivity.class).putExtra(CMRouteReportActivity.KEY_START_STATION_NAME,
					TextUtils.isEmpty(startName) ? startStation.stationName : startName).putExtra(
					CMRouteReportActivity.KEY_END_STATION_NAME, TextUtils.isEmpty(endName) ? endStation.stationName
					: endName));
			break;

		// If a notice is already running, the user first confirms replacing it, with the running
		// notice's end station shown. After that, or when none runs and the city supports either
		// kind of cell notice, the disclaimer dialog appears, and accepting it starts the notice.
		// Cities without support only get an information dialog.
		case R.id.activity_route_notice:
			if (cmService.autoNoticeRoute != null) {
				tcActivityAbstractClass
						.getAlertDialogBuilder(false, null, true,
								Html.fromHtml(getString(R.string.cm_notice_replace_warnning,
										metro.stations.get(cmService.getAutoNoticeEndNode().stationId).stationName)))
						.setNegativeButton(android.R.string.cancel, null)
						.setPositiveButton("替换", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								showWarnningDialog();
							}
						}).show();
			} else {
				if (CMData.getInstance().getMetro().isCMCellNoticeSupport
						|| CMData.getInstance().getMetro().isUCCellNoticeSupport) {
					showWarnningDialog();
				} else {
					tcActivityAbstractClass
							.getAlertDialogBuilder(
									true,
									Html.fromHtml("目前此功能只开放北京地铁测试使用，其他城市将在近期陆续上线"),
									true,
									Html.fromHtml("路线和提醒指示可能不准确，不完整，不能保证所有数据的准确性，请务必谨慎使用"))
							.setPositiveButton("未开通城市含泪飘过", null).show();
				}
			}
			// The tracking events fire on every path above and record the two station names, even
			// when named places were used.
			Map<String, String> map = new HashMap<String, String>();
			map.put("start", startStation.stationName);
			map.put("end", endStation.stationName);
			TCTrackAgent.onEvent("SearchResultPageAlarm", map);
			cmApplication.getGoogleAnalyticsAgent().onEvent("地铁查询页面", "到站提醒");
			break;

		// Leaving the notice board clears the shared route and goes back. The call goes to
		// CMRouteActivity.super.onBackPressed, skipping this class's onBackPressed, which would
		// send a visible notice board straight back here. The tip dialog keeps appearing until its
		// never-show button is pressed.
		case R.id.activity_route_notice_back:
			if (isShowBackTip()) {
				new AlertDialog.Builder(this).setMessage("地铁通将在后台继续为您提醒")
						.setNegativeButton("不再提示", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								setNeverShowBackTip();
								cmApplication.setRouteEmpty();
								CMRouteActivity.super.onBackPressed();
								return;
							}
						}).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								cmApplication.setRouteEmpty();
								CMRouteActivity.super.onBackPressed();
								return;
							}
						}).show();
			} else {
				cmApplication.setRouteEmpty();
				super.onBackPressed();
			}
			break;

		case R.id.activity_route_notice_finish:
			// Ending the notice asks for confirmation, cancels it in the service and redraws with
			// the service's message. That switches back to normal mode once the service's notice
			// route no longer matches this route.
			new AlertDialog.Builder(this).setTitle("现在结束提醒？").setNegativeButton(android.R.string.cancel, null)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							cmService.cancelAutoNotice();
							updateNoticeUI(cmService.noticeMsg);
						}
					}).show();
			break;

		case R.id.activity_route_more:
			showMoreDialog();
			break;

		case R.id.cm_route_map_extend:
			// At the top, the page scrolls down by half a screen width; anywhere else, it scrolls
			// back to the top. The icon changes right away instead of waiting for onScrollStop.
			if (route_scrollview.getScrollY() == 0) {
				route_scrollview.post(new Runnable() {

					@Override
					public void run() {
						route_scrollview.smoothScrollTo(0, TCApplicationAbstractClass.screenWidth / 2);
					}
				});
				cm_route_map_extend.setImageResource(R.drawable.cm_route_map_extend_bg);
			} else {
				route_scrollview.post(new Runnable() {

					@Override
					public void run() {
						route_scrollview.smoothScrollTo(0, 0);
					}
				});
				cm_route_map_extend.setImageResource(R.drawable.cm_route_map_retract_bg);
			}
			break;

		default:
			break;
		}
	}

	/**
	 * With the notice board up, back behaves like the board's own back button, tip dialog
	 * included. Otherwise the shared route is cleared before leaving.
	 */
	@Override
	public void onBackPressed() {
		if (activity_route_notice_board.getVisibility() == View.VISIBLE) {
			onClick(findViewById(R.id.activity_route_notice_back));
		} else {
			cmApplication.setRouteEmpty();
			super.onBackPressed();
		}
	}

	/**
	 * Path of the share screenshot. refreshUI sets it and getShareBitmap writes to it.
	 */
	private String sharePic;

	/**
	 * Request codes for the bind page. onActivityResult matches them and doWeiboShare uses them to
	 * pick the target, so they must differ.
	 */
	private static final int CALL_BIND_SINA = 7;
	private static final int CALL_BIND_TENCENT = 17;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A bind that returns RESULT_OK carries out the share that needed it; any other result
		// does nothing.
		if (requestCode == CALL_BIND_SINA || requestCode == CALL_BIND_TENCENT) {
			if (resultCode == RESULT_OK) {
				doWeiboShare(requestCode);
			}
		}
	}

	/**
	 * Disclaimer with an accept button. Accepting hands the full trip, the mode and the computed
	 * route to the service, then switches to notice mode with the service's message.
	 */
	private void showWarnningDialog() {
		tcActivityAbstractClass
				.getAlertDialogBuilder(true, Html.fromHtml("目前此功能只开放北京地铁测试使用，其他城市将在近期陆续上线"), true,
						Html.fromHtml("路线和提醒指示可能不准确，不完整，不能保证所有数据的准确性，请务必谨慎使用"))
				.setNegativeButton(android.R.string.cancel, null)
				.setPositiveButton("接受", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						cmService.setAutoNoticeRoute(startStation, endStation, startName, endName, startCategory,
								endCategory, startPoiId, endPoiId, startLatitude, startLongitude, endLatitude,
								endLongitude, cmApplication.djisktraModeMoreEffectOrLessExchange,
								route_tilemap_fragment.route);

						updateNoticeUI(cmService.noticeMsg);
						TCTrackAgent.onEvent("AlarmSetSuecessfully");
						cmApplication.getGoogleAnalyticsAgent().onEvent("地铁查询页面", "提醒设置成功");
					}
				}).show();
	}

	/**
	 * Defaults to true when the key has never been written.
	 */
	private boolean isShowBackTip() {
		return getSharedPreferences(CMData.CM_SHARE_PREFERENCE, MODE_PRIVATE).getBoolean(CMRouteActivity.IS_SHOW_BACK_TIP,
				true);
	}

	private void setNeverShowBackTip() {
		// commit writes synchronously, so the choice is stored before the page goes back.
		getSharedPreferences(CMData.CM_SHARE_PREFERENCE, MODE_PRIVATE).edit()
				.putBoolean(CMRouteActivity.IS_SHOW_BACK_TIP, false).commit();
	}

	/**
	 * Captures the whole route list, map container included, and saves it as PNG to sharePic. If
	 * the asset image cannot be read, the screenshot is saved alone. Returns false when no
	 * screenshot was taken or the file cannot be opened or written.
	 */
	private boolean getShareBitmap() {
		boolean isSuccess = false;
		Bitmap route_content_temp = TCUtil.takeViewShot(route_content);

		try {
			if (route_content_temp != null) {
				Bitmap route_share_added_pic;
				try {
					InputStream inputStream = getAssets().open("route_share_added_pic.png");
					try {
						route_share_added_pic = BitmapFactory.decodeStream(inputStream);
					} finally {
						inputStream.close();
					}
					route_content_temp = TCUtil.add2Bitmap(route_content_temp, route_share_added_pic);
				} catch (IOException e) {
					e.printStackTrace();
				}

				// The file at sharePic is overwritten. Because refreshUI sets sharePic, a route
				// must have been shown first.
				FileOutputStream outputStream = new FileOutputStream(sharePic);
				try {
					route_content_temp.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
				} finally {
					outputStream.close();
				}
				// The bitmap is recycled right after writing, since only the file is used
				// afterwards.
				route_content_temp.recycle();
				isSuccess = true;
			}
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		return isSuccess;
	}

	/**
	 * Builds the bottom sheet on the first call, with share, return-trip and cancel entries, then
	 * shows that same dialog on every call.
	 */
	private void showMoreDialog() {
		if (moreDialog == null) {
			LinearLayout moreLayout = new LinearLayout(this);
			moreLayout.setBackgroundColor(Color.WHITE);
			moreLayout.setOrientation(LinearLayout.VERTICAL);

			LinearLayout shareArea = new LinearLayout(this);
			shareArea.setGravity(Gravity.CENTER);
			ImageView iconShare = new ImageView(this);
			iconShare.setImageResource(R.drawable.cm_route_share);
			TextView textShare = new TextView(this);
			textShare.setText("  分享");
			textShare.setTextSize(18);
			textShare.setTextColor(Color.BLACK);
			shareArea.addView(iconShare);
			shareArea.addView(textShare);
			shareArea.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// The share entry closes this sheet and opens the share chooser, which is also
					// built only once.
					moreDialog.dismiss();
					if (recommendDialog == null) {
						recommendDialog = tcActivityAbstractClass.getRecommendDialog(true, true, true,
								new TCUtil.TCRecommendListener() {

							@Override
							public void onWeixinTimeline() {
								// Timeline sharing goes ahead only when it is supported and the
								// screenshot was written; it then sends shareContent as text.
								if (!tcApplicationAbstractClass.getTCWeiXin().isTimeLineSupport(cmApplication, true)) {
									return;
								}
								if (getShareBitmap()) {
									tcApplicationAbstractClass.getTCWeiXin().shareText2WeiXin(
											shareContent.toString(), false);
								}
							}

							@Override
							public void onWeixin() {
								if (!tcApplicationAbstractClass.getTCWeiXin().isWeiXinInstalledOrSupport(
										cmApplication, true)) {
									return;
								}
								// Chat sharing sends the screenshot path, or null if the file
								// could not be written.
								tcApplicationAbstractClass.getTCWeiXin().shareImg2WeiXin(
										getShareBitmap() ? sharePic : null, true);
							}

							@Override
							public void onTencentWeibo() {
								// Both weibo targets share right away when already authorised.
								// Otherwise the bind page opens with the matching request code,
								// and onActivityResult finishes the share.
								if (tcApplicationAbstractClass.getTCTencentWeibo().isAuthorised()) {
									doWeiboShare(CALL_BIND_TENCENT);
								} else {
									startActivityForResult(new Intent(cmApplication, CMBindActivity.class)
									.putExtra(CMBindActivity.BIND_TYPE, "TENCENT"),
									CALL_BIND_TENCENT);
								}
							}

							@Override
							public void onSinaWeibo() {
								if (tcApplicationAbstractClass.getTCSinaWeibo().isAuthorised()) {
									doWeiboShare(CALL_BIND_SINA);
								} else {
									startActivityForResult(new Intent(cmApplication, CMBindActivity.class)
									.putExtra(CMBindActivity.BIND_TYPE, "SINA"),
									CALL_BIND_SINA);
								}
							}

							@Override
							public void onSMS() {
								tcActivityAbstractClass.sendSMS(shareContent.toString(), null);
							}

							@Override
							public void onMail() {
								tcActivityAbstractClass.sendEmail(null, shareContent.toString(),
										getShareBitmap() ? sharePic : null, true, null);
							}
						});
					}
					recommendDialog.show();
					TCTrackAgent.onEvent("SearchResultShare");
				}
			});

			LinearLayout backCMActivity = new LinearLayout(this);
			backCMActivity.setGravity(Gravity.CENTER);
			ImageView iconBackCMActivity = new ImageView(this);
			iconBackCMActivity.setImageResource(R.drawable.cm_route_back);
			TextView textBackCMActivity = new TextView(this);
			textBackCMActivity.setText("  返程");
			textBackCMActivity.setTextSize(18);
			textBackCMActivity.setTextColor(Color.BLACK);
			backCMActivity.addView(iconBackCMActivity);
			backCMActivity.addView(textBackCMActivity);
			backCMActivity.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Return trip: every start field is swapped with its end twin, the swapped
					// trip is written to the application object, and the map recomputes. The new
					// route arrives at onRouteComputed, whose refreshUI redraws the names, rows
					// and leg searches.
					moreDialog.dismiss();

					CMData.Metro.Station tempStation = startStation;
					startStation = endStation;
					endStation = tempStation;

					String tempName = startName;
					startName = endName;
					endName = tempName;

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

					cmApplication.startStation = startStation;
					cmApplication.endStation = endStation;
					cmApplication.startName = startName;
					cmApplication.endName = endName;
					cmApplication.startCategory = startCategory;
					cmApplication.endCategory = endCategory;
					cmApplication.startPoiId = startPoiId;
					cmApplication.endPoiId = endPoiId;

					cmApplication.startLatitude = startLatitude;
					cmApplication.startLongitude = startLongitude;
					cmApplication.endLatitude = endLatitude;
					cmApplication.endLongitude = endLongitude;

					route_tilemap_fragment.clearRoute();
					route_tilemap_fragment.checkCurrentStatus();
					TCTrackAgent.onEvent("SearchResultReturnBtn");

				}
			});

			// The same margins, 20 dp above and below, are used for the share, return and cancel
			// entries.
			LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			lp.setMargins(0, tcActivityAbstractClass.dp2px(20), 0, tcActivityAbstractClass.dp2px(20));

			moreLayout.addView(shareArea, lp);

			View divider = new View(this);
			divider.setBackgroundResource(R.color.cm_main_bottom_divider);
			moreLayout.addView(divider, new LayoutParams(LayoutParams.MATCH_PARENT, tcActivityAbstractClass.dp2px(1)));
			
			moreLayout.addView(backCMActivity, lp);

			divider = new View(this);
			divider.setBackgroundResource(R.color.cm_main_bottom_divider);
			moreLayout.addView(divider, new LayoutParams(LayoutParams.MATCH_PARENT, tcActivityAbstractClass.dp2px(1)));

			TextView cancle = new TextView(this);
			cancle.setGravity(Gravity.CENTER);
			cancle.setText("取消");
			cancle.setTextSize(18);
			cancle.setTextColor(Color.BLACK);
			moreLayout.addView(cancle, lp);
			cancle.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					moreDialog.dismiss();
				}
			});

			moreDialog = tcActivityAbstractClass.getTCDialog(moreLayout, true, false, true, true);
			// Setting the gravity on the window attributes places the sheet at the bottom of the
			// screen.
			moreDialog.getWindow().getAttributes().gravity = Gravity.BOTTOM;
		}
		moreDialog.show();
	}

	/**
	 * Shows a sending notification, then posts shareContent plus the extra share string to the
	 * chosen target, with the screenshot when it could be written. The listener turns the outcome
	 * into a success or failure notification.
	 */
	private void doWeiboShare(int callBindType) {
		tcApplicationAbstractClass.showSendingNotification();
		if (callBindType == CALL_BIND_SINA) {
			tcApplicationAbstractClass.getTCSinaWeibo().sendWeibo(
					shareContent.toString() + getString(R.string.cm_share_extra), false, 0, 0, getShareBitmap() ? sharePic
							: null, new TCStatusListener() {

								@Override
								public void onTCStatus(boolean isSuccess, Object obj) {
									if (isSuccess) {
										tcApplicationAbstractClass.showSendSuccessNotification();
									} else {
										tcApplicationAbstractClass.showSendFailedNotification(false);
									}
								}
							});
		} else if (callBindType == CALL_BIND_TENCENT) {
			tcApplicationAbstractClass.getTCTencentWeibo().sendWeibo(
					shareContent.toString() + getString(R.string.cm_share_extra), false, 0, 0, getShareBitmap() ? sharePic
							: null, new TCStatusListener() {

								@Override
								public void onTCStatus(boolean isSuccess, Object obj) {
									if (isSuccess) {
										tcApplicationAbstractClass.showSendSuccessNotification();
									} else {
										tcApplicationAbstractClass.showSendFailedNotification(false);
									}
								}
							});
		}
	}
}
