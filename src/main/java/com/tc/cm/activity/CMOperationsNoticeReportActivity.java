/*
 * Lets the user file an event report tied to a metro line and station, with an optional photo.
 * Picking a line in the line spinner refills the station spinner through StationAdapter, and the
 * station selection sets selectedStation; a radio group maps to a numeric report type. The photo
 * comes from the camera or the gallery via onActivityResult. It is stored under the app cache root
 * with a timestamped name held in picName, and onSaveInstanceState keeps that name across
 * recreation. On send the text report goes first, and only after it succeeds is the photo uploaded
 * in a second call.
 */
package com.tc.cm.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.tc.TCStatusListener;
import com.tc.TCUtil;
import com.tc.cm.CMActivity;
import com.tc.cm.CMData;
import com.tc.cm.hk.R;

import java.util.ArrayList;

public class CMOperationsNoticeReportActivity extends CMActivity {
	/**
	 * Request codes that let onActivityResult tell a camera result from a gallery result.
	 */
	private static final int CALL_CAMERA = 7;
	private static final int CALL_PIC = 17;
	private EditText broadcast_report_content;
	private EditText broadcast_report_contact;
	private TextView broadcast_report_pic;

	/**
	 * Name chosen before the camera starts; it becomes picName only when the camera returns
	 * RESULT_OK, and is cleared otherwise.
	 */
	private String tempPicName;
	/**
	 * File name of the attached photo, relative to getAppCacheRoot(); null means no photo.
	 * refreshPic, the photo menu and the send call all branch on it.
	 */
	private String picName;

	private CMData.Metro metro;
	private CMData.Metro.Line selectedLine;
	/**
	 * Numeric report type sent with the report, taken from the radio group.
	 */
	private int reportType;
	private Spinner broadcast_report_spinner_station;
	private StationAdapter stationAdapter;
	private CMData.Metro.Station selectedStation;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_operations_notice_report);

		metro = CMData.getInstance().getMetro();
		broadcast_report_spinner_station = (Spinner) findViewById(R.id.broadcast_report_spinner_station);
		stationAdapter = new StationAdapter();
		broadcast_report_spinner_station.setAdapter(stationAdapter);
		broadcast_report_spinner_station.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The station adapter's getItem returns null, so the position is mapped to a node
				// of the current line and its stationId is looked up in metro.stations.
				selectedStation = metro.stations.get(stationAdapter.nodes.get(position).stationId);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		Spinner broadcast_report_spinner_line = (Spinner) findViewById(R.id.broadcast_report_spinner_line);
		broadcast_report_spinner_line.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The line adapter's getItem returns the Line object itself, so it can be cast
				// directly.
				selectedLine = (CMData.Metro.Line) parent.getItemAtPosition(position);
				stationAdapter.setLine(selectedLine);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		broadcast_report_spinner_line.setAdapter(new BaseAdapter() {
			// Filled once when the adapter is built, from metro.getLineArray().
			private ArrayList<CMData.Metro.Line> lines = metro.getLineArray();

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					convertView = getLayoutInflater().inflate(R.layout.layout_cm_spinner_item, null);
				}
				((TextView) convertView.findViewById(android.R.id.text1)).setText(lines.get(position).lineName);
				return convertView;
			}

			@Override
			public long getItemId(int position) {
				// Item ids are not used by this screen; every row reports 0.
				return 0;
			}

			@Override
			public Object getItem(int position) {
				return lines.get(position);
			}

			@Override
			public int getCount() {
				return lines.size();
			}
		});

		RadioGroup broadcast_report_radio_group = (RadioGroup) findViewById(R.id.broadcast_report_radio_group);
		// Set before the listener is attached, so a report sent without touching the group uses
		// 6001, the value the first button maps to.
		reportType = 6001;
		broadcast_report_radio_group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (checkedId) {
				case R.id.broadcast_report_radio0:
					reportType = 6001;
					break;
				case R.id.broadcast_report_radio1:
					reportType = 6002;
					break;
				case R.id.broadcast_report_radio2:
					reportType = 6003;
					break;
				case R.id.broadcast_report_radio3:
					reportType = 6004;
					break;
				case R.id.broadcast_report_radio4:
					reportType = 6005;
					break;
				default:
					break;
				}
			}
		});
		broadcast_report_content = (EditText) findViewById(R.id.broadcast_report_content);
		broadcast_report_contact = (EditText) findViewById(R.id.broadcast_report_contact);
		broadcast_report_pic = (TextView) findViewById(R.id.broadcast_report_pic);
		// The photo names survive a recreation, e.g. while the camera is open.
		if (savedInstanceState != null) {
			tempPicName = savedInstanceState.getString("tempPicName");
			picName = savedInstanceState.getString("picName");
			refreshPic();
		}
		broadcast_report_pic.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (picName != null) {
					// With a photo attached, a menu offers replace, delete or cancel; without one,
					// the code goes straight to the source picker.
					new AlertDialog.Builder(CMOperationsNoticeReportActivity.this).setItems(new String[]{"重新上传", "删除照片", "取消"}, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case 0:
								callPickPic();
								break;
							case 1:
								// Deleting removes the cached file and clears both names, so a
								// pending camera name is dropped too.
								TCUtil.deleteFile(tcApplicationAbstractClass.getAppCacheRoot() + picName);
								picName = tempPicName = null;
								refreshPic();
								break;
							default:
								break;
							}
						}
					}).show();
				} else {
					callPickPic();
				}
			}
		});
	}

	private void callPickPic() {
		new AlertDialog.Builder(CMOperationsNoticeReportActivity.this).setItems(new String[]{"拍照", "相册", "取消"}, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:
					// The clock reading in milliseconds becomes the file name; for example
					// 1500000000000 gives "1500000000000.png", and the camera is given the full
					// cache path.
					tempPicName = System.currentTimeMillis() + ".png";
					tcActivityAbstractClass.getPicFromCamera(tcApplicationAbstractClass.getAppCacheRoot() + tempPicName, CALL_CAMERA);
					break;
				case 1:
					// No name is chosen here; the gallery branch of onActivityResult creates one
					// when a picture comes back.
					tcActivityAbstractClass.getPicFromLib(CALL_PIC);
					break;
				default:
					break;
				}
			}
		}).show();
	}

	private void refreshPic() {
		if (picName == null) {
			broadcast_report_pic.setText(R.string.cm_upload_screenshot);
		} else {
			broadcast_report_pic.setText(R.string.cm_manage_upload_screenshot);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("tempPicName", tempPicName);
		outState.putString("picName", picName);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == CALL_CAMERA) {
			if (resultCode == RESULT_OK) {
				// The previously attached photo is deleted before the new one takes its place, so
				// only the current photo is kept in the cache.
				TCUtil.deleteFile(tcApplicationAbstractClass.getAppCacheRoot() + picName);
				picName = tempPicName;
				tempPicName = null;
				// The file is compressed in place at the same path before it is shown as attached.
				TCUtil.compressPic2NetSize(tcApplicationAbstractClass.getAppCacheRoot() + picName);
				refreshPic();
			} else {
				// Cancelling the camera drops only the pending name; any photo already attached
				// stays.
				tempPicName = null;
			}
		} else if (requestCode == CALL_PIC) {
			if (resultCode == RESULT_OK) {
				TCUtil.deleteFile(tcApplicationAbstractClass.getAppCacheRoot() + picName);
				// A fresh timestamped name is created, and the picked image from the intent is
				// stored at that cache path.
				picName = System.currentTimeMillis() + ".png";
				tcActivityAbstractClass.getPicFromIntent(data, tcApplicationAbstractClass.getAppCacheRoot() + picName);
				TCUtil.compressPic2NetSize(tcApplicationAbstractClass.getAppCacheRoot() + picName);
				refreshPic();
			}
		}
	}

	@Override
	protected void onInitActionBar() {
		tcActivityAbstractClass.setTitle("我要报告");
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
				String report_content = broadcast_report_content.getEditableText().toString().trim();
				if (TextUtils.isEmpty(report_content)) {
					new AlertDialog.Builder(CMOperationsNoticeReportActivity.this).setTitle("内容为空").setMessage("你是不是忘记填写内容了？").setPositiveButton(android.R.string.yes, null).show();
				} else {
					if (TCUtil.isNetAvailable(cmApplication)) {
						getCMProgressDialog().show();
						// A fixed prefix marks the text as an event report; for example "lift
						// broken" is sent as "事件报告：lift broken".
						report_content = "事件报告：" + report_content;
						// The first two arguments are the photo name and whether one is attached.
						// The line and station ids come from the spinner listeners, and the type
						// comes from the radio group.
						cmApplication.infoReport(picName, picName != null, broadcast_report_contact.getEditableText().toString(), report_content,
								selectedLine.lineId, selectedStation.stationId, reportType, 0, new TCStatusListener() {
							@Override
							public void onTCStatus(boolean status, Object object) {
								getCMProgressDialog().dismiss();
								if (status) {
									Toast.makeText(cmApplication, "反馈已发送，感谢您的建议，我们会尽快核对纠正", Toast.LENGTH_SHORT).show();
									if (picName != null) {
										// The photo upload runs only after the text report
										// succeeds. Its callback casts the returned object to a
										// path and deletes that file whatever the outcome, then
										// shows whether the upload worked.
										cmApplication.infoReport(picName, tcApplicationAbstractClass.getAppCacheRoot() + picName, new TCStatusListener() {
											@Override
											public void onTCStatus(boolean status, Object object) {
												TCUtil.deleteFile((String) object);
												Toast.makeText(cmApplication, "图片发送" + (status ? "成功" : "失败"), Toast.LENGTH_SHORT).show();
											}
										});
									}
									// The screen closes without waiting for the photo upload. Its
									// toast uses the application context, so it can still appear
									// after the activity has finished.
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

	/**
	 * Lists the stations of the selected line, backed by that line's nodes.
	 */
	private class StationAdapter extends BaseAdapter {
		private ArrayList<CMData.Metro.Node> nodes = new ArrayList<CMData.Metro.Node>();

		public StationAdapter() {
		}

		/**
		 * Instead of notifying a data change, it sets itself on the spinner again;
		 * AbsSpinner.setAdapter then resets the selection to position 0 when the list is not
		 * empty.
		 */
		public void setLine(CMData.Metro.Line line) {
			nodes.clear();
			nodes.addAll(line.lineNodes);
			broadcast_report_spinner_station.setAdapter(stationAdapter);
		}

		@Override
		public int getCount() {
			return nodes.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns null, so callers resolve a row through nodes rather than getItem.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.layout_cm_spinner_item, null);
			}
			((TextView) convertView.findViewById(android.R.id.text1)).setText(metro.stations.get(nodes.get(position).stationId).stationName);
			return convertView;
		}
	}
}
