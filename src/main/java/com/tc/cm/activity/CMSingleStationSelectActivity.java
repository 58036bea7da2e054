/*
 * Lets the user pick one station, either by typing to filter a station list or by choosing a saved
 * favorite, and returns it to the caller as a result intent. The current choice lives in four
 * fields: station, stationName, latitude and longitude. They are seeded from the starting intent's
 * extras, cleared by any edit of the text field, and set again by a list tap or a favorites
 * result. getBackIntent turns those fields into result extras; list taps and favorites send them
 * with RESULT_OK, and the back key sends them with RESULT_CANCELED.
 */
package com.tc.cm.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.baidu.mapapi.search.poi.PoiSearch;
import com.tc.cm.CMActivity;
import com.tc.cm.CMData;
import com.tc.cm.fragment.CMRightFragment;
import com.tc.cm.hk.R;

public class CMSingleStationSelectActivity extends CMActivity {
    /**
     * Request code for the favorites list, matched in onActivityResult.
     */
    private static final int CALL_FAVORITE = 7;
    private EditText single_select_station;
    private View single_select_used;
    private ListView single_select_list;
    private CMSelectStationActivity.StationFilterAdapter filterAdapter;
    private CMData.Metro metro;
    /**
     * station, stationName, latitude and longitude together hold the current selection that
     * getBackIntent returns; station is null when nothing is chosen.
     */
    private CMData.Metro.Station station;
    private String stationName;
    private double latitude;
    private double longitude;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_select_station);
        
        metro = CMData.getInstance().getMetro();
        // Without a KEY_STATION_ID extra, the lookup uses id 0.
        station = metro.stations.get(getIntent().getIntExtra("KEY_STATION_ID", 0));
        stationName = getIntent().getStringExtra("KEY_STATION_NAME");
        latitude = getIntent().getDoubleExtra("KEY_STATION_LATITUDE", 0d);
        longitude = getIntent().getDoubleExtra("KEY_STATION_LONGITUDE", 0d);
        
        single_select_station = (EditText) findViewById(R.id.single_select_station);
        single_select_used = findViewById(R.id.single_select_used);
        findViewById(R.id.single_select_bookmark).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(getApplicationContext(),CMFavoriteListActivity.class), CALL_FAVORITE);
            }
        });
        // The starting text is set before the TextWatcher is added below, so this setText does not
        // run afterTextChanged and wipe the selection just read from the intent.
        refreshInputArea();
        
        single_select_list = (ListView) findViewById(R.id.single_select_list);
        filterAdapter = new CMSelectStationActivity.StationFilterAdapter(this, metro, CMRightFragment.getHisStaion(getApplicationContext()), PoiSearch.newInstance());
        single_select_list.setAdapter(filterAdapter);
        filterAdapter.setFilter(null);
        single_select_station.addTextChangedListener(new TextWatcher() {
            
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any edit drops the current choice, so until a row is tapped the back key returns
                // an intent with no extras.
                station = null;
                stationName = null;
                latitude = 0d;
                longitude = 0d;
                filterAdapter.setFilter(s.toString().trim());
                // The check uses the untrimmed text: typing two spaces hides single_select_used
                // even though the filter receives an empty string.
                single_select_used.setVisibility(TextUtils.isEmpty(s) ? View.VISIBLE : View.GONE);
            }
        });
        single_select_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final CMSelectStationActivity.StationFilterAdapter.FilterElement filterElement = (CMSelectStationActivity.StationFilterAdapter.FilterElement) filterAdapter.getItem(position);
                station = filterElement.station;
                // An empty name becomes null so that getBackIntent leaves KEY_STATION_NAME out.
                stationName = TextUtils.isEmpty(filterElement.bdName) ? null : filterElement.bdName;
                latitude = filterElement.bdLatitude;
                longitude = filterElement.bdLongitude;
                Intent data = getBackIntent();
                setResult(Activity.RESULT_OK, data);
                finish();
            }
        });
        
    }
    
    @Override
    public void onBackPressed() {
        Intent data = getBackIntent();
        // Back still sends the current selection's extras, but marked RESULT_CANCELED.
        setResult(Activity.RESULT_CANCELED, data);
        super.onBackPressed();
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other result, such as leaving the favorites list without a choice, keeps this screen
        // open with its selection unchanged.
        if(requestCode == CALL_FAVORITE && resultCode == Activity.RESULT_OK && data != null) {
            station = metro.stations.get(data.getIntExtra(CMFavoriteListActivity.KEY_STATION_ID, 0));
            stationName = data.getStringExtra(CMFavoriteListActivity.KEY_STATION_NAME);
            latitude = data.getDoubleExtra(CMFavoriteListActivity.KEY_STATION_LATITUDE, 0d);
            longitude = data.getDoubleExtra(CMFavoriteListActivity.KEY_STATION_LONGITUDE, 0d);
            Intent intent = getBackIntent();
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    }

    /**
     * With no station, the intent carries no extras at all. With one, the name is added only if
     * non-empty, while both coordinates are always added, even when they are still 0.
     */
    private Intent getBackIntent() {
        Intent data = new Intent();
        if(station != null) {
            data.putExtra("KEY_STATION_ID", station.stationId);
            if (!TextUtils.isEmpty(stationName)) {
                data.putExtra("KEY_STATION_NAME", stationName);
            }
            data.putExtra("KEY_STATION_LATITUDE", latitude);
            data.putExtra("KEY_STATION_LONGITUDE", longitude);
        }
        return data;
    }

    /**
     * The shown text follows a priority: the stored name if non-empty, else the station's own
     * name, else an empty field.
     */
    private void refreshInputArea() {
        if(!TextUtils.isEmpty(stationName)) {
            single_select_station.setText(stationName);
        } else if(station != null) {
            single_select_station.setText(station.stationName);
        } else {
            single_select_station.setText(null);
        }
    }

    @Override
    protected void onInitActionBar() {
        tcActivityAbstractClass.setLeftJustBack();
    }
    
    @Override
    protected void onDestroy() {
        // Tears down the adapter created in onCreate before the superclass cleanup runs.
        filterAdapter.destory();
        super.onDestroy();
    }
}
