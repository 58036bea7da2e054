/*
 * Lists the user's favourite stations, reusing the station filter adapter from
 * CMSelectStationActivity. If the adapter is empty, an empty-state view is shown and no click
 * handler is attached. Tapping a row packs that station's id, name, category, POI id and
 * coordinates into a result Intent, sets RESULT_OK and finishes. The KEY_ constants are the extra
 * names a caller reads back.
 */
package com.tc.cm.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.tc.cm.CMActivity;
import com.tc.cm.CMData;
import com.tc.cm.fragment.CMRightFragment;
import com.tc.cm.hk.R;

public class CMFavoriteListActivity extends CMActivity {

	private CMSelectStationActivity.StationFilterAdapter stationFilterAdapter;
	public static final String KEY_POI_ID = "KEY_POI_ID";
	public static final String KEY_STATION_ID = "KEY_STATION_ID";
	public static final String KEY_STATION_NAME = "KEY_STATION_NAME";
	public static final String KEY_STATION_LATITUDE = "KEY_STATION_LATITUDE";
	public static final String KEY_STATION_LONGITUDE = "KEY_STATION_LONGITUDE";
	public static final String KEY_CATEGORY = "KEY_CATEGORY";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_favoritelist);
		ListView favorite_listview = (ListView) findViewById(R.id.favorite_listview);
		// Built from the current metro and the saved favourites, with null as the last argument.
		stationFilterAdapter = new CMSelectStationActivity.StationFilterAdapter(getApplicationContext(),
				CMData.getInstance().getMetro(),
				CMRightFragment.getFavStaion(getApplicationContext()), null);
		// getCount is read after setFilter, so the empty check uses the filtered state.
		stationFilterAdapter.setFilter(null);
		if (stationFilterAdapter.getCount() == 0) {
			favorite_listview.setVisibility(View.GONE);
			findViewById(R.id.favorite_listview_empty).setVisibility(
					View.VISIBLE);
		} else {
			favorite_listview.setVisibility(View.VISIBLE);
			findViewById(R.id.favorite_listview_empty).setVisibility(View.GONE);
			favorite_listview.setAdapter(stationFilterAdapter);
			favorite_listview
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent, View view,
								int position, long id) {
							// The cast relies on the adapter's items being FilterElement
							// instances.
							CMSelectStationActivity.StationFilterAdapter.FilterElement element = (CMSelectStationActivity.StationFilterAdapter.FilterElement) stationFilterAdapter
									.getItem(position);
							Intent intent = new Intent();
							intent.putExtra(KEY_STATION_ID, element.station.stationId);
							// Name and category are added only when they are non-empty, so a
							// caller finds the key absent rather than blank; id, POI id and
							// coordinates are always added.
							if (!TextUtils.isEmpty(element.bdName)) {
								intent.putExtra(KEY_STATION_NAME, element.bdName);
							}
							if (!TextUtils.isEmpty(element.catagory)) {
								intent.putExtra(KEY_CATEGORY, element.catagory);
							}
							intent.putExtra(KEY_POI_ID,
									element.poiId);
							intent.putExtra(KEY_STATION_LATITUDE,
									element.bdLatitude);
							intent.putExtra(KEY_STATION_LONGITUDE,
									element.bdLongitude);
							// The result goes to whichever activity started this one for a result.
							setResult(RESULT_OK, intent);
							finish();
						}
					});
		}

	}

	@Override
	protected void onInitActionBar() {
		// Back-only action bar titled "收藏" (favourites), with the common background colour.
		tcActivityAbstractClass.setLeftJustBack();
		tcActivityAbstractClass.setTitle("收藏");
		tcActivityAbstractClass.setSimpleListviewlayoutBackgroundResource(R.color.cm_common_bg);
	}

}
