/*
 * Base web view screen that listens on the app's broadcast filter for as long as it exists. Event
 * 7 calls the onStationSelected hook and event 17 closes the screen. The receiver is registered in
 * onCreate and unregistered in onDestroy. When the screen was opened from a push, pressing back
 * launches the cover activity unless a task rooted at the main activity is still running. Each
 * resume starts push work if it has not started yet.
 */
package com.tc.cm;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.tc.TCWebViewActivity;
import com.tc.cm.activity.CMCoverActivity;
import com.tc.cm.activity.CMMainActivity;

import java.util.List;

/**
 * WebView界面基类
 */
public class CMWebViewActivity extends TCWebViewActivity {

    /**
     * 监听广播
     */
    private BroadcastReceiver cmBroadcastReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        cmBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A missing key reads as 0, which, like every other value, is ignored.
                switch (intent.getIntExtra(
                    "BROAD_CAST_EVENT_KEY", 0)) {
                    case 7:
                        // 电台页面选择电台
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
     * Empty hook that subclasses override to react to station selection.
     */
    protected void onStationSelected() {
	}

	/**
     * 点击返回键
     */
    @Override
    public void onBackPressed() {
		// The default back handling runs first. The cover is started only afterwards and only for
		// screens opened from a push.
		super.onBackPressed();
		boolean isComeFromPush = getIntent().getBooleanExtra(CMActivity.KEY_IS_COME_FROM_PUSH,false);
		if (!isComeFromPush){
			return;
		}

		ActivityManager activityManager=(ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
		// Integer.MAX_VALUE requests every running task the system will report.
		List<ActivityManager.RunningTaskInfo> runningTaskInfos = activityManager.getRunningTasks(Integer.MAX_VALUE);//获得当前运行的Task
		for (ActivityManager.RunningTaskInfo runningTaskInfo:runningTaskInfos){
			//主界面的task仍在运行时不再启动封面页
			if(runningTaskInfo.baseActivity.equals(new ComponentName(this.getPackageName(),CMMainActivity.class.getName()))){
				return;
			}
		}

		Intent cmCoverIntent = new Intent(Intent.ACTION_MAIN);
		cmCoverIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		cmCoverIntent.setClass(getApplicationContext(), CMCoverActivity.class);
		startActivity(cmCoverIntent);
	}

    @Override
    protected void onDestroy() {
        // Nulling the field after unregistering prevents a second unregister call.
        if (cmBroadcastReceiver != null) {
            unregisterReceiver(cmBroadcastReceiver);
            cmBroadcastReceiver = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        // Checked on every resume, so push work restarts whenever it is not running.
        if (!CMApplication.isBPushStartWork()) {
            CMApplication.startWorkBPush(getApplicationContext());
        }
        super.onResume();
    }
}
