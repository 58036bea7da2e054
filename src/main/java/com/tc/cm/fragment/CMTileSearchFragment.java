/*
 * Draws the start/end search bar from the start and end values held on CMApplication and handles
 * taps on it. For each end, refreshTitle uses the name field first, then the station's name, else
 * a placeholder. The colours and background depend on whether both ends are empty. Tapping the bar
 * opens CMSelectStationActivity. Tapping a clear icon empties that end on the application,
 * redraws, and tells the clear listener which end was cleared. refreshTitle and setHeight use
 * views found in onCreateView, so they must run after it.
 */
package com.tc.cm.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.tc.TCFragment;
import com.tc.TCStatusListener;
import com.tc.cm.CMApplication;
import com.tc.cm.activity.CMSelectStationActivity;
import com.tc.cm.hk.R;

public class CMTileSearchFragment extends TCFragment implements OnClickListener {

	private View layout, title_search_area;
	private CMApplication cmApplication;
	private TextView title_search_start, title_search_middle, title_search_end;
	private ImageView title_search_start_clear, title_search_start_search, title_search_end_clear;
	/**
	 * Both colours are read once in onCreateView.
	 */
	private int txtPinkColor, txtGreyColor;
	/**
	 * Optional; receives true for a cleared start and false for a cleared end, always with a null
	 * object.
	 */
	private TCStatusListener onClearListener;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		txtPinkColor = getResources().getColor(R.color.cm_title_search_txt_pink);
		txtGreyColor = getResources().getColor(R.color.cm_title_search_txt_grey);
		layout = inflater.inflate(R.layout.layout_title_search, null);
		// The whole bar and the two clear icons share this listener; onClick tells them apart.
		layout.setOnClickListener(this);
		title_search_area = layout.findViewById(R.id.title_search_area);
		title_search_middle = (TextView) layout.findViewById(R.id.title_search_middle);
		title_search_start_search = (ImageView) layout.findViewById(R.id.title_search_start_search);

		title_search_start_clear = (ImageView) layout.findViewById(R.id.title_search_start_clear);
		title_search_start_clear.setOnClickListener(this);
		title_search_start = (TextView) layout.findViewById(R.id.title_search_start);

		title_search_end_clear = (ImageView) layout.findViewById(R.id.title_search_end_clear);
		title_search_end_clear.setOnClickListener(this);
		title_search_end = (TextView) layout.findViewById(R.id.title_search_end);

		cmApplication = (CMApplication) getActivity().getApplication();
		return layout;
	}

	/**
	 * Only edits the existing params in place; since the layout was inflated without a root,
	 * params exist only once a parent has added it.
	 */
	public void setHeight(int height){
		layout.getLayoutParams().height=height;
	}
	public void refreshTitle() {
		// Both flags start true and are cleared when a value is found for that end.
		boolean isStartEmpty = true, isEndEmpty = true;
		// A non-empty startName wins over startStation; e.g. an empty name with a station set
		// shows the station's name with the clear icon.
		if (!TextUtils.isEmpty(cmApplication.startName)) {
			title_search_start.setGravity(Gravity.LEFT);
			title_search_start.setText(cmApplication.startName);
			title_search_start_clear.setVisibility(View.VISIBLE);
			isStartEmpty = false;
		} else {
			if (cmApplication.startStation != null) {
				title_search_start.setGravity(Gravity.LEFT);
				title_search_start.setText(cmApplication.startStation.stationName);
				title_search_start_clear.setVisibility(View.VISIBLE);
				isStartEmpty = false;
			} else {
				// Only the start side changes alignment: filled text is left-aligned, the
				// placeholder right-aligned.
				title_search_start.setGravity(Gravity.RIGHT);
				title_search_start.setText("起点");
				title_search_start_clear.setVisibility(View.GONE);
			}

		}

		if (!TextUtils.isEmpty(cmApplication.endName)) {
			title_search_end.setText(cmApplication.endName);
			title_search_end_clear.setVisibility(View.VISIBLE);
			isEndEmpty = false;
		} else {
			if (cmApplication.endStation != null) {
				title_search_end.setText(cmApplication.endStation.stationName);
				title_search_end_clear.setVisibility(View.VISIBLE);
				isEndEmpty = false;
			} else {
				title_search_end.setText("终点");
				title_search_end_clear.setVisibility(View.GONE);
			}
		}

		// Both empty gives pink text, the search icon and the red background. Otherwise, filled
		// ends are black and empty ones grey. E.g. start set and end empty gives a black start, a
		// grey end, a white background and no icon.
		if (isStartEmpty && isEndEmpty) {
			title_search_start.setTextColor(txtPinkColor);
			title_search_end.setTextColor(txtPinkColor);
			title_search_start_search.setVisibility(View.VISIBLE);
			title_search_middle.setTextColor(txtPinkColor);
			title_search_area.setBackgroundResource(R.drawable.cm_search_title_red_bg);

		} else {
			if (isStartEmpty) {
				title_search_start.setTextColor(txtGreyColor);
			} else {
				title_search_start.setTextColor(Color.BLACK);
			}

			if (isEndEmpty) {
				title_search_end.setTextColor(txtGreyColor);
			} else {
				title_search_end.setTextColor(Color.BLACK);
			}

			title_search_start_search.setVisibility(View.GONE);
			title_search_middle.setTextColor(txtGreyColor);
			title_search_area.setBackgroundResource(R.drawable.cm_search_title_white_bg);
		}
	}

	@Override
	public void onClick(View v) {
		// Identity check against the root view, which is the bar-wide click target.
		if (v == layout) {
			startActivity(new Intent(getActivity(), CMSelectStationActivity.class));
			cmApplication.getGoogleAnalyticsAgent().onEvent("首页","首页搜索框点击");
		} else {
			switch (v.getId()) {
				case R.id.title_search_start_clear:
					// The bar is redrawn before the listener is notified, so the listener sees the
					// updated state.
					cmApplication.setStartEmpty();
					refreshTitle();
					if (onClearListener != null) {
						onClearListener.onTCStatus(true, null);
					}
					break;
				case R.id.title_search_end_clear:
					cmApplication.setEndEmpty();
					refreshTitle();
					if (onClearListener != null) {
						onClearListener.onTCStatus(false, null);
					}
					break;
			}
		}

	}

	public void setOnClearListener(TCStatusListener onClearListener) {
		this.onClearListener = onClearListener;
	}

}
