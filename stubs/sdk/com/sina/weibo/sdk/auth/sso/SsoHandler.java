package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.sina.weibo.sdk.auth.WeiboAuthListener;

/**
 * Stand-in for the Sina Weibo SDK's single sign-on through the Weibo client. Sign-in is refused:
 * the listener is told at once that the sign-in was cancelled, so no Weibo screen ever answers
 * authorizeCallBack.
 */
public class SsoHandler {
	private static final String TAG = "SsoHandler";
	private final Activity activity;

	public SsoHandler(Activity activity) {
		this.activity = activity;
	}

	public void authorize(WeiboAuthListener listener) {
		Log.i(TAG, "authorize refused for " + activity.getClass().getSimpleName());
		listener.onCancel();
	}

	/**
	 * Only logs; the SDK's passes the Weibo client's answer on to the listener.
	 */
	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
		Log.i(TAG, "authorizeCallBack " + requestCode + " " + resultCode);
	}
}
