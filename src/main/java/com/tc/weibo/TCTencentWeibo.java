package com.tc.weibo;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;

import com.tc.R;
import com.tc.TCStatusListener;
import com.tc.TCUtil;
import com.tc.net.TCNetUtil;

import org.json.JSONObject;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * 腾讯微博：OAuth2授权（网页直接返回access token）、发微博。授权信息存在SharedPreferences中
 */
public class TCTencentWeibo extends TCWeibo {
	/**
	 * 腾讯微博开放平台给本app的App Key（未配置，为空）
	 */
	private static final String APP_KEY = "";
	private static final String REDIRECT_URL = "https://open.t.qq.com/cgi-bin/oauth2/default.html";
	private static final String AUTHORIZE_URL = "https://open.t.qq.com/cgi-bin/oauth2/authorize";
	private static final String ADD_URL = "https://open.t.qq.com/api/t/add";
	private static final String ADD_PIC_URL = "https://open.t.qq.com/api/t/add_pic";

	private static final String KEY_OPENID = "openid";

	public TCTencentWeibo(Context context) {
		super(context, "TC_TENCENT_WEIBO");
	}

	/**
	 * @return 授权页地址，授权后跳回的地址直接带access token
	 */
	public String getQuickAccessTokenUrl() {
		return AUTHORIZE_URL + "?client_id=" + APP_KEY + "&response_type=token&redirect_uri="
				+ Uri.encode(REDIRECT_URL);
	}

	public boolean isRedirectUrl(String url) {
		return url != null && url.startsWith(REDIRECT_URL);
	}

	/**
	 * 从跳回地址（#access_token=..&expires_in=..&openid=..）中保存授权
	 */
	public void setAuthorizeCode(Activity activity, String url, TCStatusListener tcStatusListener) {
		Uri uri = Uri.parse(url);
		// The token comes in the fragment; the parameters are read the same way as a query.
		Uri parameters = Uri.parse("?" + (uri.getFragment() != null ? uri.getFragment() : uri.getQuery()));
		String accessToken = parameters.getQueryParameter(KEY_ACCESS_TOKEN);
		long expiresIn;
		try {
			expiresIn = Long.parseLong(parameters.getQueryParameter("expires_in"));
		} catch (NumberFormatException e) {
			expiresIn = 0;
		}
		if (TextUtils.isEmpty(accessToken) || expiresIn <= 0) {
			tcStatusListener.onTCStatus(false, null);
			return;
		}
		saveToken(accessToken, expiresIn, KEY_OPENID, parameters.getQueryParameter(KEY_OPENID));
		tcStatusListener.onTCStatus(true, null);
	}

	/**
	 * 发一条微博，结果在UI线程回调；未授权时直接回调失败
	 * 
	 * @param isSync 是否同步到QQ空间
	 * @param picPath 配图，为null或不存在时只发文字
	 */
	public void sendWeibo(final String text, final boolean isSync, final double latitude, final double longitude,
			final String picPath, final TCStatusListener tcStatusListener) {
		if (!isAuthorised()) {
			tcStatusListener.onTCStatus(false, context.getString(R.string.tc_access_token_invalid));
			return;
		}
		final SharedPreferences preferences = getPreferences(context);
		new Thread() {
			@Override
			public void run() {
				Map<String, Object> params = new HashMap<String, Object>();
				params.put("oauth_consumer_key", APP_KEY);
				params.put(KEY_ACCESS_TOKEN, preferences.getString(KEY_ACCESS_TOKEN, ""));
				params.put(KEY_OPENID, preferences.getString(KEY_OPENID, ""));
				params.put("oauth_version", "2.a");
				params.put("scope", "all");
				params.put("format", "json");
				params.put("content", text);
				params.put("syncflag", isSync ? "0" : "1");
				if (latitude != 0 || longitude != 0) {
					params.put("latitude", String.valueOf(latitude));
					params.put("longitude", String.valueOf(longitude));
				}
				String url = ADD_URL;
				if (TCUtil.isFileExist(picPath)) {
					params.put("pic", new File(picPath));
					url = ADD_PIC_URL;
				}
				JSONObject jsonObject = TCNetUtil.readJSON(TCNetUtil.httpPost2InputStream(url, params, false));
				post(tcStatusListener, jsonObject != null && jsonObject.optInt("ret", -1) == 0,
						jsonObject == null ? null : jsonObject.optString("msg", null));
			}
		}.start();
	}
}
