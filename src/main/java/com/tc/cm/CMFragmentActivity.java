/*
 * Base for the app's screens: each instance registers a receiver for
 * CMApplication.BROAD_CAST_FILTER in onCreate and unregisters it in onDestroy, acting on the event
 * code in the BROAD_CAST_EVENT_KEY extra. Event 7 calls onStationSelected, which subclasses
 * override, while event 17 finishes every screen except CMMainActivity, which instead gets
 * showMid(1) after a delay. It also keeps one lazily built progress dialog and restarts the launch
 * flow when a screen opened from a push is left with no main screen running. Its exit method stops
 * the services and clears application data.
 */
package com.tc.cm;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.tc.TCFragmentActivity;
import com.tc.cm.activity.CMCoverActivity;
import com.tc.cm.activity.CMMainActivity;

import java.util.Iterator;
import java.util.List;

/**
 * Base activity that listens for application broadcasts and provides
 * common helpers such as {@link #getCMProgressDialog()} and {@link #exit()}.
 * 
 */
public class CMFragmentActivity extends TCFragmentActivity {

    private BroadcastReceiver cmBroadcastReceiver;

    protected CMApplication cmApplication;

    private CMProgressDialog cmProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        cmApplication = (CMApplication) getApplication();

        cmBroadcastReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // A missing extra yields 0, which matches no case and is ignored.
                int broadcastEvent = intent.getIntExtra("BROAD_CAST_EVENT_KEY", 0);
                switch (broadcastEvent) {
                    case 7: // station selected
                        onStationSelected();
                        break;
                    case 17: // finish all
                        if (CMFragmentActivity.this instanceof CMMainActivity) {
                            // The Handler is created inside onReceive, which runs on the main
                            // thread here, so handleMessage also runs there, 500 ms later.
                            new Handler() {

                                @Override
                                public void handleMessage(Message msg) {
                                    ((CMMainActivity) CMFragmentActivity.this).showMid(1);
                                }

                            }.sendEmptyMessageDelayed(0, 500);
                        }
                        else {
                            finish();
                        }
                        break;
                    default:
                        break;
                }
            }
        };
        registerReceiver(cmBroadcastReceiver, new IntentFilter(CMApplication.BROAD_CAST_FILTER));
    }

    public CMProgressDialog getCMProgressDialog() {
        if (cmProgressDialog == null) {
            // Created once per activity and reused on later calls.
            cmProgressDialog = new CMProgressDialog(this);
        }
        // The message is cleared on every call, so each caller sets its own text and never
        // inherits the previous one.
        cmProgressDialog.setMessage(null);
        return cmProgressDialog;
    }

    protected void onStationSelected() {
        // Do nothing, should be overridden
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Only screens launched with KEY_IS_COME_FROM_PUSH set may reopen the app after the
        // default back handling has run.
        if (getIntent().getBooleanExtra(CMActivity.KEY_IS_COME_FROM_PUSH, false)) {
            final ActivityManager myManager = (ActivityManager) this.getSystemService(ACTIVITY_SERVICE);
            final List<ActivityManager.RunningTaskInfo> runningTaskInfos = myManager
                    .getRunningTasks(Integer.MAX_VALUE);
            for (ActivityManager.RunningTaskInfo runningTaskInfo : runningTaskInfos) {
                if (runningTaskInfo.baseActivity.equals(new ComponentName(getPackageName(),
                        CMMainActivity.class.getName()))) {
                    return;// Do not reinflate the home activity if already exists
                }
            }

            // Starts CMCoverActivity as a launcher entry, so the app begins again from its cover
            // screen.
            final Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.setClass(cmApplication, CMCoverActivity.class);
            startActivity(intent);
        }
    }

    protected void onDestroy() {
        if (cmBroadcastReceiver != null) {
            unregisterReceiver(cmBroadcastReceiver);
            // Nulled after unregistering, so the receiver is never unregistered twice.
            cmBroadcastReceiver = null;
        }
        super.onDestroy();
    }
    
    @Override
    protected void onResume() {
        // Starts push work on each resume if it is not already running, before the superclass's
        // onResume.
        if (!CMApplication.isBPushStartWork()) {
            CMApplication.startWorkBPush(getApplicationContext());
        }
    	super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    public void exit() {
        // Releases notices and stops both services before clearing the route and business data,
        // then closes this screen.
        CMOperationsNotice.getInstance().release();
        stopService(new Intent(this, CMService.class));
        stopService(new Intent(this, CMDownloadService.class));

        cmApplication.setRouteEmpty();
        cmApplication.clearBusinessData();

        finish();
    }
}
