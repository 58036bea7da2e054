/*
 * Stores and checks the sign-in state of two weibo subclasses. saveToken writes the access token,
 * an absolute expiry in milliseconds and the user id into one private SharedPreferences file named
 * by the subclass. isAuthorised reads the token and expiry back, logOut empties the file, and post
 * hands results to a listener on the main thread.
 */
package com.tc.weibo;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.tc.TCStatusListener;

/**
 * 新浪微博与腾讯微博共用：授权信息（access token、过期时间和用户id）存在各自的SharedPreferences中，结果在UI线程回调
 */
abstract class TCWeibo {
	static final String KEY_ACCESS_TOKEN = "access_token";
	private static final String KEY_EXPIRES_TIME = "expires_time";

	final Context context;
	private final String preferencesName;
	/**
	 * Bound to the main looper, so post always runs the listener on the UI thread, whatever thread
	 * calls it.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	TCWeibo(Context context, String preferencesName) {
		// Keeps the application context, so the object never holds on to the activity it was made
		// from.
		this.context = context.getApplicationContext();
		this.preferencesName = preferencesName;
	}

	/**
	 * @return 是否有未过期的授权
	 */
	public boolean isAuthorised() {
		SharedPreferences preferences = getPreferences(context);
		// If no expiry was ever saved it reads as 0, so a token alone never counts as authorised.
		return !TextUtils.isEmpty(preferences.getString(KEY_ACCESS_TOKEN, null))
				&& preferences.getLong(KEY_EXPIRES_TIME, 0) > System.currentTimeMillis();
	}

	public void logOut(Context context) {
		// Clears every key in the file, the user id as well; commit writes synchronously before
		// returning.
		getPreferences(context).edit().clear().commit();
	}

	SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
	}

	/**
	 * @param expiresIn 授权的有效期，秒
	 * @param idKey 用户id存放的键
	 */
	void saveToken(String accessToken, long expiresIn, String idKey, String id) {
		// The expiry is saved as wall-clock time, not as a duration: expiresIn 7200 saved at time
		// t stores t + 7 200 000 ms. The multiplication is done in long, so large values do not
		// wrap.
		getPreferences(context).edit().putString(KEY_ACCESS_TOKEN, accessToken)
				.putLong(KEY_EXPIRES_TIME, System.currentTimeMillis() + expiresIn * 1000).putString(idKey, id).commit();
	}

	void post(final TCStatusListener tcStatusListener, final boolean status, final Object object) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				tcStatusListener.onTCStatus(status, object);
			}
		});
	}
}
