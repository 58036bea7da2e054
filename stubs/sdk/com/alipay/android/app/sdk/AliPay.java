/*
 * Writes each order to the log with the calling activity's class name and never opens a payment
 * screen.
 */
package com.alipay.android.app.sdk;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;

/**
 * Stand-in for the Alipay mobile payment SDK. pay() blocks like the real one and answers in its
 * result format; no payment is ever made, so the answer is always "not paid" (status 6001).
 */
public class AliPay {
	private static final String TAG = "AliPay";
	private final Activity activity;

	public AliPay(Activity activity, Handler handler) {
		this.activity = activity;
	}

	public String pay(String orderInfo) {
		Log.i(TAG, "pay from " + activity.getClass().getSimpleName() + ": " + orderInfo);
		return "resultStatus={6001};memo={支付未完成};result={}";
	}
}
