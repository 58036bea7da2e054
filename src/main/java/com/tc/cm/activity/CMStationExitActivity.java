/*
 * Shows one metro station's exits in two switchable views: a locally stored exit picture for
 * offline use and a live map centred on the station, with a list of each exit and the places near
 * it underneath. onCreate looks up the station from the id in the intent and builds both views;
 * the action-bar button swaps which one is visible. The locate button starts a single location fix
 * that moves the map to the user if they are inside this metro's city, and the isLocating flag
 * stops a second request from starting while one is running. cancelLocate is shared by the
 * location callback and onDestroy to unregister the listener and stop the client. The report views
 * open CMStationReportActivity for the same station.
 */
package com.tc.cm.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.model.LatLng;
import com.tc.TCApplicationAbstractClass;
import com.tc.TCTrackAgent;
import com.tc.TCUtil;
import com.tc.cm.CMActivity;
import com.tc.cm.CMData;
import com.tc.cm.hk.R;

public class CMStationExitActivity extends CMActivity implements View.OnClickListener{

	private CMData.Metro metro;
	private CMData.Metro.Station station;
	
	private View exit_online_map;
	private View exit_offline_map;
	private MapView exit_bmapview;
	private BaiduMap baiduMap;
	private View exit_locate;
	private boolean isLocating;
	
	private LocationClient locationClient;
	private BDLocationListener locationListener;

	private TextView layout_station_exit_title_info;
	private Bitmap exitBitmap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_station_exit);

		// The warning is informational only; the screen still builds, and the offline picture does
		// not need the network.
		if (!TCUtil.isNetAvailable(cmApplication)) 
		{
			new AlertDialog.Builder(this)
			.setTitle("提示")
			.setMessage("暂无网络连接，请设置网络或稍后再访问本页面")
			.setPositiveButton("朕知道了", null).show();
		}

		metro = CMData.getInstance().getMetro();
		station = metro.stations.get(getIntent().getIntExtra(CMStationActivity.KEY_STATION_ID, -1));
		
		View titleMidView = getLayoutInflater().inflate(R.layout.layout_station_exit_title, null);
		TextView layout_station_exit_title_name = (TextView)titleMidView.findViewById(R.id.layout_station_exit_title_name);
		layout_station_exit_title_name.setText(station.stationName);
		layout_station_exit_title_info = (TextView)titleMidView.findViewById(R.id.layout_station_exit_title_info);
		tcActivityAbstractClass.setMidAction(titleMidView);
		
		exit_offline_map = findViewById(R.id.exit_offline_map);
		exit_online_map = findViewById(R.id.exit_online_map);
		
		ImageView exit_img = (ImageView)findViewById(R.id.exit_img);
		// The exit picture is decoded at screen width in both dimensions, and the ImageView height
		// is set to the same value, so it shows as a square as wide as the screen.
		exitBitmap = TCUtil.getBitmap(CMData.CM_ROOT+metro.metroAppId+"/exits/"+station.stationId+".jpg", TCApplicationAbstractClass.screenWidth, TCApplicationAbstractClass.screenWidth);
		exit_img.getLayoutParams().height = TCApplicationAbstractClass.screenWidth;
		exit_img.setImageBitmap(exitBitmap);
		
		exit_bmapview = (MapView)findViewById(R.id.exit_bmapview);
		exit_bmapview.removeViewAt(2);
		baiduMap = exit_bmapview.getMap();
		// The first centring waits for the load callback, because the map cannot be animated
		// before it has loaded; zoom 19 is closer than the 18 used for the user's own position.
		baiduMap.setOnMapLoadedCallback(new BaiduMap.OnMapLoadedCallback() {
			
			@Override
			public void onMapLoaded() {
				baiduMap.animateMapStatus(MapStatusUpdateFactory.newLatLngZoom(new LatLng(station.stationBaiduLat, station.stationBaiduLong), 19.0f));
			}
		});
		
		LinearLayout exit_info_layout = (LinearLayout)findViewById(R.id.exit_info_layout);
		for (CMData.Metro.Station.Exit exit : station.exits) 
		{
			LinearLayout linearLayout = new LinearLayout(this);
			linearLayout.setOrientation(LinearLayout.VERTICAL);
			TextView nameTextView = new TextView(this);
			nameTextView.getPaint().setFakeBoldText(true);
			nameTextView.setTextColor(Color.BLACK);
			nameTextView.setTextSize(16);
			nameTextView.setText(exit.exitName + "出口");
			linearLayout.addView(nameTextView);
			
			TextView poisTextView = new TextView(this);
			poisTextView.setTextColor(Color.parseColor("#76756E"));
			poisTextView.setTextSize(16);
			// Place names are joined with a separator after each one and the final separator is
			// then removed; for places A and B the builder holds "A、B、" and becomes "A、B". An exit
			// with no places leaves the builder empty, and the length check skips the deletion.
			StringBuilder stringBuilder = new StringBuilder();
			for (CMData.Metro.Poi poi : exit.pois) 
			{
				stringBuilder.append(poi.poiName+"、");
			}
			if (stringBuilder.length() > 0) 
			{
				stringBuilder.deleteCharAt(stringBuilder.length()-1);
			}
			poisTextView.setText(stringBuilder.toString());
			linearLayout.addView(poisTextView);
			
			exit_info_layout.addView(linearLayout);
			linearLayout.setPadding(tcActivityAbstractClass.dp2px(15), tcActivityAbstractClass.dp2px(10), 0, 0);
		}
		View exit_bottom = findViewById(R.id.exit_bottom);
		// The bottom view is measured by hand here because layout has not run yet. Its height plus
		// 10dp becomes the list's bottom padding, so the last exit entry can be scrolled clear of
		// that view.
		TCUtil.measureView(exit_bottom);
		exit_info_layout.setPadding(0, 0, 0, exit_bottom.getMeasuredHeight()+tcActivityAbstractClass.dp2px(10));
		exit_bottom.setOnClickListener(this);
		findViewById(R.id.exit_report).setOnClickListener(this);
		
		exit_locate = findViewById(R.id.exit_locate);
		exit_locate.setOnClickListener(this);
	}

	@Override
	protected void onDestroy() {
		// The bitmap belongs to this activity alone, so it is released here along with the
		// location client and the map view.
		if (exitBitmap!=null) 
		{
			exitBitmap.recycle();
		}
		cancelLocate();
		exit_bmapview.onDestroy();
		super.onDestroy();
	}

	@Override
	protected void onInitActionBar() {
		tcActivityAbstractClass.setLeftJustBack();
		tcActivityAbstractClass.setRightAction(R.drawable.cm_action_bar_online_map, com.tc.R.color.tc_action_bar_btn_bg_red, new View.OnClickListener() {
			
			@Override
			public void onClick(View v) 
			{
				// The online map's visibility is the only toggle state. GONE means the offline
				// picture is showing, so this branch switches to the map.
				if (exit_online_map.getVisibility() == View.GONE) 
				{
					exit_offline_map.setVisibility(View.GONE);
					exit_online_map.setVisibility(View.VISIBLE);
					tcActivityAbstractClass.tc_action_bar_right_btn.setImageResource(R.drawable.cm_action_bar_offline_map);
					layout_station_exit_title_info.setText(R.string.cm_online_exit_map);
					
					// A non-null projection means the map has already loaded, so it is re-centred
					// on the station. Before that, the load callback in onCreate does the
					// centring.
					if (baiduMap.getProjection() != null) {
						baiduMap.animateMapStatus(MapStatusUpdateFactory.newLatLngZoom(new LatLng(station.stationBaiduLat, station.stationBaiduLong), 19.0f));
					}
				}
				else 
				{
					exit_offline_map.setVisibility(View.VISIBLE);
					exit_online_map.setVisibility(View.GONE);
					tcActivityAbstractClass.tc_action_bar_right_btn.setImageResource(R.drawable.cm_action_bar_online_map);
					layout_station_exit_title_info.setText(R.string.cm_offline_exit_map);
				}
			}
		});
	}

	@Override
	public void onClick(View v) 
	{
		switch (v.getId()) 
		{
		// Both views lead to the same report screen for this station.
		case R.id.exit_bottom:
		case R.id.exit_report:
			startActivity(new Intent(getApplicationContext(), CMStationReportActivity.class).putExtra(CMStationActivity.KEY_STATION_ID, station.stationId));
			break;

		case R.id.exit_locate:
		{
			// The toast and the selected state are shown on every tap, but a new request starts
			// only when none is running.
			Toast.makeText(getApplicationContext(), "定位中......", Toast.LENGTH_SHORT).show();
			exit_locate.setSelected(true);
			if (!isLocating) 
			{
				isLocating = true;
				
				// The client is created once and reused on later taps; the options are rebuilt and
				// reapplied on each new request.
				if (locationClient == null) 
				{
					locationClient = new LocationClient(this);
				}
				
				LocationClientOption option = new LocationClientOption();
				option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);//高精度定位模式
				option.setCoorType("bd09ll");//返回百度经纬度坐标系
				option.setScanSpan(5000);//定位请求间隔5000ms
				option.setIsNeedAddress(true);//需要地址信息
				locationClient.setLocOption(option);
				locationClient.start();
				
				if (locationListener == null) 
				{
					// The listener is created lazily once and reused. Every result ends in
					// cancelLocate, so the 5000 ms scan span never produces a second callback:
					// each tap yields one fix.
					locationListener = new BDLocationListener() {

						@Override
						public void onReceiveLocation(BDLocation location) 
						{
							// A null result, or coordinates equal to Double.MIN_VALUE, counts as a
							// failed fix.
							if (location != null && location.getLatitude() != Double.MIN_VALUE && location.getLongitude() != Double.MIN_VALUE) 
							{
								// Only a fix inside this metro's city is drawn on the map.
								// Otherwise the user sees a toast when no city name came back, or
								// a dialog quoting the reported city, and the locate button is
								// deselected.
								if (metro.isBaiduLoactionInThisCity(location.getLatitude(), location.getLongitude())) 
								{
									baiduMap.setMyLocationEnabled(true);
									MyLocationData myLocationData = new MyLocationData.Builder()
									.accuracy(location.getRadius())
									.direction(100)
									.latitude(location.getLatitude())
									.longitude(location.getLongitude()).build();
									baiduMap.setMyLocationData(myLocationData);
									baiduMap.animateMapStatus(MapStatusUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), 18.0f));
								}
								else 
								{
									if (TextUtils.isEmpty(location.getCity())) 
									{
										Toast.makeText(CMStationExitActivity.this, "未连接网络，定位失败", Toast.LENGTH_SHORT).show();
									}
									else 
									{
										new AlertDialog.Builder(CMStationExitActivity.this)
										.setTitle("提示")
										.setMessage(getString(R.string.cm_location_wrong_warnning, location.getCity(), location.getCity()))
										.setPositiveButton(android.R.string.ok, null).show();
									}
									// After a successful in-city fix the button stays selected; it
									// is cleared only on the failure paths.
									exit_locate.setSelected(false);
								}
								// The event is tracked for any valid fix, including one outside
								// the city.
								TCTrackAgent.onEvent("LocatedSuccessfully");
							}
							else 
							{
								exit_locate.setSelected(false);
								Toast.makeText(getApplicationContext(), "定位失败，请重试", Toast.LENGTH_SHORT).show();
							}
							cancelLocate();
							isLocating = false;
						}
					};
				}
				// The my-location layer stays off until a fix inside the city turns it back on.
				baiduMap.setMyLocationEnabled(false);
				locationClient.registerLocationListener(locationListener);
				locationClient.requestLocation();
			}
		}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Unregisters the listener and stops the client. It does nothing if locate was never tapped,
	 * which lets onDestroy call it unconditionally.
	 */
	private void cancelLocate()
	{
		if (locationClient != null) 
		{
			if (locationListener != null) 
			{
				locationClient.unRegisterLocationListener(locationListener);
			}
			locationClient.stop();
		}
	}
}
