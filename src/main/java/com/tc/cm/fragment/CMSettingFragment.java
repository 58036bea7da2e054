/*
 * Shows the settings screen and keeps the user's home and work stations in a local SQLite table.
 * onCreateView wires the screen's rows. Toggles write the push and voice-notice flags straight to
 * the application and service. The home and work rows start a station picker whose answer comes
 * back through onActivityResult. The update and Weibo rows open dialogs or other activities. Home
 * and work are stored as rows keyed by the current metro's app id and a 1/0 flag; a change deletes
 * the old row by id and inserts the new one, then refresh reloads both and redraws their names.
 */
package com.tc.cm.fragment;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.tc.TCStatusListener;
import com.tc.TCUtil;
import com.tc.cm.CMApplication;
import com.tc.cm.CMData;
import com.tc.cm.CMService;
import com.tc.cm.activity.CMAboutUsActivity;
import com.tc.cm.activity.CMBindActivity;
import com.tc.cm.activity.CMMainActivity;
import com.tc.cm.activity.CMSingleStationSelectActivity;
import com.tc.cm.hk.R;
import com.tc.view.TCToggleButton;

public class CMSettingFragment extends CMBaseMainFragment {

	private CMApplication cmApplication;
	private CMMainActivity cmMainActivity;
	private CMData.Metro metro;

	/**
	 * Rows loaded by the last refresh, or null when none is stored for the current metro;
	 * onActivityResult deletes the old row by this id, and the click handlers use these fields to
	 * prefill the station picker.
	 */
	private CMSettingData home;
	private CMSettingData work;

	private View setting_check_update_arrow;
	private TextView setting_check_update_newversion;
	private View setting_tencent_arrow;
	private View setting_sina_arrow;
	private TextView setting_sina_username;
	private TextView setting_tencent_username;
	private TextView setting_home_name;
	private TextView setting_work_name;

	/**
	 * Copy of the main activity's pending update, set by updateUpdateArea; while it is non-null, a
	 * tap on the update row opens its url directly instead of checking again.
	 */
	private CMMainActivity.AppUpdateInfo.AppUpdateInfoElement appUpdateInfoElement;


	/**
	 * Request codes that let onActivityResult tell a home pick from a work pick, since both start
	 * the same picker activity.
	 */
	private final static int CALL_FOR_HOME = 37;
	private final static int CALL_FOR_WORK = 47;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_setting, null);
		initTCActionbarFromView(view);

		tc_action_bar_title.setText("设置");


		// Both casts require the host to be CMMainActivity and its application CMApplication;
		// metro is captured once here and used by refresh to turn a station id into a name.
		cmApplication = (CMApplication) (getHostActivty().getApplication());
		cmMainActivity = (CMMainActivity) getHostActivty();
		metro = CMData.getInstance().getMetro();

		setLeftAction(R.drawable.cm_action_bar_my, TC_NO_RES_ID, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((CMMainActivity) getHostActivty()).showLeft();
			}
		});

		setRightAction(com.tc.R.drawable.tc_action_bar_aboutus, com.tc.R.color.tc_action_bar_btn_bg_red, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(), CMAboutUsActivity.class));
			}
		});


		TCToggleButton setting_push_toggle = (TCToggleButton) view.findViewById(R.id.setting_push_toggle);
		// The toggle first shows the stored value; the listener saves a change only when
		// fromTouchOrSet is true, so changes reported with false leave the application flag as it
		// is.
		setting_push_toggle.setToggle(cmApplication.isPushEnable());
		setting_push_toggle.setOnTCToggleChangedListner(new TCToggleButton.TCToggleChangedListner() {
			@Override
			public void onCheckedChanged(boolean onOrOff, boolean fromTouchOrSet) {
				if (fromTouchOrSet)
					cmApplication.setPushEnable(onOrOff);
			}
		});


		TCToggleButton setting_notice_voice_toggle = (TCToggleButton) view.findViewById(R.id.setting_notice_voice_toggle);
		// Same pattern as the push toggle, with the flag read and written through CMService's
		// static helpers.
		setting_notice_voice_toggle.setToggle(CMService.isCellNoticeWithVoice(cmApplication));
		setting_notice_voice_toggle.setOnTCToggleChangedListner(new TCToggleButton.TCToggleChangedListner() {
			@Override
			public void onCheckedChanged(boolean onOrOff, boolean fromTouchOrSet) {
				if (fromTouchOrSet)
					CMService.setCellNoticeWithVoice(cmApplication, onOrOff);
			}
		});


		view.findViewById(R.id.setting_home_area).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(cmApplication, CMSingleStationSelectActivity.class);
				// With a saved home, the picker gets its current station id, coordinates and name;
				// without one, the intent carries no extras.
				if (home != null) {
					intent.putExtra("KEY_STATION_ID", home.stationId);
					intent.putExtra("KEY_STATION_LATITUDE", home.stationLatitude);
					intent.putExtra("KEY_STATION_LONGITUDE", home.stationLongitude);
					intent.putExtra("KEY_STATION_NAME", home.stationName);
				}
				// The pick returns to onActivityResult with CALL_FOR_HOME, which replaces the
				// stored home row.
				startActivityForResult(intent, CALL_FOR_HOME);
			}
		});

		view.findViewById(R.id.setting_work_area).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(cmApplication, CMSingleStationSelectActivity.class);
				if (work != null) {
					intent.putExtra("KEY_STATION_ID", work.stationId);
					intent.putExtra("KEY_STATION_LATITUDE", work.stationLatitude);
					intent.putExtra("KEY_STATION_LONGITUDE", work.stationLongitude);
					intent.putExtra("KEY_STATION_NAME", work.stationName);
				}
				startActivityForResult(intent, CALL_FOR_WORK);
			}
		});

		setting_home_name = (TextView) view.findViewById(R.id.setting_home_name);
		setting_work_name = (TextView) view.findViewById(R.id.setting_work_name);
		// refresh writes into both name views, so it can run only after they have been found.
		refresh();


		// The cell control row is always hidden on this screen.
		view.findViewById(R.id.setting_cell_control).setVisibility(View.GONE);


		setting_check_update_arrow = view.findViewById(R.id.setting_check_update_arrow);
		setting_check_update_newversion = (TextView) view.findViewById(R.id.setting_check_update_newversion);
		// true keeps the arrow visible when no update is cached, so the row still offers a manual
		// check.
		updateUpdateArea(true);

		view.findViewById(R.id.setting_check_update).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A known update skips the check and hands its url to whatever activity handles
				// ACTION_VIEW.
				if (appUpdateInfoElement != null) {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(appUpdateInfoElement.url)));
				} else {
					cmMainActivity.checkAppUpdate(new TCStatusListener() {
						@Override
						public void onTCStatus(boolean status, Object object) {
							if (status) {

								// Re-reads the activity's update info after the check; with false,
								// a missing update hides the arrow and shows the up-to-date text.
								updateUpdateArea(false);

								if (appUpdateInfoElement != null) {
									AlertDialog.Builder builder = new AlertDialog.Builder(cmMainActivity);
									builder.setTitle("发现新版本程序");
									builder.setMessage("发现新版本" + appUpdateInfoElement.appVersionName + '\n');
									// When release notes exist, this second setMessage replaces
									// the version line; two notes a and b give a heading followed
									// by 1、a and 2、b, each ending in a blank line.
									if (!appUpdateInfoElement.appUpdateInfos.isEmpty()) {
										StringBuilder stringBuilder = new StringBuilder();
										stringBuilder.append("更新内容：\n\n");
										for (int i = 0; i < appUpdateInfoElement.appUpdateInfos.size(); i++) {
											stringBuilder.append(String.valueOf(i + 1) + '、' + appUpdateInfoElement.appUpdateInfos.get(i) + '\n' + '\n');
										}
										builder.setMessage(stringBuilder);
									}
									builder.setNegativeButton(android.R.string.cancel, null);
									builder.setPositiveButton("前往下载", new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(appUpdateInfoElement.url)));
										}
									}).show();
								} else {
									Toast.makeText(cmApplication, "当前版本已为最新版本！", Toast.LENGTH_SHORT).show();
								}

							} else {
								// status false means the check itself failed, as opposed to a
								// check that found no update.
								Toast.makeText(cmApplication, "检查更新失败，请稍后重试", Toast.LENGTH_SHORT).show();
							}
						}
					});
				}
			}
		});


		view.findViewById(R.id.setting_sina).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// A bound account asks for confirmation and logs out; an unbound one opens
				// CMBindActivity with BIND_TYPE SINA, and the result appears when onResume calls
				// checkWeiboStatus.
				if (cmApplication.tcApplicationAbstractClass.getTCSinaWeibo().isAuthorised())
					new AlertDialog.Builder(getActivity()).setMessage("取消微博绑定？")
							.setNegativeButton(android.R.string.cancel, null)
							.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									cmApplication.tcApplicationAbstractClass.getTCSinaWeibo().logOut(cmApplication);
									// Redraws the rows right away, because closing a dialog does
									// not resume the fragment.
									checkWeiboStatus();
								}
							}).show();
				else
					startActivity(new Intent(getActivity(), CMBindActivity.class).putExtra("BIND_TYPE", "SINA"));
			}
		});

		view.findViewById(R.id.setting_tencent).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Same flow as the Sina row, with BIND_TYPE TENCENT.
				if (cmApplication.tcApplicationAbstractClass.getTCTencentWeibo().isAuthorised())
					new AlertDialog.Builder(getActivity()).setMessage("取消微博绑定？")
							.setNegativeButton(android.R.string.cancel, null)
							.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									cmApplication.tcApplicationAbstractClass.getTCTencentWeibo().logOut(cmApplication);
									checkWeiboStatus();
								}
							}).show();
				else
					startActivity(new Intent(getActivity(), CMBindActivity.class).putExtra("BIND_TYPE", "TENCENT"));
			}
		});


		// These four views are first used by checkWeiboStatus from onResume, which runs after
		// onCreateView has returned.
		setting_sina_username = (TextView) view.findViewById(R.id.setting_sina_username);
		setting_tencent_username = (TextView) view.findViewById(R.id.setting_tencent_username);
		setting_sina_arrow = view.findViewById(R.id.setting_sina_arrow);
		setting_tencent_arrow = view.findViewById(R.id.setting_tencent_arrow);


		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		checkWeiboStatus();
	}

	/**
	 * Switches each Weibo row between an arrow when unbound and a name label when bound. The Sina
	 * name arrives later through getLogonUser's callback, and the label is cleared on unbind so
	 * the old name is dropped. The Tencent row shows a fixed bound label instead of a user name.
	 */
	private void checkWeiboStatus() {
		if (cmApplication.tcApplicationAbstractClass.getTCSinaWeibo().isAuthorised()) {
			setting_sina_arrow.setVisibility(View.GONE);
			setting_sina_username.setVisibility(View.VISIBLE);
			cmApplication.tcApplicationAbstractClass.getTCSinaWeibo().getLogonUser(getActivity().getApplicationContext(), new TCStatusListener() {
				@Override
				public void onTCStatus(boolean status, Object object) {
					// The callback's object is cast to String whatever status reports.
					String userName = (String) object;
					setting_sina_username.setText(userName);
				}
			});
		} else {
			setting_sina_arrow.setVisibility(View.VISIBLE);
			setting_sina_username.setVisibility(View.GONE);
			setting_sina_username.setText("");
		}

		if (cmApplication.tcApplicationAbstractClass.getTCTencentWeibo().isAuthorised()) {
			setting_tencent_arrow.setVisibility(View.GONE);
			setting_tencent_username.setVisibility(View.VISIBLE);
			setting_tencent_username.setText("已绑定");
		} else {
			setting_tencent_arrow.setVisibility(View.VISIBLE);
			setting_tencent_username.setVisibility(View.GONE);
		}
	}

	/**
	 * Shows the cached update when there is one. Otherwise showArrow chooses between the initial
	 * state (arrow, no text) and the after-check state (no arrow, up-to-date text).
	 */
	private void updateUpdateArea(boolean showArrow) {
		appUpdateInfoElement = cmMainActivity.getAppUpdateInfoElement();
		if (appUpdateInfoElement != null) {
			setting_check_update_arrow.setVisibility(View.VISIBLE);
			setting_check_update_newversion.setText("存在新版本" + appUpdateInfoElement.appVersionName);
		} else {
			if (showArrow) {
				setting_check_update_arrow.setVisibility(View.VISIBLE);
				setting_check_update_newversion.setText(null);
			} else {
				setting_check_update_arrow.setVisibility(View.GONE);
				setting_check_update_newversion.setText("当前版本已为最新版本");
			}
		}
	}

	/**
	 * Reloads both rows from the database on each call and overwrites home and work, so later
	 * deletes use the ids of the rows now stored.
	 */
	private void refresh() {

		home = getHome(cmApplication);
		if (home == null) {
			setting_home_name.setText(null);
		} else {
			if (TextUtils.isEmpty(home.stationName)) {  // 说明用户设置了站点
				// The name is looked up in the metro's station collection by stationId, so a saved
				// id has to exist in the current metro data.
				setting_home_name.setText(metro.stations.get(home.stationId).stationName);
			} else {  // 设置了位置
				setting_home_name.setText(home.stationName);
			}
		}

		work = getWork(cmApplication);
		if (work == null) {
			setting_work_name.setText(null);
		} else {
			if (TextUtils.isEmpty(work.stationName)) {  // 说明用户设置了站点
				setting_work_name.setText(metro.stations.get(work.stationId).stationName);
			} else {
				setting_work_name.setText(work.stationName);
			}
		}
	}

	@Override
	public int getLeftBtnWidth() {
		// The button is measured first so getMeasuredWidth reports a width even if no layout pass
		// has run yet.
		TCUtil.measureView(tc_action_bar_left_btn);
		return tc_action_bar_left_btn.getMeasuredWidth();
	}

	@Override
	public int getRightBtnWidth() {
		TCUtil.measureView(tc_action_bar_right_btn);
		return tc_action_bar_right_btn.getMeasuredWidth();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A pick closed without an answer brings no intent and changes nothing. A cancelled pick
		// with an intent still reaches the code below, and a stationId of 0 counts as no station
		// chosen.
		if (data == null) {
			return;
		}
		int stationId = data.getIntExtra("KEY_STATION_ID", 0);
		String stationName = data.getStringExtra("KEY_STATION_NAME");
		double stationLatitude = data.getDoubleExtra("KEY_STATION_LATITUDE", 0.0);
		double stationLongitude = data.getDoubleExtra("KEY_STATION_LONGITUDE", 0.0);

		// The old row is removed before the new one is written, so this path never leaves two rows
		// of one type, and a stationId of 0 just clears the setting. Example: a home stored as row
		// 5 and then picked as station 12 deletes row 5 and inserts a new row for station 12.
		if (requestCode == CALL_FOR_HOME) {
			if (home != null) {
				deleteSetting(cmApplication, home.id);
			}
			if (stationId != 0) {
				saveHome(cmApplication, stationId, stationLatitude, stationLongitude, stationName);
			}
		} else if (requestCode == CALL_FOR_WORK) {
			if (work != null) {
				deleteSetting(cmApplication, work.id);
			}
			if (stationId != 0) {
				saveWork(cmApplication, stationId, stationLatitude, stationLongitude, stationName);
			}
		}

		// Reload so home and work carry the new row ids and the names are redrawn.
		refresh();
	}


	/**
	 * Table that holds home and work rows for every metro, told apart by metroId and isHomeOrWork.
	 */
	private static final String TABLE_SETTING = "setting";

	public static void saveHome(Context context, int stationId, double stationLatitude, double stationLongitude, String stationName) {
		saveSettingData(context, true, stationId, stationLatitude, stationLongitude, stationName);
	}

	public static void saveWork(Context context, int stationId, double stationLatitude, double stationLongitude, String stationName) {
		saveSettingData(context, false, stationId, stationLatitude, stationLongitude, stationName);
	}

	/**
	 * Opens the user database, creates the setting table if it is absent, and inserts one row
	 * tagged with the current metro's metroAppId and isHomeOrWork as 1 for home or 0 for work. It
	 * never updates an existing row, so callers delete the old one first, as onActivityResult
	 * does.
	 */
	private static void saveSettingData(Context context, boolean isHomeOrWork, int stationId, double stationLatitude, double stationLongitude, String stationName) {
		SQLiteDatabase sqLiteDatabase = context.openOrCreateDatabase(CMData.CM_USER_DB_ROOT, Context.MODE_PRIVATE, null);
		sqLiteDatabase.execSQL(context.getString(R.string.cm_db_setting_table_create_if_not_exists));
		ContentValues contentValues = new ContentValues();
		contentValues.put("metroId", CMData.getInstance().getMetro().metroAppId);
		contentValues.put("isHomeOrWork", isHomeOrWork ? 1 : 0);
		contentValues.put("stationId", stationId);
		contentValues.put("stationLatitude", stationLatitude);
		contentValues.put("stationLongitude", stationLongitude);
		contentValues.put("stationName", stationName);
		sqLiteDatabase.insert(TABLE_SETTING, null, contentValues);
		sqLiteDatabase.close();
	}

	/**
	 * Deletes one row by its id through a formatted SQL string resource filled with the table name
	 * and id; the table is created first, so the delete also runs on a fresh database.
	 */
	public static void deleteSetting(Context context, int id) {
		SQLiteDatabase sqLiteDatabase = context.openOrCreateDatabase(CMData.CM_USER_DB_ROOT, Context.MODE_PRIVATE, null);
		sqLiteDatabase.execSQL(context.getString(R.string.cm_db_setting_table_create_if_not_exists));
		sqLiteDatabase.execSQL(context.getString(R.string.tc_db_delete_item_by_id, TABLE_SETTING, id));
		sqLiteDatabase.close();
	}

	public static CMSettingData getHome(Context context) {
		return getSettingData(context, true);
	}

	public static CMSettingData getWork(Context context) {
		return getSettingData(context, false);
	}

	/**
	 * Runs the select resource formatted with the current metroAppId and 1 or 0, then builds a
	 * CMSettingData from the first row only. The loop breaks after a single pass, and an empty
	 * result returns null.
	 */
	private static CMSettingData getSettingData(Context context, boolean isGetHomeOrWork) {
		CMSettingData settingData = null;
		SQLiteDatabase sqLiteDatabase = context.openOrCreateDatabase(CMData.CM_USER_DB_ROOT, Context.MODE_PRIVATE, null);
		sqLiteDatabase.execSQL(context.getString(R.string.cm_db_setting_table_create_if_not_exists));
		Cursor cursor = sqLiteDatabase.rawQuery(context.getString(R.string.cm_db_setting_table_select,
				CMData.getInstance().getMetro().metroAppId,
				isGetHomeOrWork ? 1 : 0), null);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			settingData = new CMSettingData();
			settingData.id = cursor.getInt(cursor.getColumnIndex("id"));
			settingData.isHomeOrWork = isGetHomeOrWork;
			settingData.stationId = cursor.getInt(cursor.getColumnIndex("stationId"));
			settingData.stationLatitude = cursor.getDouble(cursor.getColumnIndex("stationLatitude"));
			settingData.stationLongitude = cursor.getDouble(cursor.getColumnIndex("stationLongitude"));
			settingData.stationName = cursor.getString(cursor.getColumnIndex("stationName"));
			break;
		}
		cursor.close();
		sqLiteDatabase.close();
		return settingData;
	}

	/**
	 * Holder for one setting row. id is the database key that deleteSetting takes, and an empty
	 * stationName makes refresh look the name up by stationId.
	 */
	public static class CMSettingData {

		public int id;
		public boolean isHomeOrWork;
		public int stationId;
		public double stationLatitude;
		public double stationLongitude;
		public String stationName;

	}
}
