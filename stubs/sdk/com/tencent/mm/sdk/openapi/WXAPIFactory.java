package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelpay.PayReq;

/**
 * Stand-in for the WeChat SDK's factory. Whether WeChat is there is answered from the package
 * manager; a share request opens WeChat when it is installed; a pay request is never paid.
 */
public class WXAPIFactory {
	private static final String TAG = "WXAPI";
	private static final String WEIXIN_PACKAGE = "com.tencent.mm";

	public static IWXAPI createWXAPI(final Context context, final String appId) {
		final Context appContext = context.getApplicationContext();
		return new IWXAPI() {

			@Override
			public boolean registerApp(String id) {
				Log.i(TAG, "registerApp " + id);
				return isWXAppInstalled();
			}

			@Override
			public boolean isWXAppInstalled() {
				return getPackageInfo() != null;
			}

			@Override
			public int getWXAppSupportAPI() {
				PackageInfo packageInfo = getPackageInfo();
				return packageInfo == null ? 0 : packageInfo.versionCode;
			}

			@Override
			public boolean sendReq(BaseReq req) {
				Log.i(TAG, "sendReq " + req.getClass().getSimpleName() + " " + req.transaction);
				if (req instanceof PayReq || !isWXAppInstalled()) {
					return false;
				}
				Intent intent = appContext.getPackageManager().getLaunchIntentForPackage(WEIXIN_PACKAGE);
				if (intent == null) {
					return false;
				}
				appContext.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
				return true;
			}

			private PackageInfo getPackageInfo() {
				try {
					return appContext.getPackageManager().getPackageInfo(WEIXIN_PACKAGE, 0);
				} catch (PackageManager.NameNotFoundException e) {
					return null;
				}
			}
		};
	}
}
