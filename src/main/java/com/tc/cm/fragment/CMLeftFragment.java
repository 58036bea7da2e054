/*
 * Builds a side menu as a plain ListView of seven fixed rows, each an icon and a label, and hands
 * a tapped row's position to the host CMMainActivity through showMid. The POSITION constants act
 * both as the row index the adapter draws and as the value passed to showMid. So the adapter's
 * switch, the click switch and the row count of 7 must stay in step.
 */
package com.tc.cm.fragment;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.tc.TCFragment;
import com.tc.cm.CMApplication;
import com.tc.cm.activity.CMMainActivity;
import com.tc.cm.hk.R;

public class CMLeftFragment extends TCFragment {

	/**
	 * Row indexes 0 to 6. Each is also the argument given to showMid, so renumbering a constant
	 * moves both the row and the page it opens.
	 */
	public static final int POSITION_MAINPAGE = 0;
	public static final int POSITION_MY = 1;
	public static final int POSITION_SETTING = 2;
	public static final int POSITION_REPORT = 3;
	public static final int POSITION_RATE = 4;
	public static final int POSITION_RECOMMAND = 5;
	public static final int POSITION_WEIXIN = 6;

	private CMLeftAdapter leftAdapter;
	private CMMainActivity cmMainActivity;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		((CMApplication) getActivity().getApplication()).getGoogleAnalyticsAgent()
				.onScreen("我的页面");
		// The cast throws ClassCastException if the host is not a CMMainActivity. The reference is
		// kept for the click listener below.
		cmMainActivity = (CMMainActivity) getHostActivty();

		ListView listView = new ListView(getActivity());

		listView.setBackgroundColor(Color.parseColor("#364048"));

		// A transparent cache hint and selector stop the dark background from flashing a highlight
		// colour while scrolling or on press.
		listView.setCacheColorHint(getResources().getColor(
				android.R.color.transparent));
		listView.setSelector(android.R.color.transparent);
		listView.setVerticalScrollBarEnabled(false);
		listView.setDivider(new ColorDrawable(getResources().getColor(
				R.color.cm_divider_dark)));
		// The 1 dp divider height is converted to pixels through the host activity's helper.
		listView.setDividerHeight(getHostActivty().tcActivityAbstractClass
				.dp2px(1));

		leftAdapter = new CMLeftAdapter();
		listView.setAdapter(leftAdapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				// Positions 0 to 6 all fall through to a single showMid call, and any other
				// position is ignored.
				switch (position) {
					case POSITION_MAINPAGE:
					case POSITION_MY:
					case POSITION_SETTING:
					case POSITION_REPORT:
					case POSITION_RATE:
					case POSITION_RECOMMAND:
					case POSITION_WEIXIN:
						cmMainActivity.showMid(position);
						break;

					default:
						break;
				}
			}
		});
		return listView;
	}

	/**
	 * Draws each row from its position alone. getItem returns null and getItemId returns 0, so no
	 * caller can read row data from the adapter.
	 */
	private class CMLeftAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// Must equal the number of POSITION constants, because getView only fills positions 0
			// to 6.
			return 7;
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

			ViewHolder holder;
			// A row is inflated only when no recycled view is passed in. A recycled row already
			// carries its ViewHolder as the tag set in the holder's constructor.
			if (convertView == null) {
				convertView = LayoutInflater.from(getActivity()).inflate(
						R.layout.layout_fragment_left_item_normal, null);
				holder = new ViewHolder(convertView);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			switch (position) {
				case POSITION_MAINPAGE:
					holder.left_item_icon
							.setImageResource(R.drawable.left_item_mainpage);
					holder.left_item_txt.setText("首页");
					break;
				case POSITION_MY:
					holder.left_item_icon
							.setImageResource(R.drawable.left_item_my);
					holder.left_item_txt.setText("我的订单");
					break;
				case POSITION_SETTING:
					holder.left_item_icon
							.setImageResource(R.drawable.left_item_setting);
					holder.left_item_txt.setText("设置");
					break;
				case POSITION_REPORT:
					holder.left_item_icon
							.setImageResource(R.drawable.left_item_report);
					holder.left_item_txt.setText("意见与建议");
					break;
				case POSITION_RATE:
					holder.left_item_icon
							.setImageResource(R.drawable.left_item_rate);
					holder.left_item_txt.setText("求好评");
					break;
				case POSITION_RECOMMAND:
					holder.left_item_icon
							.setImageResource(R.drawable.left_item_recommand);
					holder.left_item_txt.setText("推荐给朋友");
					break;
				case POSITION_WEIXIN:
					holder.left_item_icon
							.setImageResource(R.drawable.left_item_weixin);
					holder.left_item_txt.setText("联系客服");
					break;

				default:
					break;
			}
			return convertView;
		}

		/**
		 * Caches the row's child views and stores itself as the row's tag, so recycled rows skip
		 * findViewById.
		 */
		private class ViewHolder {
			ImageView left_item_icon;
			TextView left_item_txt, left_item_tip;

			public ViewHolder(View convertView) {
				left_item_icon = (ImageView) convertView
						.findViewById(R.id.left_item_icon);
				left_item_tip = (TextView) convertView
						.findViewById(R.id.left_item_tip);
				left_item_txt = (TextView) convertView
						.findViewById(R.id.left_item_txt);
				convertView.setTag(this);
			}
		}
	}

}
