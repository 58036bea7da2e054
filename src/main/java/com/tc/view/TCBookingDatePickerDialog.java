/*
 * Shows a bottom-anchored dialog that cannot be cancelled with the back key, for picking a start
 * day and a number of days. The left list shows the days from firstDate through maxDayOffset, and
 * the right list shows day counts limited by the days left after the start. Tapping a left row
 * moves the start, resets the count to 1 and refreshes both lists. Tapping a right row changes
 * only the count. The confirm button calls the listener with (true, null) and dismisses, so
 * callers read the choice through getStartDate, getStartName and getDayCount.
 */
package com.tc.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.tc.R;
import com.tc.TCApplicationAbstractClass;
import com.tc.TCStatusListener;

import java.util.Date;

public class TCBookingDatePickerDialog extends Dialog {
	private TextView tc_date_picker_date, tc_date_picker_day_count;
	private View tc_date_picker_sure, tc_date_picker_cancel;
	private ListView tc_date_picker_list_date, tc_date_picker_list_day_count;
	
	/**
	 * Highest selectable offset from firstDate; the left list has maxDayOffset+1 rows, so the
	 * default 29 gives 30 days.
	 */
	private int maxDayOffset;
	/**
	 * Index of the selected left row and the number of 24-hour steps from firstDate; it should lie
	 * in 0..maxDayOffset, because getStartName indexes THE_THREE_DAYS with it when it is below 3.
	 */
	private int startDayOffset;
	/**
	 * One-based count, so the highlighted right row is dayCount-1.
	 */
	private int dayCount;
	private int maxDayCount;
	/**
	 * Construction time including the time of day; every shown date is firstDate plus a multiple
	 * of DAY_IN_MILLIS.
	 */
	private Date firstDate;
	private TCBookingAdapter leftAdapter, rightAdapter;
	
	private static final String[] DAY_IN_WEEK = { "周日", "周一", "周二", "周三", "周四", "周五", "周六" };
	/**
	 * Labels for offsets 0, 1 and 2, indexed directly by the offset.
	 */
	private static final String[] THE_THREE_DAYS = { "今天", "明天", "后天" };
	/**
	 * 86,400,000 ms, which fits in an int before widening.
	 */
	public static final long DAY_IN_MILLIS = 1000*60*60*24;
	private TCStatusListener tcStatusListener;
	
	public TCBookingDatePickerDialog(Context context) {
		super(context, R.style.tc_bg_dim_enable_dialog);
		View contentView = getLayoutInflater().inflate(R.layout.tc_booking_date_picker, null);
		setContentView(contentView);
		// The back key does not close the dialog, so only the two buttons dismiss it.
		setCancelable(false);
		getWindow().getAttributes().gravity = Gravity.BOTTOM;
		// The content takes half the screen height, read from the application class.
		contentView.getLayoutParams().height = TCApplicationAbstractClass.screenHeight/2;
		
		tc_date_picker_cancel = contentView.findViewById(R.id.tc_date_picker_cancel);
		tc_date_picker_sure = contentView.findViewById(R.id.tc_date_picker_sure);
		tc_date_picker_date = (TextView) contentView.findViewById(R.id.tc_date_picker_date);
		tc_date_picker_day_count = (TextView) contentView.findViewById(R.id.tc_date_picker_day_count);
		tc_date_picker_list_date = (ListView) contentView.findViewById(R.id.tc_date_picker_list_date);
		tc_date_picker_list_day_count = (ListView) contentView.findViewById(R.id.tc_date_picker_list_day_count);

		tc_date_picker_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		
		tc_date_picker_sure.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(tcStatusListener != null){
					tcStatusListener.onTCStatus(true, null);
				}
				dismiss();
			}
		});

		firstDate = new Date(System.currentTimeMillis());
		maxDayOffset = 29;
		startDayOffset = 0;
		dayCount = 1;
		maxDayCount = 6;
		leftAdapter = new TCBookingAdapter(true);
		rightAdapter = new TCBookingAdapter(false);
		tc_date_picker_list_date.setAdapter(leftAdapter);
		tc_date_picker_list_day_count.setAdapter(rightAdapter);
		tc_date_picker_list_date.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The count is reset because the right list's length depends on the start, and an
				// old count could point past its end.
				startDayOffset = position;
				dayCount = 1;
				
				refreshList();
			}
		});
		
		tc_date_picker_list_day_count.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				dayCount=position+1;
				// The start is unchanged, so only the right list and the tip are redrawn.
				rightAdapter.notifyDataSetChanged();
				refreshTip();
			}
		});
		
		refreshList();
	}

	/**
	 * Every setter stores its value unchecked and redraws through refreshList, so values must
	 * already be valid offsets and counts.
	 */
	public void setMaxDayOffset(int maxDayOffset){
		this.maxDayOffset = maxDayOffset;
		refreshList();
	}
	
	public void setStartDayOffset(int startDayOffset){
		this.startDayOffset = startDayOffset;
		refreshList();
	}
	
	public void setStartDay(Date startDate){
		// Counts calendar days between the two dates' midnights, so the time of day of either
		// does not matter, e.g. tomorrow at 00:00 gives 1. Rounding absorbs a 23 or 25 hour day.
		startDayOffset = (int)Math.round((new Date(startDate.getYear(), startDate.getMonth(), startDate.getDate()).getTime()
				-new Date(firstDate.getYear(), firstDate.getMonth(), firstDate.getDate()).getTime())/(double)DAY_IN_MILLIS);
		refreshList();
	}
	
	public void setDayCount(int dayCount){
		this.dayCount = dayCount;
		refreshList();
	}
	
	public void setMaxDayCount(int maxDayCount){
		this.maxDayCount = maxDayCount;
		refreshList();
	}
	
	public Date getStartDate(){
		// Keeps firstDate's time of day, e.g. offset 2 gives the creation time plus 172,800,000
		// ms.
		return new Date(firstDate.getTime()+DAY_IN_MILLIS*startDayOffset);
	}
	
	public String getStartName(){
		// Offsets 0 to 2 give relative labels; from 3 on, getDay (0 for Sunday) indexes
		// DAY_IN_WEEK.
		return startDayOffset<3?THE_THREE_DAYS[startDayOffset]:DAY_IN_WEEK[getStartDate().getDay()];
	}
	
	public int getDayCount(){
		return dayCount;
	}
	
	public void setOnOKListener(TCStatusListener tcStatusListener){
		this.tcStatusListener = tcStatusListener;
	}
	
	private void refreshList(){
		// Scrolls the date list to the selection and returns the count list to its top before both
		// adapters redraw.
		tc_date_picker_list_date.smoothScrollToPosition(startDayOffset);
		leftAdapter.notifyDataSetChanged();
		tc_date_picker_list_day_count.smoothScrollToPosition(0);
		rightAdapter.notifyDataSetChanged();
		refreshTip();
	}
	
	private void refreshTip(){
		Date date = new Date(firstDate.getTime()+DAY_IN_MILLIS*startDayOffset);
		// getMonth is zero-based, hence +1; the format string is parsed as HTML.
		tc_date_picker_date.setText(Html.fromHtml(getContext().getResources().getString(R.string.tc_booking_date_pick_m_d, date.getMonth()+1, date.getDate())));
		tc_date_picker_day_count.setText(String.valueOf(dayCount));
	}
	
	private class TCBookingAdapter extends BaseAdapter {
		/**
		 * true selects the date list, false the day-count list.
		 */
		boolean isLeftOrRight;
		
		public TCBookingAdapter(boolean isLeftOrRight){
			this.isLeftOrRight = isLeftOrRight;
		}
		
		@Override
		public int getCount() {
			if(isLeftOrRight){
				return maxDayOffset+1;
			}else{
				// The right list holds the days left after the start, at most maxDayCount and at
				// least one, e.g. with 29 as maxDayOffset: start 10 gives 6 rows, start 26 gives
				// 3, and start 29 gives 1.
				int allowDay = maxDayOffset-startDayOffset; // 剩下的总天数
				return allowDay<maxDayCount?(allowDay==0?1:allowDay):maxDayCount;
			}
		}

		@Override
		public Object getItem(int position) {
			// Items and ids carry no data; both click listeners use only the position.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses a row recycled by the ListView and inflates one only when none is given.
			if(convertView == null){
				convertView = getLayoutInflater().inflate(R.layout.tc_booking_date_picker_list_item, null);
			}
			TextView textView = (TextView) convertView.findViewById(R.id.tc_date_picker_list_item_text);
			if(isLeftOrRight){
				Date date = new Date(firstDate.getTime()+DAY_IN_MILLIS*position);
				String text = getContext().getString(R.string.tc_booking_date_pick_m_d, date.getMonth()+1, date.getDate());
				if(position<3){
					text = text + "  " + THE_THREE_DAYS[position];
				}else{
					text = text + "  " + DAY_IN_WEEK[date.getDay()];
				}
				textView.setText(Html.fromHtml(text));
				
				// The selected date row is transparent and the others are grey, the opposite of
				// the count list.
				if(position == startDayOffset){
					convertView.setBackgroundColor(Color.TRANSPARENT);
				}else{
					convertView.setBackgroundColor(Color.parseColor("#AFAFAF"));
				}
			}else{
				// Row p shows the date p+1 days after the start beside the count p+1, e.g. start
				// offset 0 and row 0 give tomorrow's date with count 1.
				Date date = new Date(firstDate.getTime()+DAY_IN_MILLIS*(startDayOffset+position+1));
				String text = getContext().getString(R.string.tc_booking_date_pick_d_n, date.getDate(), position+1);
				textView.setText(Html.fromHtml(text));
				
				if(position == dayCount-1){
					convertView.setBackgroundColor(Color.parseColor("#AFAFAF"));
				}else{
					convertView.setBackgroundColor(Color.TRANSPARENT);
				}
			}
			return convertView;
		}
	}
}
