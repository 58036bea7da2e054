/*
 * Lets the user send a correction for one operations notice. onCreate looks up the notice by the
 * id in the intent and closes the screen if the lookup finds nothing. The send button in the
 * action bar rejects blank text, checks that a network is available, and then posts the report
 * through cmApplication.infoReport. The progress dialog opens before that call and closes in its
 * callback, and the screen closes only when the callback reports success.
 */
package com.tc.cm.activity;

import android.app.AlertDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.tc.TCStatusListener;
import com.tc.TCUtil;
import com.tc.cm.CMActivity;
import com.tc.cm.CMOperationsNotice;
import com.tc.cm.hk.R;

public class CMOperationsNoticeItemReportActivity extends CMActivity {
	private EditText broadcast_item_report_content;
	private EditText broadcast_item_report_contact;

	/**
	 * Set in onCreate; when the lookup returns null the activity finishes, and the two EditText
	 * fields are never assigned.
	 */
	private CMOperationsNotice.OperationsNoticeData broadcastData;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_operations_notice_item_report);

		// An intent without the id extra falls back to 0, which is passed to the lookup like any
		// other id.
		broadcastData = CMOperationsNotice.getInstance().getOperationsNoticeDataById(getIntent().getIntExtra(CMOperationsNoticeItemActivity.KEY_CM_BROADCAST_ID, 0));

		if (broadcastData != null) {
			TextView broadcast_item_report_title = (TextView) findViewById(R.id.broadcast_item_report_title);
			broadcast_item_report_title.setText(String.format("原文标题：“%1$s”", broadcastData.title));
			broadcast_item_report_content = (EditText) findViewById(R.id.broadcast_item_report_content);
			broadcast_item_report_contact = (EditText) findViewById(R.id.broadcast_item_report_contact);
		} else {
			finish();
		}
	}

	@Override
	protected void onInitActionBar() {
		tcActivityAbstractClass.setTitle("纠错");
		// 左侧按钮：关闭
		tcActivityAbstractClass.setLeftAction(com.tc.R.drawable.tc_action_bar_cancel, com.tc.R.color.tc_action_bar_btn_bg_red, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		// 右侧按钮：发送
		tcActivityAbstractClass.setRightAction(com.tc.R.drawable.tc_action_bar_send, com.tc.R.color.tc_action_bar_btn_bg_blue, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Trimmed so that whitespace-only input counts as empty; for example "   " becomes
				// "" and shows the empty-content dialog.
				String report_content = broadcast_item_report_content.getEditableText().toString().trim();
				if (TextUtils.isEmpty(report_content)) {
					new AlertDialog.Builder(CMOperationsNoticeItemReportActivity.this).setTitle("内容为空").setMessage("你是不是忘记填写内容了？").setPositiveButton(android.R.string.yes, null).show();
				} else {
					if (TCUtil.isNetAvailable(cmApplication)) {
						getCMProgressDialog().show();
						// The final message comes from the cm_broadcast_item_report_format
						// resource, with the notice title as the first argument and the user's
						// text as the second.
						report_content = getString(R.string.cm_broadcast_item_report_format, broadcastData.title, report_content);
						// Compared with the event report call in CMOperationsNoticeReportActivity,
						// the three zeros sit where that call passes line id, station id and
						// report type, and the notice id takes the slot that call leaves at 0. No
						// picture is sent, and the contact text is passed untrimmed.
						cmApplication.infoReport(null, false, broadcast_item_report_contact.getEditableText().toString(), report_content, 0, 0, 0, broadcastData.id, new TCStatusListener() {
							@Override
							public void onTCStatus(boolean status, Object object) {
								// The dialog is dismissed before the status check so that both
								// outcomes close it; on failure the screen and its text stay, so
								// the user can send again.
								getCMProgressDialog().dismiss();
								if (status) {
									Toast.makeText(cmApplication, "反馈已发送，感谢您的建议，我们会尽快核对纠正", Toast.LENGTH_SHORT).show();
									finish();
								} else {
									Toast.makeText(cmApplication, "网络不给力，发送失败。请稍后再试", Toast.LENGTH_SHORT).show();
								}
							}
						});
					} else {
						Toast.makeText(cmApplication, "没有检测到网络，请检查连接是否可用", Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
	}

}
