/*
 * Far fewer calls than the SDK's handle, which also has openWXApp and unregisterApp.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;

/**
 * Stand-in for the WeChat SDK's API handle (made by WXAPIFactory).
 */
public interface IWXAPI {

	boolean registerApp(String appId);

	boolean isWXAppInstalled();

	/** The SDK level the installed WeChat supports; 0 when WeChat is not installed. */
	int getWXAppSupportAPI();

	boolean sendReq(BaseReq req);

	/**
	 * Hands the answer WeChat sent to the app's entry activity (its intent) to the handler.
	 * @return false when the intent holds no answer
	 */
	boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}
