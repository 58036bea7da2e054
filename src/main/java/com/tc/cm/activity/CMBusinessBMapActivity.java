/*
 * Shows places on a Baidu map in one of two modes, chosen by whether the intent carries a nonzero
 * station id. In single-point mode it pins one place, converted to Baidu coordinates. Its locate
 * button shows the user's position. Its go button locates the user and then either opens walking
 * navigation or stores a route in the application and opens station selection. In list mode it
 * parses a JSON array into per-category lists, and each category tab click passes one list to
 * BusinessOverlay, which rebuilds the markers; a marker's z-index is its index in that list, so a
 * marker click can open the place's detail page. Both buttons share one location listener, which
 * reads is4ShowLocateOrComputeStation when the fix arrives, so that flag must be set before
 * doLocate is called.
 */
package com.tc.cm.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BaiduMap.OnMapLoadedCallback;
import com.baidu.mapapi.map.BaiduMap.OnMarkerClickListener;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.overlayutil.OverlayManager;
import com.tc.TCActivityAbstractClass;
import com.tc.TCTrackAgent;
import com.tc.TCUtil;
import com.tc.TCWebViewActivity;
import com.tc.cm.CMApplication;
import com.tc.cm.CMData;
import com.tc.cm.CMData.Metro.Station;
import com.tc.cm.CMFragmentActivity;
import com.tc.cm.fragment.CMMainFragment;
import com.tc.cm.fragment.CMMainFragment.BusinessData;
import com.tc.cm.fragment.CMMainFragment.Food;
import com.tc.cm.fragment.CMMainFragment.Hotel;
import com.tc.cm.hk.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also serves as the click listener for the four category tabs, so onClick here only handles tab
 * selection; other buttons use their own anonymous listeners.
 */
public class CMBusinessBMapActivity extends CMFragmentActivity implements OnClickListener {

    /**
     * Intent keys read in single-point mode; a KEY_STATION_ID of 0 or absent switches the activity
     * to list mode.
     */
    public static final String KEY_STATION_ID = "KEY_STATION_ID";
    public static final String KEY_NAME = "KEY_NAME";
    public static final String KEY_CATEGORY = "KEY_CATEGORY";
    public static final String KEY_POI_ID = "KEY_POI_ID";
    public static final String KEY_LATITUDE = "KEY_LATITUDE";
    public static final String KEY_LONGITUDE = "KEY_LONGITUDE";

    /**
     * Intent key for list mode: a JSON array of objects, each with a "category" string and a
     * "pois" array of places.
     */
    public static final String STATION_POI_JSON = "STATION_POI_JSON";

    private MapView baidu_business_bmapview;
    private BaiduMap baiduMap;
    private View baidu_business_locate;
    private CMData.Metro metro;
    private LocationClient locationClient;
    private boolean isLocating;
    /**
     * Read by the location listener only when a result is delivered, so each button sets it just
     * before calling doLocate.
     */
    private boolean is4ShowLocateOrComputeStation;// true: 显示位置，false:计算起始站，默认为false
    private BDLocationListener locationListener;
    /**
     * In single-point mode it picks the pin drawable and is passed into the stored route; in list
     * mode it tracks the selected tab and is returned to the caller.
     */
    private String category;
    private View business_bmap_category_bar;
    private View business_bmap_category_food;
    private View business_bmap_category_cafe;
    private View business_bmap_category_mall;
    private View business_bmap_category_hotel;
    /**
     * Created lazily on the first tab click and reused for every later one.
     */
    private BusinessOverlay businessOverlay;
    /**
     * These four lists are allocated only in list mode and stay null in single-point mode, where
     * the tabs are hidden.
     */
    private ArrayList<BusinessData> businessInfosFood;
    private ArrayList<BusinessData> businessInfosCafe;
    private ArrayList<BusinessData> businessInfosMall;
    private ArrayList<BusinessData> businessInfosHotel;
    private int stationId;
    private String name;
    private int poiId;
    /**
     * In single-point mode these are replaced by their Baidu-converted values in onCreate, and
     * every later use sees the converted pair.
     */
    private double latitude;
    private double longitude;

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_business_bmap);

        // Only warns; the activity still builds the map and goes on without a network.
        if (!TCUtil.isNetAvailable(cmApplication)) {
            new AlertDialog.Builder(this)
                    .setTitle("提示")
                    .setMessage("暂无网络连接，请设置网络或稍后再访问本页面")
                    .setPositiveButton("朕知道了", null)
                    .show();
        }

        baidu_business_bmapview = (MapView) findViewById(R.id.baidu_business_bmapview);
        baidu_business_bmapview.removeViewAt(2);
        baiduMap = baidu_business_bmapview.getMap();

        baidu_business_locate = findViewById(R.id.baidu_business_locate);
        baidu_business_locate.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                is4ShowLocateOrComputeStation = true;
                doLocate();
            }
        });

        business_bmap_category_bar = findViewById(R.id.business_bmap_category_bar);
        business_bmap_category_hotel = findViewById(R.id.business_bmap_category_hotel);
        business_bmap_category_hotel.setOnClickListener(this);
        business_bmap_category_food = findViewById(R.id.business_bmap_category_food);
        business_bmap_category_food.setOnClickListener(this);
        business_bmap_category_cafe = findViewById(R.id.business_bmap_category_cafe);
        business_bmap_category_cafe.setOnClickListener(this);
        business_bmap_category_mall = findViewById(R.id.business_bmap_category_mall);
        business_bmap_category_mall.setOnClickListener(this);

        metro = CMData.getInstance().getMetro();

        // A missing extra gives 0, which the check below treats as list mode.
        stationId = getIntent().getIntExtra(KEY_STATION_ID, 0);
        name = getIntent().getStringExtra(KEY_NAME);
        category = getIntent().getStringExtra(KEY_CATEGORY);
        poiId = getIntent().getIntExtra(KEY_POI_ID, 0);
        latitude = getIntent().getDoubleExtra(KEY_LATITUDE, 0);
        longitude = getIntent().getDoubleExtra(KEY_LONGITUDE, 0);

        if (stationId != 0) {
            // 单个地点：无分类栏，显示该点并可规划路线
            baiduMap.setOnMapLoadedCallback(new OnMapLoadedCallback() {
                @Override
                public void onMapLoaded() {
                	// A pin is drawn only when category matches an entry of BUSINESS_TYPE, e.g.
                	// "food" loads drawable cm_main_map_pin_food; equals is called on the array
                	// entry, so a null or unknown category just draws nothing.
                	for (int i = 0; i < CMMainFragment.BUSINESS_TYPE.length; i++) 
                	{
                		if (CMMainFragment.BUSINESS_TYPE[i].equals(category)) 
                		{
                			showPoint(
                                    getResources().getIdentifier("cm_main_map_pin_" + category, "drawable", getPackageName()),
                                    latitude,
                                    longitude
                            );
                			break;
                		}
					}
                }
            });

            findViewById(R.id.business_bmap_go).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // false makes the shared listener compute a start station instead of showing
                    // the user's position.
                    is4ShowLocateOrComputeStation = false;
                    doLocate();
                    TCTrackAgent.onEvent("POIInfoSearchMapRoute");
                }
            });
            // Default for single-point mode; the locate and go buttons overwrite it before each
            // doLocate.
            is4ShowLocateOrComputeStation = true;
            // The point comes in the common system; the marker, the route end and the walking
            // directions all take it in Baidu's.
            LatLng bLatLng = CMApplication.otherLatLng2BMapLatLng(latitude, longitude);
            latitude = bLatLng.latitude;
            longitude = bLatLng.longitude;
            business_bmap_category_bar.setVisibility(View.GONE);
        } else {
            findViewById(R.id.business_bmap_go).setVisibility(View.GONE);
            business_bmap_category_bar.setVisibility(View.VISIBLE);
            // The list-mode caller (CMWebAppActivity) sends its category under this key.
            category = getIntent().getStringExtra(CMWebAppActivity.KEY_POI_CATEGORY);

            String poiJsons = getIntent().getStringExtra(STATION_POI_JSON);

            businessInfosHotel = new ArrayList<CMMainFragment.BusinessData>();
            businessInfosFood = new ArrayList<CMMainFragment.BusinessData>();
            businessInfosCafe = new ArrayList<CMMainFragment.BusinessData>();
            businessInfosMall = new ArrayList<CMMainFragment.BusinessData>();

            // A JSONException stops parsing where it occurs; entries already added stay in their
            // lists and the activity goes on with them.
            try {
                JSONArray jsonArray = new JSONArray(poiJsons);

                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    // Only the "hotel" and "food" branches below build entries; pois under any
                    // other category string are read but not stored.
                    String jsonCategory = jsonObject.getString("category");

                    JSONArray poisArray = jsonObject.getJSONArray("pois");
                    for (int j = 0; j < poisArray.length(); j++) {
                        jsonObject = poisArray.getJSONObject(j);
                        
                        if ("hotel".equals(jsonCategory)) 
                        {
                        	Hotel hotel = new CMMainFragment.Hotel(
                                    jsonObject.getInt("stationId"),
                                    jsonObject.getInt("poiId"),
                                    1,
                                    jsonObject.getString("name"),
                                    jsonObject.getInt("averagePrice")
                            );
                        	hotel.latitude = jsonObject.getDouble("latitude");
                        	hotel.longitude = jsonObject.getDouble("longitude");
                            LatLng latLng = CMApplication.otherLatLng2BMapLatLng(hotel.latitude, hotel.longitude);
                            hotel.latitude = latLng.latitude;
                            hotel.longitude = latLng.longitude;
                            // The check runs on the converted pair, so an entry is dropped only
                            // when a converted component is exactly 0.
                            if (hotel.latitude != 0 && hotel.longitude != 0) 
                            {
                                businessInfosHotel.add(hotel);
                            }
						} 
                        else if ("food".equals(jsonCategory)) 
                        {
                        	Food food = new CMMainFragment.Food(
                        			jsonObject.getInt("stationId"),
                        			jsonObject.getInt("poiId"),
                        			1,
                        			jsonObject.getString("name"),
                        			jsonObject.getInt("averagePrice")
                        	);
                        	food.latitude = jsonObject.getDouble("latitude");
                        	food.longitude = jsonObject.getDouble("longitude");
                            food.latitude = jsonObject.getDouble("latitude");
                            food.longitude = jsonObject.getDouble("longitude");
                            LatLng latLng = CMApplication.otherLatLng2BMapLatLng(food.latitude, food.longitude);
                            food.latitude = latLng.latitude;
                            food.longitude = latLng.longitude;
                            if (food.latitude != 0 && food.longitude != 0) 
                            {
                            	businessInfosFood.add(food);
                            }
						}
                        
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Selects the incoming category's tab by calling onClick directly, which both
            // highlights it and loads its markers; any other category leaves the map without
            // markers until a tab is tapped.
            baiduMap.setOnMapLoadedCallback(new OnMapLoadedCallback() {
                @Override
                public void onMapLoaded() {
                	if ("hotel".equals(category)) 
                	{
						onClick(business_bmap_category_hotel);
					}
                	else if ("food".equals(category)) 
                	{
                		onClick(business_bmap_category_food);
					}
                	else if ("cafe".equals(category)) 
                	{
                		onClick(business_bmap_category_cafe);
					}
                	else if ("mall".equals(category)) 
                	{
                		onClick(business_bmap_category_mall);
					}
                }
            });
            baiduMap.setOnMarkerClickListener(new OnMarkerClickListener() {
                @Override
                public boolean onMarkerClick(Marker marker) {
                    // Markers are built with zIndex equal to their position in the overlay's
                    // sorted list, so the z-index is used as the index back into that same list.
                    BusinessData businessInfo = businessOverlay.businessInfos.get(marker.getZIndex());
                    // Uses the currently selected tab's category; when no detail URL exists the
                    // click is still consumed by returning true and nothing opens.
                    String detailUrl = CMWebAppActivity.getDetailURL(category);
                    if (detailUrl != null) {
                        startActivity(
                                new Intent(cmApplication, CMWebAppActivity.class)
                                        .putExtra(CMWebAppActivity.KEY_IS_POI_DETAIL, true)
                                        .putExtra(TCWebViewActivity.INTENT_KEY_URL, detailUrl)
                                        .putExtra(CMWebAppActivity.KEY_POI_DETAIL_ID, String.valueOf(businessInfo.poiId))
                        );
                    }
                    return true;
                }
            });

            // The list button finishes with RESULT_OK and hands back the currently selected
            // category, with a fade transition.
            tcActivityAbstractClass.setRightAction(com.tc.R.drawable.tc_action_bar_list, TCActivityAbstractClass.TC_NO_RES_ID, new OnClickListener() {
                @Override
                public void onClick(View v) {
                    setResult(Activity.RESULT_OK, new Intent().putExtra(CMWebAppActivity.KEY_POI_CATEGORY, category));
                    finish();
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                }
            });
        }
    }

    @Override
    protected void onInitActionBar() {

        tcActivityAbstractClass.setLeftJustBack();
    }

    @Override
    public void onClick(View v) {
        // Clears all four tabs before selecting the clicked one, so exactly one tab is shown as
        // selected.
        business_bmap_category_hotel.setSelected(false);
        business_bmap_category_food.setSelected(false);
        business_bmap_category_cafe.setSelected(false);
        business_bmap_category_mall.setSelected(false);

        v.setSelected(true);

        if (businessOverlay == null) {
            businessOverlay = new BusinessOverlay(baiduMap);
        }

        // category is updated before setData, so later marker clicks build detail URLs for the
        // newly chosen tab.
        if (v == business_bmap_category_hotel) {
        	category = "hotel";
			businessOverlay.setData(businessInfosHotel);
		}
        else if (v == business_bmap_category_food) {
        	category = "food";
            businessOverlay.setData(businessInfosFood);
        }
        else if (v == business_bmap_category_cafe) {
        	category = "cafe";
        	businessOverlay.setData(businessInfosCafe);
        }
        else if (v == business_bmap_category_mall) {
        	category = "mall";
            businessOverlay.setData(businessInfosMall);
        }
    }

    /**
     * Places the marker at the given Baidu coordinates, then zooms the map to level 18 on it.
     */
    private void showPoint(int redId, double latitude, double longitude) {
        LatLng latLng = new LatLng(latitude, longitude);

        baiduMap.addOverlay(new MarkerOptions()
                .position(latLng)
                .icon(BitmapDescriptorFactory.fromResource(redId)));
        baiduMap.animateMapStatus(MapStatusUpdateFactory.newLatLngZoom(latLng, 18));
    }

    /**
     * Every call shows the toast and highlights the locate button, but a new request starts only
     * when no location is pending.
     */
    private void doLocate() {
        Toast.makeText(cmApplication, "定位中......", Toast.LENGTH_SHORT).show();
        baidu_business_locate.setSelected(true);

        if (!isLocating) {
            isLocating = true;
            if (locationClient == null) {
                locationClient = new LocationClient(cmApplication);
            }

            // Options are rebuilt on each start, and the coordinate type bd09ll makes results
            // comparable with the converted place coordinates.
            LocationClientOption option = new LocationClientOption();
            option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);//设置定位模式
            option.setCoorType("bd09ll");//设置返回值的坐标类型。
            // Although a 5000 ms scan span is set, the listener stops the client on its first
            // result through cancelLocate, so each doLocate yields one fix.
            option.setScanSpan(5000);//设置发起定位请求的间隔时间为5000ms
            option.setIsNeedAddress(true);//返回的定位结果包含地址信息
            locationClient.setLocOption(option);
            locationClient.start();
            getCMProgressDialog().setCancelable(true);
            getCMProgressDialog().show();

            // The listener is created once and reused, and it decides what to do from the mode
            // flag at the moment a result arrives.
            if (locationListener == null) {
                locationListener = new BDLocationListener() {
                    @Override
                    public void onReceiveLocation(BDLocation location) {
                        // Dismissing the dialog and unregistering first means later periodic
                        // results cannot fire this code again.
                        getCMProgressDialog().dismiss();
                        cancelLocate();

                        // Double.MIN_VALUE in either coordinate is treated as no fix, the same as
                        // a null location.
                        if (location != null
                                && location.getLatitude() != Double.MIN_VALUE
                                && location.getLongitude() != Double.MIN_VALUE) {
                            // Outside the metro's city neither mode uses the fix as a position;
                            // that case is handled in the else branch below.
                            if (metro.isBaiduLoactionInThisCity(location.getLatitude(), location.getLongitude())) {
                                if (is4ShowLocateOrComputeStation) {
                                    // 显示位置
                                    baiduMap.setMyLocationEnabled(true);

                                    MyLocationData locData = new MyLocationData.Builder()
                                            .accuracy(location.getRadius())
                                            .direction(100).latitude(location.getLatitude())
                                            .longitude(location.getLongitude()).build();
                                    baiduMap.setMyLocationData(locData);
                                    baiduMap.animateMapStatus(MapStatusUpdateFactory.newLatLngZoom(
                                            new LatLng(location.getLatitude(), location.getLongitude()), 18));
                                } else {
                                    // 计算起始站
                                    Station nearestStation = metro.getNearestStation(location.getLatitude(), location.getLongitude(), true);

                                    // When the user's nearest station is the place's own station,
                                    // the metro leg is skipped and walking navigation runs
                                    // straight from the fix to the place.
                                    if (nearestStation != null && nearestStation.stationId == stationId) {
                                        startActivity(
                                                new Intent(getApplicationContext(), CMBaiduNaviMapActivity.class)
                                                        .putExtra(CMBaiduNaviMapActivity.KEY_START_LATITUDE, location.getLatitude())
                                                        .putExtra(CMBaiduNaviMapActivity.KEY_START_LONGITUDE, location.getLongitude())
                                                        .putExtra(CMBaiduNaviMapActivity.KEY_END_LATITUDE, latitude)
                                                        .putExtra(CMBaiduNaviMapActivity.KEY_END_LONGITUDE, longitude)
                                        );
                                    } else {
                                        // Otherwise the application stores both ends: the nearest
                                        // station, the street address and the fix as the start,
                                        // and the place's station, name, category, id and Baidu
                                        // coordinates as the end; then the station picker opens.
                                        cmApplication.setRoute(nearestStation, location.getAddrStr(), null, 0, location.getLatitude(), location.getLongitude(), metro.stations.get(stationId), name, category, poiId, latitude, longitude, true);
                                        startActivity(new Intent(cmApplication, CMSelectStationActivity.class));
                                    }
                                }
                            } else {
                                // Outside the city, show mode warns, using the reported city when
                                // there is one, and route mode stores only the end so the start is
                                // chosen in the station picker.
                                if (is4ShowLocateOrComputeStation) {
                                    // 显示位置
                                    if (TextUtils.isEmpty(location.getCity())) {
                                        Toast.makeText(CMBusinessBMapActivity.this, "未连接网络，定位失败", Toast.LENGTH_SHORT).show();
                                    } else {
                                        new AlertDialog.Builder(CMBusinessBMapActivity.this)
                                                .setTitle("提示")
                                                .setMessage(getString(R.string.cm_location_wrong_warnning, location.getCity(), location.getCity()))
                                                .setPositiveButton(android.R.string.ok, null)
                                                .show();
                                    }
                                } else {
                                    // 计算起始站
                                    cmApplication.setEndStation(metro.stations.get(stationId), name, category, poiId, latitude, longitude);
                                    startActivity(new Intent(cmApplication, CMSelectStationActivity.class));
                                }
                                // The locate button is deselected only here and in the failure
                                // branch; after an in-city fix it stays selected.
                                baidu_business_locate.setSelected(false);
                            }
                        } else {
                            baidu_business_locate.setSelected(false);
                            // A failed fix in route mode still opens the station picker with only
                            // the end station set, after a short toast.
                            if (is4ShowLocateOrComputeStation) {
                                Toast.makeText(cmApplication, "定位失败，请重试", Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(cmApplication, "定位失败", Toast.LENGTH_SHORT).show();
                                // 计算起始站
                                cmApplication.setEndStation(metro.stations.get(stationId), name, category, poiId, latitude, longitude);
                                startActivity(new Intent(cmApplication, CMSelectStationActivity.class));
                            }
                        }

                        // Cleared last so the next doLocate can start a new request.
                        isLocating = false;
                    }
                };
            }
            // The my-location layer stays off until a fix arrives in show mode, which turns it
            // back on.
            baiduMap.setMyLocationEnabled(false);
            // Registered on every start because cancelLocate unregisters the listener after each
            // result.
            locationClient.registerLocationListener(locationListener);
            locationClient.requestLocation();
        }
    }

    /**
     * Unregisters and stops the client only if one was created, and always turns off the
     * my-location layer; onDestroy and the listener both call it.
     */
    private void cancelLocate() {
        if (locationClient != null) {
            if (locationListener != null) {
                locationClient.unRegisterLocationListener(locationListener);
            }
            locationClient.stop();
        }
        baiduMap.setMyLocationEnabled(false);
    }

    /**
     * Stops location first, then clears the map overlays, then destroys the map view before the
     * superclass teardown.
     */
    @Override
    protected void onDestroy() {
        cancelLocate();
        baiduMap.clear();
        baidu_business_bmapview.onDestroy();
        super.onDestroy();
    }

    /**
     * Holds one MarkerOptions per business in overlayOptions, which the OverlayManager base reads
     * through getOverlayOptions when addToMap runs and removes again in removeFromMap.
     */
    private class BusinessOverlay extends OverlayManager {

        private ArrayList<OverlayOptions> overlayOptions = new ArrayList<OverlayOptions>();
        private ArrayList<BusinessData> businessInfos;

        /**
         * 通过一个BaiduMap 对象构造
         *
         * @param baiduMap
         */
        public BusinessOverlay(BaiduMap baiduMap) {
            super(baiduMap);
        }

        /**
         * Keeps a reference to the caller's list and sorts it in place, so the activity's category
         * list itself is reordered.
         */
        public void setData(final ArrayList<BusinessData> businessInfos) {
            this.businessInfos = businessInfos;

            // Old options are cleared and old markers removed first, so each tab shows only its
            // own markers.
            overlayOptions.clear();

            removeFromMap();

            // An empty list only shows a toast, leaving the map without business markers.
            if (businessInfos.isEmpty()) {
                Toast.makeText(cmApplication, "此分类无内容", Toast.LENGTH_SHORT).show();
            } else if (businessInfos.size() == 1) {
                BusinessData businessInfo = businessInfos.get(0);
                overlayOptions.add(
                        new MarkerOptions()
                                .icon(getMarker(businessInfo))
                                .position(new LatLng(businessInfo.latitude, businessInfo.longitude))
                                .zIndex(0)
                );
                addToMap();

                baiduMap.animateMapStatus(MapStatusUpdateFactory.newLatLngZoom(
                        new LatLng(
                                businessInfos.get(0).latitude,
                                businessInfos.get(0).longitude
                        ),
                        18
                ));
            } else {
                // With two or more entries, sorting and marker bitmaps are built in the background
                // behind the progress dialog, and the markers are added and fitted on the main
                // thread in onPostExecute.
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected void onPreExecute() {
                        getCMProgressDialog().show();
                        super.onPreExecute();
                    }

                    @Override
                    protected Void doInBackground(Void... params) {
                        // Orders businesses by their station's dotY and then dotX, ascending; e.g.
                        // stations with dotY 80 and 100 put the 80 one first, and equal dotY falls
                        // back to dotX. Collections.sort is stable, so full ties keep their parsed
                        // order.
                        Collections.sort(BusinessOverlay.this.businessInfos, new Comparator<BusinessData>() {

                            @Override
                            public int compare(BusinessData lhs, BusinessData rhs) {
                                Station stationLhs = metro.stations.get(lhs.stationId);
                                Station stationRhs = metro.stations.get(rhs.stationId);

                                if (stationLhs.dotY > stationRhs.dotY) {
                                    return 1;
                                } else if (stationLhs.dotY < stationRhs.dotY) {
                                    return -1;
                                } else {
                                    if (stationLhs.dotX > stationRhs.dotX) {
                                        return 1;
                                    } else if (stationLhs.dotX < stationRhs.dotX) {
                                        return -1;
                                    } else {
                                        return 0;
                                    }
                                }
                            }
                        });

                        // zIndex i matches the sorted position that the marker click listener
                        // looks up.
                        for (int i = 0; i < BusinessOverlay.this.businessInfos.size(); i++) {
                            BusinessData businessInfo = BusinessOverlay.this.businessInfos.get(i);
                            overlayOptions.add(
                                    new MarkerOptions()
                                            .icon(getMarker(businessInfo))
                                            .position(new LatLng(businessInfo.latitude, businessInfo.longitude))
                                            .zIndex(i)
                            );
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void result) {
                        getCMProgressDialog().dismiss();
                        addToMap();
                        zoomToSpan();
                        super.onPostExecute(result);
                    }
                }.execute();
            }
        }

        @Override
        public List<OverlayOptions> getOverlayOptions() {
            return overlayOptions;
        }

        @Override
        public boolean onMarkerClick(Marker marker) {
            return false;
        }

        /**
         * Inflates the popup layout, fills in the name and price, and renders the view to a bitmap
         * through TCUtil.takeViewShot to use as the marker icon.
         */
        private BitmapDescriptor getMarker(BusinessData businessInfo) {
            View layout = getLayoutInflater().inflate(R.layout.layout_business_baidu_map_pop, null);
            TextView layout_business_baidu_map_pop_name = (TextView) layout.findViewById(R.id.layout_business_baidu_map_pop_name);
            TextView layout_business_baidu_map_pop_price = (TextView) layout.findViewById(R.id.layout_business_baidu_map_pop_price);

            // With several space-separated words the last one is dropped, e.g. "Grand Hotel
            // Central" becomes "Grand Hotel " with a trailing space; a single word is kept whole.
            String[] strings = businessInfo.lable.split(" ");
            StringBuilder stringBuilder = new StringBuilder();
            if (strings.length > 1) {
                for (int i = 0; i < strings.length - 1; i++) {
                    stringBuilder.append(strings[i] + " ");
                }
            } else {
                stringBuilder.append(strings[0]);
            }
            layout_business_baidu_map_pop_name.setText(stringBuilder.toString());
            if (businessInfo instanceof CMMainFragment.Hotel) 
            {
                CMMainFragment.Hotel hotel = ((CMMainFragment.Hotel) businessInfo);
                // The price line shows only for a positive lowestPrice, e.g. 300 renders as "¥
                // 300起"; otherwise it is hidden.
                if (hotel.lowestPrice > 0) 
                {
                    layout_business_baidu_map_pop_price.setVisibility(View.VISIBLE);
                    layout_business_baidu_map_pop_price.setText(String.format("¥ %1$d起", hotel.lowestPrice));
                } 
                else 
                {
                    layout_business_baidu_map_pop_price.setVisibility(View.GONE);
                }
                // Hotel and food markers get their own background drawables; any other
                // BusinessData subtype keeps the layout's default.
                layout.setBackgroundResource(R.drawable.cm_main_map_pop_bg_hotel);
            } 
            else if (businessInfo instanceof CMMainFragment.Food)
            {
                CMMainFragment.Food food = ((CMMainFragment.Food) businessInfo);
                if (food.price > 0) 
                {
                    layout_business_baidu_map_pop_price.setVisibility(View.VISIBLE);
                    // food.price is cast to int, so any fractional part is dropped before
                    // formatting, and a price of 0 or less hides the line.
                    layout_business_baidu_map_pop_price.setText(String.format("¥ %1$d起", (int) food.price));
                } 
                else 
                {
                    layout_business_baidu_map_pop_price.setVisibility(View.GONE);
                }
                layout.setBackgroundResource(R.drawable.cm_main_map_pop_bg_food);
            }

            return BitmapDescriptorFactory.fromBitmap(TCUtil.takeViewShot(layout));
        }
    }
}
