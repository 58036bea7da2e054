/*
 * Shows a form that lets a user report corrections to one station's data: first and last train
 * times for each line and direction, the existing guide (toilet) texts, and extra places for each
 * exit, plus free text and contact details. onCreate builds editable controls filled from the
 * station's current data and keeps them in arrays that share their indexes with the station's
 * lists. When Send is pressed, getIssueContent walks those arrays in the same order and keeps only
 * entries that changed or were filled in. The result is sent through cmApplication.issue while a
 * progress dialog is shown; the screen closes on success and stays open on failure.
 */
package com.tc.cm.activity;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.tc.TCStatusListener;
import com.tc.TCUtil;
import com.tc.cm.CMActivity;
import com.tc.cm.CMData;
import com.tc.cm.hk.R;
import com.tc.view.TCImageView;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class CMStationReportActivity extends CMActivity{

	private EditText station_report_content;
	private EditText station_report_contact;
	private LinearLayout station_report_times;
	/**
	 * Holds two views per line-destination entry: index 2i is the first train time and 2i+1 the
	 * last train time of entry i. The array is null when the station has no such entries.
	 */
	private TextView[] timeTextViews;
	private EditText[] toiletEditTexts;
	private EditText[] exitEditTexts;
	private CMData.Metro.Station station;
	private CMData.Metro metro;

	/**
	 * Times are shown and parsed as 24-hour "HH:mm" text.
	 */
	private DateFormat dateFormat = new SimpleDateFormat("HH:mm");
	/**
	 * Shared by the time listener: it holds the time of whichever view is being edited, from the
	 * parse until the picker sets it.
	 */
	private Date date;
	private View.OnClickListener timePickClickListener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		metro = CMData.getInstance().getMetro();
		station = metro.stations.get(getIntent().getIntExtra(CMStationActivity.KEY_STATION_ID, 0));
		setContentView(R.layout.activity_station_report);

		station_report_times = (LinearLayout) findViewById(R.id.station_report_times);
		if (!station.stationLineStationDests.isEmpty()) 
		{
			timeTextViews	= new TextView[station.stationLineStationDests.size()*2];
			timePickClickListener = new View.OnClickListener() {

				@Override
				public void onClick(final View v) {
					try {
						final TextView tv = (TextView)v;
						date = dateFormat.parse(tv.getText().toString());
						new TimePickerDialog(CMStationReportActivity.this, new TimePickerDialog.OnTimeSetListener() {
							
							@Override
							public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
								date.setHours(hourOfDay);
								date.setMinutes(minute);
								tv.setText(dateFormat.format(date));
								
							}
						}, date.getHours(), date.getMinutes(), true).show();
					} catch (ParseException e) {
						e.printStackTrace();
					}
				}
			};
			for (int i = 0; i < station.stationLineStationDests.size(); i++) 
			{
				CMData.Metro.LineStationDest lineStationDest = station.stationLineStationDests.get(i);
				View view = getLayoutInflater().inflate(R.layout.layout_station_report_time_item, null);
				TCImageView station_report_time_item_icon = (TCImageView)view.findViewById(R.id.station_report_time_item_icon);
				station_report_time_item_icon.setImageBitmap(metro.getLineSmallIcon(lineStationDest.lineId));
				TCUtil.measureView(station_report_time_item_icon);
				// A corner radius of half the measured height rounds the icon's short sides into a
				// full curve.
				station_report_time_item_icon.setCornerRadius(station_report_time_item_icon.getMeasuredHeight()/2);
				
				timeTextViews[i*2] = (TextView)view.findViewById(R.id.station_report_time_item_first_time);
				timeTextViews[i*2].setText(lineStationDest.firstMetroTime);
				timeTextViews[i*2].setOnClickListener(timePickClickListener);
				timeTextViews[i*2+1] = (TextView)view.findViewById(R.id.station_report_time_item_last_time);
				timeTextViews[i*2+1].setText(lineStationDest.lastMetroTime);
				timeTextViews[i*2+1].setOnClickListener(timePickClickListener);
				
				TextView station_report_time_item_name = (TextView)view.findViewById(R.id.station_report_time_item_name);
				station_report_time_item_name.setText(metro.destinations.get(lineStationDest.destId));
				station_report_times.addView(view);

				// A 1dp grey divider goes between rows, not after the last one.
				if (i != station.stationLineStationDests.size()-1) 
				{
					View divider = new View(this);
					divider.setBackgroundColor(Color.parseColor("#C3C3C3"));
					station_report_times.addView(divider, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, tcActivityAbstractClass.dp2px(1)));
				}
			}
		}

		ArrayList<CMData.Metro.Station.StationGuide> stationGuides = station.getStationGuides();
		if (!stationGuides.isEmpty()) 
		{
			LinearLayout station_report_toilet = (LinearLayout)findViewById(R.id.station_report_toilet);

			toiletEditTexts = new EditText[stationGuides.size()];
			for (int i = 0; i < stationGuides.size(); i++) 
			{
				CMData.Metro.Station.StationGuide stationGuide = stationGuides.get(i);
				toiletEditTexts[i] = new EditText(this);
				// Each guide field starts with the current text. getIssueContent reports it only
				// when it is non-empty and differs from that text, so clearing a field reports
				// nothing.
				toiletEditTexts[i].setText(stationGuide.info);
				toiletEditTexts[i].setTextColor(Color.BLACK);
				toiletEditTexts[i].setHintTextColor(getResources().getColor(R.color.cm_title_search_txt_grey));
				toiletEditTexts[i].setPadding(tcActivityAbstractClass.dp2px(10), tcActivityAbstractClass.dp2px(15), tcActivityAbstractClass.dp2px(10), tcActivityAbstractClass.dp2px(15));
				toiletEditTexts[i].setTextSize(16);
				toiletEditTexts[i].setBackgroundDrawable(null);
				station_report_toilet.addView(toiletEditTexts[i]);

				if (i != stationGuides.size()-1) 
				{
					View divider = new View(this);
					divider.setBackgroundColor(Color.parseColor("#C3C3C3"));
					station_report_toilet.addView(divider, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, tcActivityAbstractClass.dp2px(1)));
				}
			}
		}
		else 
		{
			// With no guides, toiletEditTexts stays null. getIssueContent skips its guide loop
			// under the same isEmpty check.
			findViewById(R.id.station_report_toilet_area).setVisibility(View.GONE);
		}

		LinearLayout station_report_exits = (LinearLayout)findViewById(R.id.station_report_exits);
		exitEditTexts = new EditText[station.exits.size()];
		for (int i = 0; i < station.exits.size(); i++) 
		{
			CMData.Metro.Station.Exit exit = station.exits.get(i);
			LinearLayout linearLayout = new LinearLayout(this);
			linearLayout.setOrientation(LinearLayout.VERTICAL);
			TextView nameTextView = new TextView(this);
			nameTextView.getPaint().setFakeBoldText(true);
			nameTextView.setTextSize(16);
			nameTextView.setText(exit.exitName);
			nameTextView.setPadding(tcActivityAbstractClass.dp2px(10), 0, 0, tcActivityAbstractClass.dp2px(10));
			linearLayout.addView(nameTextView);

			// Exit fields start empty with a hint, so any text typed into one is reported against
			// that exit's name.
			exitEditTexts[i] = new EditText(this);
			exitEditTexts[i].setTextColor(Color.BLACK);
			exitEditTexts[i].setHintTextColor(getResources().getColor(R.color.cm_title_search_txt_grey));
			exitEditTexts[i].setTextSize(16);
			exitEditTexts[i].setHint("增加地点");
			exitEditTexts[i].setPadding(tcActivityAbstractClass.dp2px(10), tcActivityAbstractClass.dp2px(15), tcActivityAbstractClass.dp2px(10), tcActivityAbstractClass.dp2px(15));
			exitEditTexts[i].setBackgroundResource(com.tc.R.drawable.tc_round_rectangle);
			linearLayout.addView(exitEditTexts[i]);
			
			linearLayout.setPadding(0, 0, 0, tcActivityAbstractClass.dp2px(10));
			
			station_report_exits.addView(linearLayout);
		}

		station_report_content = (EditText)findViewById(R.id.station_report_content);
		station_report_contact = (EditText)findViewById(R.id.station_report_contact);
	}

	@Override
	protected void onInitActionBar() {
		View title = getLayoutInflater().inflate(R.layout.layout_station_report_title, null);
		TextView layout_station_report_title_name = (TextView)title.findViewById(R.id.layout_station_report_title_name);
		// Reads station, which onCreate has already set.
		layout_station_report_title_name.setText(station.stationName);
		tcActivityAbstractClass.setMidAction(title);
		tcActivityAbstractClass.setLeftAction(com.tc.R.drawable.tc_action_bar_cancel, com.tc.R.color.tc_action_bar_btn_bg_red, new View.OnClickListener() {

			@Override
			public void onClick(View v) 
			{
				onBackPressed();
			}
		});
		tcActivityAbstractClass.setRightAction(com.tc.R.drawable.tc_action_bar_send, com.tc.R.color.tc_action_bar_btn_bg_blue, new View.OnClickListener() {

			@Override
			public void onClick(View v) 
			{
				final String report_content = getIssueContent();
				// An empty result means nothing was changed or filled in anywhere, so nothing is
				// sent.
				if (TextUtils.isEmpty(report_content)) 
				{
					new AlertDialog.Builder(CMStationReportActivity.this).setTitle("内容为空")
					.setMessage("你是不是忘记填写内容了？").setPositiveButton(android.R.string.yes, null).show();
				}
				else 
				{
					getCMProgressDialog().show();
					// The station name is put in front of the assembled report so the message
					// identifies the station.
					final String desc = "所在站点："+station.stationName+"\n"+report_content;
					cmApplication.issue(station_report_contact.getEditableText().toString(), desc, 2000, new TCStatusListener() {

						@Override
						public void onTCStatus(boolean status, Object object) {
							// The dialog is dismissed before checking the status, so it closes on
							// both success and failure. On failure the form stays filled in for
							// another try.
							getCMProgressDialog().dismiss();
							if (status) 
							{
								Toast.makeText(cmApplication, "反馈已发送，感谢您的建议，我们会尽快核对纠正", Toast.LENGTH_SHORT).show();
								finish();
							}
							else 
							{
								Toast.makeText(cmApplication, "网络不给力，发送失败。请稍后再试", Toast.LENGTH_SHORT).show();
							}
						}
					});
				}
			}
		});
	}

	/**
	 * Builds the report text from the controls in the order times, guides, exits, other. Each line
	 * is a label followed by the new value, and each one except the final "other" text ends in a
	 * newline. It returns an empty string when nothing qualifies.
	 */
	private String getIssueContent() 
	{
		StringBuilder stringBuilder = new StringBuilder();

		if (!station.stationLineStationDests.isEmpty())  
		{
			for (int i = 0; i < station.stationLineStationDests.size(); i++) 
			{
				CMData.Metro.LineStationDest lineStationDest = station.stationLineStationDests.get(i);
				final String firstMetroTime = timeTextViews[i*2].getText().toString();
				final String lastMetroTime = timeTextViews[i*2+1].getText().toString();
				// A time entry is reported when either time differs from the stored value. It is
				// formatted with its destination name, both current times and the unchanged one
				// included.
				if (!lineStationDest.firstMetroTime.equals(firstMetroTime) || !lineStationDest.lastMetroTime.equals(lastMetroTime) 
						) 
				{
					stringBuilder.append(getString(R.string.cm_station_report_time_format, metro.destinations.get(lineStationDest.destId), firstMetroTime, lastMetroTime));
				}
			}
		}

		ArrayList<CMData.Metro.Station.StationGuide> stationGuides = station.getStationGuides();
		if (!stationGuides.isEmpty())  
		{
			for (int i = 0; i < stationGuides.size(); i++) 
			{
				CMData.Metro.Station.StationGuide stationGuide = stationGuides.get(i);
				String toilet = toiletEditTexts[i].getText().toString().trim();
				if (!TextUtils.isEmpty(toilet)) {
					if (!stationGuide.info.equals(toilet)) {
						stringBuilder.append("洗手间：" + toilet + "\n");
					}
				}
			}
		}
		
		for (int i = 0; i < station.exits.size(); i++) 
		{
			String exit = exitEditTexts[i].getEditableText().toString().trim();
			if (!TextUtils.isEmpty(exit)) 
			{
				stringBuilder.append(station.exits.get(i).exitName+"：" + exit + "\n");
			}
		}
		
		String other = station_report_content.getEditableText().toString().trim();
		if (!TextUtils.isEmpty(other)) 
		{
			stringBuilder.append("其他问题：" + other);
		}
		return stringBuilder.toString();
	}

}
