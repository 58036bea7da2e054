package com.tc.weibo;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.tc.R;
import com.tc.TCStatusListener;
import com.tc.TCUtil;
import com.tc.net.TCNetUtil;

import org.json.JSONObject;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * 新浪微博：OAuth2授权（网页或客户端SSO）、发微博、取登录用户名。授权信息存在SharedPreferences中
 */
public class TCSinaWeibo extends TCWeibo {
	/**
	 * 新浪微博开放平台给本app的App Key和App Secret（未配置，为空）
	 */
	private static final String APP_KEY = "";
	private static final String APP_SECRET = "";
	private static final String REDIRECT_URL = "https://api.weibo.com/oauth2/default.html";
	private static final String AUTHORIZE_URL = "https://api.weibo.com/oauth2/authorize";
	private static final String ACCESS_TOKEN_URL = "https://api.weibo.com/oauth2/access_token";
	private static final String UPDATE_URL = "https://api.weibo.com/2/statuses/update.json";
	private static final String UPLOAD_URL = "https://upload.api.weibo.com/2/statuses/upload.json";
	private static final String USER_SHOW_URL = "https://api.weibo.com/2/users/show.json";
	private static final String SINA_PACKAGE = "com.sina.weibo";

	private static final String KEY_UID = "uid";
	private static final String KEY_USER_NAME = "user_name";

	public TCSinaWeibo(Context context) {
		super(context, "TC_SINA_WEIBO");
	}

	public String getAuthorizeUrl() {
		return AUTHORIZE_URL + "?client_id=" + APP_KEY + "&redirect_uri=" + Uri.encode(REDIRECT_URL)
				+ "&response_type=code&display=mobile";
	}

	/**
	 * @return url是否是授权页跳回的地址
	 */
	public boolean isRedirectUrl(String url) {
		return url != null && url.startsWith(REDIRECT_URL);
	}

	/**
	 * 用授权页跳回地址中的code换取access token，结果在UI线程回调
	 */
	public void setAuthorizeCode(Activity activity, String url, final TCStatusListener tcStatusListener) {
		final String code = Uri.parse(url).getQueryParameter("code");
		if (TextUtils.isEmpty(code)) {
			// 用户拒绝授权时跳回地址只带error
			tcStatusListener.onTCStatus(false, Uri.parse(url).getQueryParameter("error"));
			return;
		}
		new Thread() {
			@Override
			public void run() {
				Map<String, Object> params = new HashMap<String, Object>();
				params.put("client_id", APP_KEY);
				params.put("client_secret", APP_SECRET);
				params.put("grant_type", "authorization_code");
				params.put("code", code);
				params.put("redirect_uri", REDIRECT_URL);
				JSONObject jsonObject = TCNetUtil.readJSON(TCNetUtil.httpPost2InputStream(ACCESS_TOKEN_URL, params, false));
				boolean status = jsonObject != null && saveToken(jsonObject.optString(KEY_ACCESS_TOKEN),
						jsonObject.optString("expires_in"), jsonObject.optString(KEY_UID));
				post(tcStatusListener, status, null);
			}
		}.start();
	}

	public boolean isSinaClientInstalled(Context context) {
		try {
			context.getPackageManager().getPackageInfo(SINA_PACKAGE, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * 通过新浪微博客户端授权，调用者须把onActivityResult交给返回的SsoHandler
	 */
	public SsoHandler doSSO(Activity activity, final TCStatusListener tcStatusListener) {
		SsoHandler ssoHandler = new SsoHandler(activity);
		ssoHandler.authorize(new WeiboAuthListener() {
			@Override
			public void onComplete(Bundle values) {
				tcStatusListener.onTCStatus(saveToken(values.getString(KEY_ACCESS_TOKEN),
						values.getString("expires_in"), values.getString(KEY_UID)), null);
			}

			@Override
			public void onCancel() {
				tcStatusListener.onTCStatus(false, null);
			}
		});
		return ssoHandler;
	}

	/**
	 * 发一条微博，结果在UI线程回调；未授权时直接回调失败
	 * 
	 * @param isSync 新浪微博不用（腾讯微博表示是否同步到QQ空间）
	 * @param picPath 配图，为null或不存在时只发文字
	 */
	public void sendWeibo(final String text, boolean isSync, final double latitude, final double longitude,
			final String picPath, final TCStatusListener tcStatusListener) {
		if (!isAuthorised()) {
			tcStatusListener.onTCStatus(false, context.getString(R.string.tc_access_token_invalid));
			return;
		}
		final String accessToken = getPreferences(context).getString(KEY_ACCESS_TOKEN, null);
		new Thread() {
			@Override
			public void run() {
				Map<String, Object> params = new HashMap<String, Object>();
				params.put(KEY_ACCESS_TOKEN, accessToken);
				params.put("status", text);
				if (latitude != 0 || longitude != 0) {
					params.put("lat", String.valueOf(latitude));
					params.put("long", String.valueOf(longitude));
				}
				String url = UPDATE_URL;
				if (TCUtil.isFileExist(picPath)) {
					params.put("pic", new File(picPath));
					url = UPLOAD_URL;
				}
				JSONObject jsonObject = TCNetUtil.readJSON(TCNetUtil.httpPost2InputStream(url, params, false));
				boolean status = jsonObject != null && jsonObject.has("id");
				post(tcStatusListener, status, jsonObject == null ? null : jsonObject.optString("error", null));
			}
		}.start();
	}

	/**
	 * 取登录用户的昵称，在UI线程回调（object为昵称，取不到时为上次取到的昵称）
	 */
	public void getLogonUser(final Context context, final TCStatusListener tcStatusListener) {
		final SharedPreferences preferences = getPreferences(context);
		final String url = USER_SHOW_URL + "?access_token=" + preferences.getString(KEY_ACCESS_TOKEN, "")
				+ "&uid=" + preferences.getString(KEY_UID, "");
		new Thread() {
			@Override
			public void run() {
				JSONObject jsonObject = TCNetUtil.readJSON(TCNetUtil.httpGet2InputStream(url, null, false));
				String userName = jsonObject == null ? null : jsonObject.optString("screen_name", null);
				if (userName != null) {
					preferences.edit().putString(KEY_USER_NAME, userName).commit();
					post(tcStatusListener, true, userName);
				} else {
					post(tcStatusListener, false, preferences.getString(KEY_USER_NAME, null));
				}
			}
		}.start();
	}

	private boolean saveToken(String accessToken, String expiresIn, String uid) {
		if (TextUtils.isEmpty(accessToken)) {
			return false;
		}
		try {
			saveToken(accessToken, Long.parseLong(expiresIn), KEY_UID, uid);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}
}
