/*
 * Receives the WeChat payment result. onCreate passes the launching intent to the app's WeChat
 * API, which delivers the response to onResp, and then finishes at once. onResp records "success"
 * or the numeric error code in CMWebAppActivity.payResult.
 */
package com.tc.cm.hk.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.tc.cm.CMApplication;
import com.tc.cm.activity.CMWebAppActivity;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;

/**
 * 微信支付的结果由微信交给 &lt;包名&gt;.wxapi.WXPayEntryActivity： 记到 CMWebAppActivity.payResult，
 * 回到支付页（onResume）时告诉页面
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((CMApplication) getApplication()).tcApplicationAbstractClass.getTCWeiXin().handleIntent(getIntent(), this);
		finish();
	}

	@Override
	public void onResp(BaseResp resp) {
		CMWebAppActivity.payResult = resp.errCode == BaseResp.ERR_OK ? "success" : String.valueOf(resp.errCode);
	}
}
