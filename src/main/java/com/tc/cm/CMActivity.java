/*
 * Base activity for the app's screens. It caches the application, registers a receiver for the app
 * broadcast filter in onCreate and unregisters it in onDestroy. Broadcast event 7 calls the
 * onStationSelected hook and event 17 finishes the activity. Back from an activity opened with
 * KEY_IS_COME_FROM_PUSH reopens the cover activity when no running task has CMMainActivity as its
 * base. onResume starts push work if it is not running yet.
 */
package com.tc.cm;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.tc.TCActivity;
import com.tc.cm.activity.CMCoverActivity;
import com.tc.cm.activity.CMMainActivity;

import java.util.List;

public class CMActivity extends TCActivity {
	public CMApplication cmApplication;
	private CMProgressDialog cmProgressDialog;
	private BroadcastReceiver cmBroadcastReceiver;

	public static final String KEY_IS_COME_FROM_PUSH = "KEY_IS_COME_FROM_PUSH";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		cmApplication = (CMApplication) getApplication();
		cmBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// A missing extra reads as 0, which matches no case and is ignored.
				int broadcastEvent = intent.getIntExtra(
						"BROAD_CAST_EVENT_KEY", 0);
				switch (broadcastEvent) {
				case 7:
					onStationSelected();
					break;
				case 17:
					finish();
					break;
				}
			}
		};
		registerReceiver(cmBroadcastReceiver, new IntentFilter(
				CMApplication.BROAD_CAST_FILTER));
	}

	/**
	 * One dialog is created lazily per activity, and its message is reset to null on every call.
	 */
	public CMProgressDialog getCMProgressDialog() {
		if (cmProgressDialog == null) {
			cmProgressDialog = new CMProgressDialog(this);
		}
		cmProgressDialog.setMessage(null);
		return cmProgressDialog;
	}

	@Override
	public void onBackPressed() {
		// The default back handling runs first; only push-launched activities go on.
		super.onBackPressed();
		if (!getIntent().getBooleanExtra(KEY_IS_COME_FROM_PUSH, false)) {
			return;
		}
		ActivityManager mActivityManager = ((ActivityManager) getSystemService(ACTIVITY_SERVICE));
		List<ActivityManager.RunningTaskInfo> runningTaskInfos = mActivityManager
				.getRunningTasks(Integer.MAX_VALUE);
		// If any running task has CMMainActivity as its base, nothing more is started.
		for (ActivityManager.RunningTaskInfo runningTaskInfo : runningTaskInfos) {
			if (runningTaskInfo.baseActivity.equals(new ComponentName(
					getPackageName(), CMMainActivity.class.getName()))) {
				return;
			}
		}
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.setClass(cmApplication, CMCoverActivity.class);
		startActivity(intent);
	}

	@Override
	protected void onDestroy() {
		if (cmBroadcastReceiver != null) {
			unregisterReceiver(cmBroadcastReceiver);
			cmBroadcastReceiver = null;
		}
		super.onDestroy();
	}

	/**
	 * Empty here; subclasses can override it to react to broadcast event 7.
	 */
	protected void onStationSelected() {

	}

	@Override
	protected void onResume() {
		// Push work is checked on every resume, before the superclass runs.
		if (!CMApplication.isBPushStartWork()) {
			CMApplication.startWorkBPush(getApplicationContext());
		}
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}
}
