/*
 * Draws a route on a map between two coordinates passed in the launching intent. On create, it
 * reads the coordinates and registers a result listener on the route search. When the map finishes
 * loading, it picks a transit or walking search by straight-line distance. The listener then draws
 * the first returned route as an overlay and zooms to fit it. The route search and map view are
 * released together on destroy.
 */
package com.tc.cm.activity;

import android.app.AlertDialog;
import android.os.Bundle;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.overlayutil.TransitRouteOverlay;
import com.baidu.mapapi.overlayutil.WalkingRouteOverlay;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.route.DrivingRouteResult;
import com.baidu.mapapi.search.route.OnGetRoutePlanResultListener;
import com.baidu.mapapi.search.route.PlanNode;
import com.baidu.mapapi.search.route.RoutePlanSearch;
import com.baidu.mapapi.search.route.TransitRouteLine;
import com.baidu.mapapi.search.route.TransitRoutePlanOption;
import com.baidu.mapapi.search.route.TransitRouteResult;
import com.baidu.mapapi.search.route.WalkingRouteLine;
import com.baidu.mapapi.search.route.WalkingRoutePlanOption;
import com.baidu.mapapi.search.route.WalkingRouteResult;
import com.tc.TCUtil;
import com.tc.cm.CMActivity;
import com.tc.cm.CMData;
import com.tc.cm.hk.R;

public class CMBaiduNaviMapActivity extends CMActivity {

	/**
	 * Intent extra keys for the start and end coordinates. A caller must supply all four, because
	 * any missing one reads as 0.
	 */
	public static final String KEY_START_LATITUDE = "KEY_START_LATITUDE";
	public static final String KEY_START_LONGITUDE = "KEY_START_LONGITUDE";
	public static final String KEY_END_LATITUDE = "KEY_END_LATITUDE";
	public static final String KEY_END_LONGITUDE = "KEY_END_LONGITUDE";

	private MapView cm_baidu_navi_bmapview;
	private BaiduMap baiduMap;
	private double startLatitude;
	private double startLongitude;
	private double endLatitude;
	private double endLongitude;
	private RoutePlanSearch routePlanSearch;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_baidu_navi);

		// The offline notice only informs the user; setup continues, so the map and search are
		// still created without a network.
		if (!TCUtil.isNetAvailable(cmApplication)) {
			new AlertDialog.Builder(this)
					.setTitle("提示")
					.setMessage(
							"暂无网络连接，请设置网络或稍后再访问本页面")
					.setPositiveButton("朕知道了", null).show();
		}

		cm_baidu_navi_bmapview = (MapView) findViewById(R.id.cm_baidu_navi_bmapview);
		cm_baidu_navi_bmapview.removeViewAt(2);
		baiduMap = cm_baidu_navi_bmapview.getMap();

		startLatitude = getIntent()
				.getDoubleExtra(KEY_START_LATITUDE, 0);
		startLongitude = getIntent().getDoubleExtra(
				KEY_START_LONGITUDE, 0);
		endLatitude = getIntent().getDoubleExtra(KEY_END_LATITUDE, 0);
		endLongitude = getIntent().getDoubleExtra(KEY_END_LONGITUDE, 0);

		routePlanSearch = RoutePlanSearch.newInstance();
		// Results arrive asynchronously. A null or failed result draws nothing, and driving
		// results are never requested.
		routePlanSearch.setOnGetRoutePlanResultListener(new OnGetRoutePlanResultListener() {

			@Override
			public void onGetWalkingRouteResult(WalkingRouteResult result) {
				if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR) {
				} else {
					WalkingRouteOverlay overlay = new WalkingRouteOverlay(
							baiduMap);
					// The overlay is also made the map's marker click handler, replacing any
					// earlier one.
					baiduMap.setOnMarkerClickListener(overlay);
					// Only the first of the returned route lines is drawn.
					overlay.setData((WalkingRouteLine) result.getRouteLines().get(0));
					overlay.addToMap();
					overlay.zoomToSpan();
				}
			}

			@Override
			public void onGetTransitRouteResult(TransitRouteResult result) {
				if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR) {
				} else {
					TransitRouteOverlay overlay = new TransitRouteOverlay(
							baiduMap);
					baiduMap.setOnMarkerClickListener(overlay);
					overlay.setData((TransitRouteLine) result.getRouteLines().get(0));
					overlay.addToMap();
					overlay.zoomToSpan();
				}
			}

			@Override
			public void onGetDrivingRouteResult(DrivingRouteResult result) {
			}
		});

		// The search waits for the map to load so that zoomToSpan in the listener acts on a ready
		// map.
		baiduMap.setOnMapLoadedCallback(new BaiduMap.OnMapLoadedCallback() {
			@Override
			public void onMapLoaded() {
				PlanNode stNode = PlanNode.withLocation(new LatLng(
						startLatitude, startLongitude));
				PlanNode enNode = PlanNode.withLocation(new LatLng(
						endLatitude, endLongitude));
				// Farther than 1000 m: transit route, otherwise walking route
				if (TCUtil.getDistance(startLatitude, startLongitude,
						endLatitude, endLongitude) > 1000) {
					// Transit is searched within the metro city's name from CMData, a policy that
					// leaves out subway. With the 1000 threshold, a 1500 takes this branch, while
					// exactly 1000 falls to walking.
					routePlanSearch
							.transitSearch(new TransitRoutePlanOption()
									.from(stNode)
									.to(enNode)
									.city(CMData.getInstance()
											.getMetro().cityName)
									.policy(TransitRoutePlanOption.TransitPolicy.EBUS_NO_SUBWAY));
				} else {
					routePlanSearch
							.walkingSearch(new WalkingRoutePlanOption().from(
									stNode).to(enNode));
				}
			}
		});
	}

	@Override
	protected void onDestroy() {
		// Both the search and the map view are released before the superclass teardown.
		routePlanSearch.destroy();
		cm_baidu_navi_bmapview.onDestroy();
		super.onDestroy();
	}

	@Override
	protected void onInitActionBar() {
		tcActivityAbstractClass.setLeftJustBack();
	}
}
