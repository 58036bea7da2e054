/*
 * Lists the operations notices held by the shared CMOperationsNotice instance, opens a notice's
 * page on tap, and opens the report screen from the button below. The adapter reads
 * operationsNoticeDatas directly on every call instead of keeping a copy. Whatever refresh()
 * leaves in that list therefore appears once its callback calls notifyDataSetChanged.
 */
package com.tc.cm.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.tc.TCFragment;
import com.tc.TCStatusListener;
import com.tc.cm.CMOperationsNotice;
import com.tc.cm.activity.CMOperationsNoticeItemActivity;
import com.tc.cm.activity.CMOperationsNoticeReportActivity;
import com.tc.cm.hk.R;
import com.tc.view.TCImageView;

/**
 * 站内广播列表（CMOperationsNoticeActivity 的布局里）：当前城市的运营通告， 点开看通告页面， 下方“我要报告”
 */
public class CMOperationsNoticeFragment extends TCFragment {

	private CMOperationsNotice cmOperationsNotice;

	private BaseAdapter adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_operations_notice, null);
		initTCActionbarFromView(view);
		tc_action_bar_title.setText("站内广播");
		setLeftAction(R.drawable.tc_action_bar_back, TC_NO_RES_ID, new OnClickListener() {

			@Override
			public void onClick(View v) {
				getActivity().onBackPressed();
			}
		});

		cmOperationsNotice = CMOperationsNotice.getInstance();
		adapter = new BaseAdapter() {

			@Override
			public int getCount() {
				return cmOperationsNotice.operationsNoticeDatas.size();
			}

			@Override
			public Object getItem(int position) {
				return cmOperationsNotice.operationsNoticeDatas.get(position);
			}

			@Override
			public long getItemId(int position) {
				// Item ids are the notices' own ids, so the id handed to the click listener is
				// operationsNoticeData.id.
				return cmOperationsNotice.operationsNoticeDatas.get(position).id;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Rows are recycled, so every field, including the marker and image visibility, is
				// set on each call; a reused row never keeps the previous notice's values.
				if (convertView == null) {
					convertView = getActivity().getLayoutInflater().inflate(R.layout.layout_operations_notice_item, null);
				}
				CMOperationsNotice.OperationsNoticeData operationsNoticeData = cmOperationsNotice.operationsNoticeDatas.get(position);
				((TextView) convertView.findViewById(R.id.cm_operations_notice_item_title)).setText(operationsNoticeData.title);
				((TextView) convertView.findViewById(R.id.cm_operations_notice_item_content)).setText(operationsNoticeData.content.trim());
				// Only important == 1 shows the marker; any other value hides it.
				convertView.findViewById(R.id.cm_operations_notice_item_important).setVisibility(
						operationsNoticeData.important == 1 ? View.VISIBLE : View.GONE);
				TCImageView cm_operations_notice_item_img = (TCImageView) convertView.findViewById(R.id.cm_operations_notice_item_img);
				// An empty or null thumbUrl removes the image from the layout instead of leaving a
				// blank space; otherwise the image is loaded by URL.
				if (TextUtils.isEmpty(operationsNoticeData.thumbUrl)) {
					cm_operations_notice_item_img.setVisibility(View.GONE);
				} else {
					cm_operations_notice_item_img.setVisibility(View.VISIBLE);
					cm_operations_notice_item_img.setImageURL(operationsNoticeData.thumbUrl);
				}
				return convertView;
			}
		};
		ListView cm_operations_notice_list = (ListView) view.findViewById(R.id.cm_operations_notice_list);
		cm_operations_notice_list.setAdapter(adapter);
		cm_operations_notice_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The tapped notice is read by position from the same list the adapter shows, and
				// its id and thumbnail URL go to the detail activity.
				CMOperationsNotice.OperationsNoticeData operationsNoticeData = cmOperationsNotice.operationsNoticeDatas.get(position);
				startActivity(new Intent(getActivity(), CMOperationsNoticeItemActivity.class).putExtra(
						CMOperationsNoticeItemActivity.KEY_CM_BROADCAST_ID, operationsNoticeData.id).putExtra(
						CMOperationsNoticeItemActivity.KEY_CM_BROADCAST_THUMB_URL, operationsNoticeData.thumbUrl));
			}
		});

		view.findViewById(R.id.operations_notice_report).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(), CMOperationsNoticeReportActivity.class));
			}
		});

		// 打开时取回新的通告
		cmOperationsNotice.refresh(new TCStatusListener() {

			@Override
			public void onTCStatus(boolean status, Object object) {
				// The list is redrawn whatever the status, so it updates after both success and
				// failure.
				adapter.notifyDataSetChanged();
			}
		});
		return view;
	}
}
