package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelpay.PayReq;

/**
 * Stand-in for the WeChat SDK's factory. Whether WeChat is there is answered from the package
 * manager; a share request opens WeChat when it is installed; a pay request is never paid: an
 * installed WeChat answers it, as WeChat does, by starting the app's <package>.wxapi.WXPayEntryActivity
 * with the answer "cancelled by the user" (not paid), which handleIntent reads back.
 */
public class WXAPIFactory {
	private static final String TAG = "WXAPI";
	private static final String WEIXIN_PACKAGE = "com.tencent.mm";
	private static final String EXTRA_ERR_CODE = "_wxapi_baseresp_errcode";

	/**
	 * appId is ignored here, while the SDK's handle is bound to it.
	 */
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

			// Requests go unchecked here, while the SDK's sendReq first checks the request's
			// fields and refuses a bad one.
			@Override
			public boolean sendReq(BaseReq req) {
				Log.i(TAG, "sendReq " + req.getClass().getSimpleName() + " " + req.transaction);
				if (!isWXAppInstalled()) {
					return false;
				}
				if (req instanceof PayReq) {
					String entry = appContext.getPackageName() + ".wxapi.WXPayEntryActivity";
					appContext.startActivity(new Intent().setClassName(appContext.getPackageName(), entry)
							.putExtra(EXTRA_ERR_CODE, BaseResp.ERR_USER_CANCEL)
							.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
					return true;
				}
				// A share only opens WeChat's launch screen and the message is not passed on,
				// while the SDK's hands it to WeChat.
				Intent intent = appContext.getPackageManager().getLaunchIntentForPackage(WEIXIN_PACKAGE);
				if (intent == null) {
					return false;
				}
				appContext.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
				return true;
			}

			@Override
			public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
				if (intent == null || !intent.hasExtra(EXTRA_ERR_CODE)) {
					return false;
				}
				BaseResp resp = new BaseResp();
				resp.errCode = BaseResp.ERR_USER_CANCEL; // whatever the intent says: never paid
				handler.onResp(resp);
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
