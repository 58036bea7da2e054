/*
 * Lets the user report an error in a route between two stations whose names arrive as intent
 * extras. A radio group picks a numeric report type. The send button joins start, end and the
 * user's text into one formatted message and posts it through cmApplication.issue. The progress
 * dialog wraps the call, and the screen closes only when the callback reports success.
 */
package com.tc.cm.activity;

import android.app.AlertDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.tc.TCStatusListener;
import com.tc.cm.CMActivity;
import com.tc.cm.hk.R;

public class CMRouteReportActivity extends CMActivity {
	/**
	 * Intent extra keys under which callers put the start and end station names.
	 */
	public static final String KEY_START_STATION_NAME = "KEY_START_STATION_NAME";
	public static final String KEY_END_STATION_NAME = "KEY_END_STATION_NAME";

	private EditText route_report_content;
	private EditText route_report_contact;

	/**
	 * Read once in onCreate; a missing extra leaves the value null. They are used both for the
	 * labels and for the sent message.
	 */
	private String start, end;
	private int reportType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_route_report);

		start = getIntent().getStringExtra(KEY_START_STATION_NAME);
		end = getIntent().getStringExtra(KEY_END_STATION_NAME);


		TextView route_report_start = (TextView) findViewById(R.id.route_report_start);
		TextView route_report_end = (TextView) findViewById(R.id.route_report_end);
		RadioGroup route_report_radio_group = (RadioGroup) findViewById(R.id.route_report_radio_group);
		route_report_content = (EditText) findViewById(R.id.route_report_content);
		route_report_contact = (EditText) findViewById(R.id.route_report_contact);

		route_report_start.setText(start);
		route_report_end.setText(end);
		route_report_radio_group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (checkedId) {
				// The first four buttons map to 1004 through 1007, and the fifth jumps to 4000;
				// any other id leaves the type unchanged.
				case R.id.route_report_radio0:
					reportType = 1004;
					break;
				case R.id.route_report_radio1:
					reportType = 1005;
					break;
				case R.id.route_report_radio2:
					reportType = 1006;
					break;
				case R.id.route_report_radio3:
					reportType = 1007;
					break;
				case R.id.route_report_radio4:
					reportType = 4000;
					break;
				default:
					break;
				}
			}
		});
		// The default type, assigned after the listener is attached; a later change in the radio
		// group overwrites it.
		reportType = 1004;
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
				// Trimmed, so text made only of whitespace counts as empty and shows the dialog
				// instead of sending.
				String report_content = route_report_content.getEditableText().toString().trim();
				if (TextUtils.isEmpty(report_content)) {
					new AlertDialog.Builder(CMRouteReportActivity.this).setTitle("内容为空").setMessage("你是不是忘记填写内容了？").setPositiveButton(android.R.string.yes, null).show();
				} else {
					getCMProgressDialog().show();
					// The cm_route_report_format resource takes start, end and the user's text as
					// its first, second and third arguments.
					report_content = getString(R.string.cm_route_report_format, start, end, report_content);
					// The contact text is passed untrimmed. Unlike the other report screens, this
					// one does not check network availability first, so a failure surfaces only
					// through the callback.
					cmApplication.issue(route_report_contact.getEditableText().toString(), report_content, reportType, new TCStatusListener() {
						@Override
						public void onTCStatus(boolean status, Object object) {
							// The dialog is dismissed before the status check, so it closes on
							// both outcomes; on failure the typed text stays, so the user can send
							// again.
							getCMProgressDialog().dismiss();
							if (status) {
								Toast.makeText(cmApplication, "反馈已发送，感谢您的建议，我们会尽快核对纠正", Toast.LENGTH_SHORT).show();
								finish();
							} else {
								Toast.makeText(cmApplication, "网络不给力，发送失败。请稍后再试", Toast.LENGTH_SHORT).show();
							}
						}
					});
				}
			}
		});
	}
}
