/*
 * Shows the stations of one line, whose id comes from the KEY_LINE_ID extra. Each row shows the
 * station name, small icons for the other lines it transfers to, and the earliest first train and
 * latest last train toward the next station in the list. The action-bar button reverses the list,
 * so every row's "next station", and with it the times, switches to the other direction. Tapping a
 * row opens CMStationActivity for that station and logs a tracking event. The adapter keeps its
 * own copy of the line's nodes, so reversing never reorders the metro data.
 */
package com.tc.cm.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.tc.TCActivityAbstractClass;
import com.tc.TCApplicationAbstractClass;
import com.tc.TCTrackAgent;
import com.tc.TCUtil;
import com.tc.cm.CMActivity;
import com.tc.cm.CMData;
import com.tc.cm.hk.R;
import com.tc.view.TCImageView;

import java.util.ArrayList;
import java.util.Collections;

public class CMLineActivity extends CMActivity {

	public static final String KEY_LINE_ID = "KEY_LINE_ID";
	private CMData.Metro metro;
	private int lineId;
	private ListView tc_simple_listview;
	private StationAdapter stationAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		metro = CMData.getInstance().getMetro();
		// A missing extra defaults to line id 0.
		lineId = getIntent().getIntExtra(KEY_LINE_ID, 0);
		setContentView(R.layout.activity_line);
		tc_simple_listview = (ListView) findViewById(com.tc.R.id.tc_simple_listview);
		stationAdapter = new StationAdapter();
		tc_simple_listview.setAdapter(stationAdapter);
		tc_simple_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Reads lineNodes directly because getItem always returns null.
				startActivity(new Intent(CMLineActivity.this,
						CMStationActivity.class).putExtra(
						CMStationActivity.KEY_STATION_ID,
						stationAdapter.lineNodes.get(position).stationId));
				TCTrackAgent.onEvent("StationDetailPage", "source", "LineStationsList");
			}
		});
	}

	@Override
	protected void onStationSelected() {
		// Closes this screen when the base activity reports that a station was selected.
		finish();
	}

	@Override
	protected void onInitActionBar() {
		tcActivityAbstractClass.setLeftJustBack();
		tcActivityAbstractClass.setTitle(metro.lines.get(lineId).lineName);
		tcActivityAbstractClass.setRightAction(
				R.drawable.cm_action_bar_backroute, TCActivityAbstractClass.TC_NO_RES_ID, new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Reverses the adapter's list, which flips the direction used for the
						// times.
						stationAdapter.reverse();
					}
				});
	}

	private class StationAdapter extends BaseAdapter {
		private ArrayList<CMData.Metro.Node> lineNodes;

		public StationAdapter() {
			super();
			// The ArrayList copy means Collections.reverse only reorders this adapter's list.
			lineNodes = new ArrayList<CMData.Metro.Node>(
					metro.lines.get(lineId).lineNodes);
		}

		public void reverse() {
			Collections.reverse(lineNodes);
			notifyDataSetChanged();
			// Scrolls back to the top after reversing.
			tc_simple_listview.setSelection(0);
		}

		@Override
		public int getCount() {
			return lineNodes.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		private class ViewHolder {
			TextView line_station_item_name;
			LinearLayout line_station_item_icons;
			TextView line_station_item_times;

			public ViewHolder(View convertView) {
				line_station_item_name = (TextView) convertView
						.findViewById(R.id.line_station_item_name);
				line_station_item_icons = (LinearLayout) convertView
						.findViewById(R.id.line_station_item_icons);
				line_station_item_times = (TextView) convertView
						.findViewById(R.id.line_station_item_times);
				// Stores the holder on the row so recycled views can skip findViewById.
				convertView.setTag(this);
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;
			if (convertView == null) {
				// 如果为空，则需要加载视图。同时创建对应的ViewHolder，缓存控件，便于以后复用
				convertView = getLayoutInflater().inflate(
						R.layout.layout_line_station_item, null);
				viewHolder = new ViewHolder(convertView);
			} else {
				// 如果不为空，直接获取viewHolder
				viewHolder = (ViewHolder) convertView.getTag();
			}
			CMData.Metro.Station station = metro.stations
					.get(lineNodes.get(position).stationId);
			viewHolder.line_station_item_name.setText(station.stationName);
			// Fixes the name column at two fifths of the screen; a width of 1080 gives 432.
			viewHolder.line_station_item_name.getLayoutParams().width = TCApplicationAbstractClass.screenWidth * 2 / 5;
			// Recycled rows still hold the previous station's icons, so they are cleared first.
			viewHolder.line_station_item_icons.removeAllViews();
			ArrayList<CMData.Metro.Node> nodes = station.getAllNodes();
			if (station.isTransfer()) {
				// 显示换乘线路的小图标
				for (CMData.Metro.Node node : nodes) {
					// Skips this line so that only transfer lines get icons.
					if (node.lineId != lineId) {
						TCImageView tcImageView = new TCImageView(
								CMLineActivity.this);
						tcImageView
								.setImageBitmap(metro.getLineSmallIcon(node.lineId));
						tcImageView.setPadding(0, 0, tcActivityAbstractClass.dp2px(5.0F), 0);
						viewHolder.line_station_item_icons.addView(tcImageView);
						// Measuring first supplies a height, and half of it makes the icon corners
						// fully round.
						TCUtil.measureView(tcImageView);
						tcImageView.setCornerRadius(tcImageView
								.getMeasuredHeight() / 2);
					}
				}
			}
			String text;
			// The last row has no next node, so it gets the blank placeholder instead.
			if (position < lineNodes.size() - 1) {
				String first;
				String last;
				// These four spaces stay in place when no destination matches.
				first = "    ";
				last = "    ";
				// 一天中的分钟数
				int min = 24 * 60;
				int max = 0;
				final CMData.Metro.Node nextNode = lineNodes.get(position + 1);
				for (CMData.Metro.LineStationDest lineStationDest : station.stationLineStationDests) {
					// Only destinations going from this node to the next node match, i.e. the
					// current direction of travel. For example, first times of 360 and 345 keep
					// 345 with its string, and last times of 1410 and 1425 keep 1425.
					if (lineStationDest.nodeId == lineNodes.get(position).nodeId
							&& lineStationDest.nextNodeId == nextNode.nodeId) {
						if (min > lineStationDest.firstMetroTimeInt) {
							min = lineStationDest.firstMetroTimeInt;
							first = lineStationDest.firstMetroTime;
						}
						if (max < lineStationDest.lastMetroTimeInt) {
							max = lineStationDest.lastMetroTimeInt;
							last = lineStationDest.lastMetroTime;
						}
					}
				}
				text = first + " / " + last;
			} else {
				text = "     /     ";
			}
			viewHolder.line_station_item_times.setText(text);
			return convertView;
		}
	}
}
