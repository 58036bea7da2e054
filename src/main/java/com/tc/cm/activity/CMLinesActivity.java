/*
 * Shows the metro's lines or its stations in one list, switched by two selectable title images.
 * onCreate builds the title, selects the line list by calling onClick directly, then wires row
 * taps that check which title is selected to decide which adapter's list to index and which detail
 * screen to open. Each adapter is created on its first selection and kept, so switching back
 * reuses it. The station adapter sorts stations by PinYin, flags the first station of each initial
 * for a header, and gives those initials to the list's index scroller.
 */
package com.tc.cm.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.tc.R;
import com.tc.TCService;
import com.tc.TCServiceConnection;
import com.tc.TCTrackAgent;
import com.tc.TCUtil;
import com.tc.cm.CMActivity;
import com.tc.cm.CMData;
import com.tc.cm.CMService;
import com.tc.view.TCImageView;
import com.tc.view.TCListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;

public class CMLinesActivity extends CMActivity implements View.OnClickListener {
	private CMData.Metro metro;
	private TCListView tc_simple_listview;
	private View lines_title_by_station;
	private View lines_title_by_line;
	private LineAdapter lineAdapter;
	private StationAdapter stationAdapter;
	private CMService cmService;
	/**
	 * Only stores the bound service; a disconnect leaves cmService holding its last value.
	 */
	private TCServiceConnection tcServiceConnection = new TCServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
		}

		@Override
		public void onServiceConnected(ComponentName name,
				TCService.TCServiceBinder tcServiceBinder) {
			cmService = (CMService) tcServiceBinder.getTCService();
		}
	};

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tc_simple_tclistview_layout);
		// Must be set before onClick below, because LineAdapter's field initializer reads this
		// metro when the adapter is created.
		metro = CMData.getInstance().getMetro();
		tc_simple_listview = (TCListView) this
				.findViewById(R.id.tc_simple_listview);

		tc_simple_listview.setDivider(getResources().getDrawable(
				com.tc.cm.hk.R.color.cm_divider_light));
		tc_simple_listview.setDividerHeight(tcActivityAbstractClass.dp2px(1));
		View titleView = getLayoutInflater().inflate(
				com.tc.cm.hk.R.layout.layout_lines_activity_title, null);
		// Cast to ImageView but kept as a View, since only its selected state and click listener
		// are used.
		lines_title_by_station = (ImageView) titleView
				.findViewById(com.tc.cm.hk.R.id.lines_title_by_station);
		lines_title_by_station.setOnClickListener(this);
		lines_title_by_line = (ImageView) titleView
				.findViewById(com.tc.cm.hk.R.id.lines_title_by_line);
		lines_title_by_line.setOnClickListener(this);
		tcActivityAbstractClass.setMidAction(titleView);
		// Neither title is selected yet, so this call selects the line title, creates lineAdapter
		// and attaches it; it also logs the lines-tab event.
		onClick(lines_title_by_line);

		tc_simple_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The station title's selected state tells which adapter the list currently shows,
				// so position indexes that adapter's list.
				if (lines_title_by_station.isSelected()) {
					startActivity(new Intent(CMLinesActivity.this,
							CMStationActivity.class)
							.putExtra(
									CMStationActivity.KEY_STATION_ID,
									stationAdapter.stations.get(position).stationId));
					TCTrackAgent.onEvent("StationDetailPage", "source", "LineListSortByStationName");
					TCTrackAgent.onEvent("StaionListStaionsTabList");
				} else {
					startActivity(new Intent(CMLinesActivity.this,
							CMLineActivity.class).putExtra(CMLineActivity.KEY_LINE_ID,
							lineAdapter.lines.get(position).lineId));
					TCTrackAgent.onEvent("StaionListLinesTabList");
				}
			}
		});
		bindService(new Intent(this, CMService.class), tcServiceConnection,
				BIND_AUTO_CREATE);
	}

	@Override
	protected void onStationSelected() {
		finish();
	}

	@Override
	protected void onDestroy() {
		// Pairs with the bindService call at the end of onCreate.
		unbindService(tcServiceConnection);
		super.onDestroy();
	}

	@Override
	protected void onInitActionBar() {
		tcActivityAbstractClass.setLeftJustBack();
		tcActivityAbstractClass
				.setSimpleListviewlayoutBackgroundResource(com.tc.cm.hk.R.color.cm_common_bg);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case com.tc.cm.hk.R.id.lines_title_by_station:
			// Tapping the already selected title leaves the adapter and scroll position alone, but
			// the event below is still logged.
			if (!lines_title_by_station.isSelected()) {
				lines_title_by_station.setSelected(true);
				lines_title_by_line.setSelected(false);
				if (stationAdapter == null) {
					stationAdapter = new StationAdapter();
				}
				tc_simple_listview.setAdapter(stationAdapter);
				// Auto-hide of the index scroller is turned on only here and is not turned off
				// when the line list returns.
				tc_simple_listview.setTCIndexScrollerAutoHide(true);
			}

			TCTrackAgent.onEvent("StationlistStaionsTab");
			break;
		case com.tc.cm.hk.R.id.lines_title_by_line:
			if (!lines_title_by_line.isSelected()) {
				lines_title_by_station.setSelected(false);
				lines_title_by_line.setSelected(true);
				if (lineAdapter == null) {
					lineAdapter = new LineAdapter();
				}
				tc_simple_listview.setAdapter(lineAdapter);
			}
			TCTrackAgent.onEvent("StationListLinesTab");
			break;
		default:
			break;
		}
	}

	private class LineAdapter extends BaseAdapter {
		/**
		 * Rows follow the order of the metro's line array, read once when the adapter is created.
		 */
		private ArrayList<CMData.Metro.Line> lines = metro.getLineArray();

		@Override
		public int getCount() {
			return lines.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			// Rows are recycled: a new row gets a ViewHolder that tags itself onto the view, and a
			// reused row gets its holder back from the tag.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(
						com.tc.cm.hk.R.layout.layout_lines_line_item, null);
				viewHolder = new ViewHolder(convertView);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			CMData.Metro.Line line = lines.get(position);
			viewHolder.lines_line_item_icon.setImageBitmap(metro
					.getLineIcon(line.lineId));
			// The icon is measured first so its height is known before the row is drawn; half of
			// it as corner radius makes a round icon, e.g. a 24px height gives a radius of 12.
			TCUtil.measureView(viewHolder.lines_line_item_icon);
			viewHolder.lines_line_item_icon
					.setCornerRadius(viewHolder.lines_line_item_icon
							.getMeasuredHeight() / 2);
			viewHolder.lines_line_item_name.setText(line.lineName);
			// A loop line has no single start and end, so it shows a fixed label instead of "start
			// - end".
			if (line.isLoop) {
				viewHolder.lines_line_item_info.setText("环线");
			} else {
				viewHolder.lines_line_item_info
						.setText(line.getStartStation().stationName + " - "
								+ line.getEndStation().stationName);
			}

			return convertView;
		}

		private class ViewHolder {
			TCImageView lines_line_item_icon;
			TextView lines_line_item_name;
			TextView lines_line_item_info;

			public ViewHolder(View convertView) {
				lines_line_item_icon = (TCImageView) convertView
						.findViewById(com.tc.cm.hk.R.id.lines_line_item_icon);
				lines_line_item_name = (TextView) convertView
						.findViewById(com.tc.cm.hk.R.id.lines_line_item_name);
				lines_line_item_info = (TextView) convertView
						.findViewById(com.tc.cm.hk.R.id.lines_line_item_info);
				convertView.setTag(this);
			}

		}
	}

	private class StationAdapter extends BaseAdapter implements SectionIndexer {
		private CMData.Metro metro = CMData.getInstance().getMetro();
		private ArrayList<CMData.Metro.Station> stations = new ArrayList<CMData.Metro.Station>();
		/**
		 * Initials in order of first appearance in the sorted list; index i here is section i of
		 * the index scroller.
		 */
		private ArrayList<String> stationInitials = new ArrayList<String>();
		private String[] stationInitialArray;

		public StationAdapter() {
			// Copies every station out of the metro's map; the order is set by the sort that
			// follows.
			for (Map.Entry<Integer, CMData.Metro.Station> entry : metro.stations
					.entrySet()) {
				CMData.Metro.Station station = entry.getValue();
				stations.add(station);
			}

			Collections.sort(stations, new Comparator<CMData.Metro.Station>() {
				@Override
				public int compare(CMData.Metro.Station lhs, CMData.Metro.Station rhs) {
					// String.compareTo orders by char values, so the order is case-sensitive.
					return lhs.PinYin.compareTo(rhs.PinYin);
				}
			});

			// Mark the first station of each initial so it shows the section header
			for (CMData.Metro.Station station : stations) {
				// The isFirstInitial flag is written onto the Station objects from the metro. For
				// sorted stations with initials a, b, b the list becomes [a, b] and the flags
				// true, true, false.
				if (!stationInitials.contains(station.firstPinYinInitial)) {
					stationInitials.add(station.firstPinYinInitial);
					station.isFirstInitial = true;
				} else {
					station.isFirstInitial = false;
				}
			}
			// Copied once into an array so getSections can return it without building a new one on
			// each call.
			stationInitialArray = new String[stationInitials.size()];
			stationInitials.toArray(stationInitialArray);
		}

		@Override
		public int getCount() {
			return stations.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(
						com.tc.cm.hk.R.layout.layout_lines_station_item, null);
				viewHolder = new ViewHolder(convertView);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			CMData.Metro.Station station = stations.get(position);

			// Visibility is set in both branches because a recycled row may still show the
			// previous station's header.
			if (station.isFirstInitial) {
				viewHolder.lines_station_item_initial
						.setText(station.firstPinYinInitial);
				viewHolder.lines_station_item_initial_lable
						.setVisibility(View.VISIBLE);
			} else {
				viewHolder.lines_station_item_initial_lable
						.setVisibility(View.GONE);
			}
			viewHolder.lines_station_item_name.setText(station.stationName);

			// A recycled row still holds the icons of the station it showed before, so they are
			// cleared before adding new ones.
			viewHolder.lines_station_item_icons.removeAllViews();

			ArrayList<CMData.Metro.Node> allNodes = station.getAllNodes();
			// Adds one small line icon per node of the station, each with 5dp of right padding and
			// rounded by the same half-height radius as the line list.
			for (CMData.Metro.Node node : allNodes) {
				TCImageView imageView = new TCImageView(CMLinesActivity.this);
				imageView.setImageBitmap(metro.getLineSmallIcon(node.lineId));
				imageView.setPadding(0, 0,
						tcActivityAbstractClass.dp2px(5), 0);
				viewHolder.lines_station_item_icons.addView(imageView);
				TCUtil.measureView(imageView);
				imageView.setCornerRadius(imageView.getMeasuredHeight() / 2);
			}

			return convertView;
		}

		@Override
		public int getPositionForSection(int section) {
			// Maps a section to its initial, then scans from the top for the station flagged as
			// first with that initial; if none matches it returns position 0 and logs nothing.
			String itemInitial = stationInitials.get(section);
			for (int position = 0; position < stations.size(); position++) {
				CMData.Metro.Station station = stations.get(position);
				if (station.isFirstInitial
						&& station.firstPinYinInitial.equals(itemInitial)) {
					TCTrackAgent.onEvent("StaionListA2ZBar");
					return position;
				}
			}
			return 0;
		}

		@Override
		public int getSectionForPosition(int position) {
			return 0;
		}

		@Override
		public Object[] getSections() {
			// Indices here line up with stationInitials, which getPositionForSection relies on.
			return stationInitialArray;
		}

		private class ViewHolder {

			/**
			 * Header block over a row, holding the initial; shown only on the first station of
			 * each initial.
			 */
			View lines_station_item_initial_lable;
			TextView lines_station_item_initial;
			TextView lines_station_item_name;
			LinearLayout lines_station_item_icons;

			public ViewHolder(View convertView) {
				lines_station_item_initial_lable = convertView
						.findViewById(com.tc.cm.hk.R.id.lines_station_item_initial_lable);
				lines_station_item_initial = (TextView) convertView
						.findViewById(com.tc.cm.hk.R.id.lines_station_item_initial);
				lines_station_item_name = (TextView) convertView
						.findViewById(com.tc.cm.hk.R.id.lines_station_item_name);
				lines_station_item_icons = (LinearLayout) convertView
						.findViewById(com.tc.cm.hk.R.id.lines_station_item_icons);
				convertView.setTag(this);
			}
		}
	}

}
