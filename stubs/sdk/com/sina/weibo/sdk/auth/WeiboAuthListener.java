/*
 * Has no onWeiboException callback, unlike the SDK's listener.
 */
package com.sina.weibo.sdk.auth;

import android.os.Bundle;

/**
 * Stand-in for the Sina Weibo SDK's sign-in listener.
 */
public interface WeiboAuthListener {

	/** values holds access_token, expires_in and uid. */
	void onComplete(Bundle values);

	void onCancel();
}
