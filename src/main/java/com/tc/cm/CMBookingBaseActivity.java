/*
 * Serves as the base for the booking screens. Each instance registers a receiver in onCreate that
 * finishes it when the package-scoped finish broadcast arrives, and unregisters it in onDestroy.
 * It also hands out one cached progress dialog per activity.
 */
package com.tc.cm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

/**
 * 预订流程（预订、确认订单、完成预订）的基类：收到 <包名>.onfinishAllBookingActivity 时全部关闭
 */
public class CMBookingBaseActivity extends CMActivity {

	private BroadcastReceiver finishAllBookingReceiver;
	private CMProgressDialog bookingProgressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		finishAllBookingReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				finish();
			}
		};
		// Every open booking screen registers the same action, so one broadcast finishes all of
		// them at once.
		registerReceiver(finishAllBookingReceiver, new IntentFilter(getPackageName() + ".onfinishAllBookingActivity"));
	}

	/**
	 * 预订页先设置提示再另取一次对话框显示， 所以这里不清空提示
	 */
	@Override
	public CMProgressDialog getCMProgressDialog() {
		if (bookingProgressDialog == null) {
			bookingProgressDialog = new CMProgressDialog(this);
		}
		return bookingProgressDialog;
	}

	@Override
	protected void onDestroy() {
		if (finishAllBookingReceiver != null) {
			unregisterReceiver(finishAllBookingReceiver);
			finishAllBookingReceiver = null;
		}
		super.onDestroy();
	}
}
