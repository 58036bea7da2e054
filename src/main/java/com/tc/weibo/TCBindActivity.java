/*
 * Binds a Sina or Tencent microblog account, chosen by the BIND_TYPE intent extra. onCreate clears
 * cookies and builds one status listener that is shared by every authorization path. If the
 * network is available, onTCWebViewFragmentInit starts authorization: Sina uses single sign-on
 * when its client is installed, and otherwise an authorize page is loaded in the web view. The web
 * client watches each page start for the provider's redirect URL and hands that URL to the
 * provider with the status listener. Success is passed to the subclass through onBindSuccess, and
 * failure closes the activity with RESULT_CANCELED.
 */
package com.tc.weibo;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.widget.Toast;

import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.tc.R;
import com.tc.TCStatusListener;
import com.tc.TCUtil;
import com.tc.TCWebViewActivity;
import com.tc.TCWebViewFragment;

public abstract class TCBindActivity extends TCWebViewActivity {

    /**
     * Intent extra key. Only "SINA" and "TENCENT" are recognised; any other value loads nothing
     * and leaves weiboName null.
     */
    public static final String BIND_TYPE = "BIND_TYPE"; // 绑定微博类型
    /**
     * Inserted into the success and failure toasts. It stays null when BIND_TYPE matches neither
     * provider.
     */
    private String weiboName; // 绑定微博名称
    private SsoHandler ssoHandler;
    private TCStatusListener tcStatusListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // createInstance is needed before CookieManager on older Android versions. Removing all
        // cookies means the authorization page starts without session cookies from an earlier
        // login.
        CookieSyncManager.createInstance(this);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookie();

        if ("SINA".equals(getIntent().getStringExtra(BIND_TYPE))) {
            weiboName = getString(R.string.tc_sina_weibo);
        } else if ("TENCENT".equals(getIntent()
                .getStringExtra(BIND_TYPE))) {
            weiboName = getString(R.string.tc_tencent_weibo);
        }

        // Passed to SSO and to both redirect handlers, so all of them finish through the same
        // success or failure path.
        tcStatusListener = new TCStatusListener() {

            @Override
            public void onTCStatus(boolean isSuccess, Object response) {
                if (isSuccess) {
                    onBindSuccess();
                } else
                    doNormalFailed();
            }
        };
    }

    /**
     * Called on successful authorization. The progress dialog is still showing and the activity is
     * still open, so the subclass decides when to close it, for example by calling
     * doNormalSuccess.
     */
    protected abstract void onBindSuccess();

    @Override
    protected boolean onTCWebViewFragmentInit() {
        // When offline, a dialog is shown instead, and pressing OK closes the activity.
        if (TCUtil.isNetAvailable(getApplicationContext())) {
            tc_simple_webview_fragment
                    .setTCWebViewClient(new TCWebViewFragment.TCWebViewClient(
                            tc_simple_webview_fragment) {
                        @Override
                        public void onPageStarted(WebView view, String url,
                                                  Bitmap favicon) {
                            super.onPageStarted(view, url, favicon);

                            // The extra is read again on every page start. Only a URL that the
                            // chosen provider recognises as its redirect stops the load.
                            if ("SINA"
                                    .equals(getIntent().getStringExtra(BIND_TYPE))) {
                                // 判断是否是sina授权回调地址
                                if (tcApplicationAbstractClass.getTCSinaWeibo()
                                        .isRedirectUrl(url)) {
                                    setProgressDialog(true);
                                    // The provider extracts the code from the redirect URL and
                                    // reports the result to tcStatusListener.
                                    tcApplicationAbstractClass.getTCSinaWeibo()
                                            .setAuthorizeCode(
                                                    TCBindActivity.this, url,
                                                    tcStatusListener);
                                    // Stops the web view from loading the redirect URL itself once
                                    // the code has been taken.
                                    tc_simple_webview_fragment.stopLoading();
                                }
                            } else if ("TENCENT"
                                    .equals(getIntent().getStringExtra(BIND_TYPE))) {
                                // 判断是否是tencent授权回调地址
                                if (tcApplicationAbstractClass
                                        .getTCTencentWeibo().isRedirectUrl(url)) {
                                    setProgressDialog(true);
                                    tcApplicationAbstractClass
                                            .getTCTencentWeibo()
                                            .setAuthorizeCode(
                                                    TCBindActivity.this, url,
                                                    tcStatusListener);
                                    tc_simple_webview_fragment.stopLoading();
                                }
                            }
                        }
                    });

            if ("SINA"
                    .equals(getIntent().getStringExtra(BIND_TYPE))) {
                if (tcApplicationAbstractClass.getTCSinaWeibo()
                        .isSinaClientInstalled(getApplicationContext())) {
                    // The handler is kept so that onActivityResult can pass the client's reply
                    // back to it.
                    ssoHandler = tcApplicationAbstractClass.getTCSinaWeibo()
                            .doSSO(this, tcStatusListener);
                } else {
                    // Without the Sina client, the authorization runs inside the web view and ends
                    // at the redirect check above.
                    tc_simple_webview_fragment
                            .loadUrl(tcApplicationAbstractClass
                                    .getTCSinaWeibo().getAuthorizeUrl());
                }
            } else if ("TENCENT"
                    .equals(getIntent().getStringExtra(BIND_TYPE))) {
                // Tencent always uses the web view path.
                tc_simple_webview_fragment
                        .loadUrl(tcApplicationAbstractClass.getTCTencentWeibo()
                                .getQuickAccessTokenUrl());
            }
        } else {
            new AlertDialog.Builder(this)
                    .setTitle(android.R.string.dialog_alert_title)
                    .setMessage("当前网络不可用，请稍后再尝试绑定")
                    .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    finish();
                                }
                            }).show();
        }
        // Returns true in every branch, including the offline dialog.
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // SSO 授权回调
        if (ssoHandler != null) {
            // The result is forwarded only when SSO was started, that is, Sina with its client
            // installed.
            ssoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
    }

    /**
     * Uses the shared progress dialog of tcActivityAbstractClass, so show and dismiss apply to the
     * same dialog.
     */
    protected void setProgressDialog(boolean isShow) {
        if (isShow) {
            tcActivityAbstractClass.getProgressDialog().show();
        } else {
            tcActivityAbstractClass.getProgressDialog().dismiss();
        }
    }

    private void showToast(boolean isSuccess) {
        if (isSuccess) {
            Toast.makeText(
                    getApplicationContext(),
                    getString(R.string.tc_bind_success,
                            weiboName), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(
                    getApplicationContext(),
                    getString(R.string.tc_bind_failed, weiboName),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Not called in this class; a subclass can use it from onBindSuccess to close with RESULT_OK.
     */
    protected void doNormalSuccess() {
        setProgressDialog(false);
        setResult(RESULT_OK);
        showToast(true);
        finish();
    }

    /**
     * Called for every failed status report. It closes the activity with RESULT_CANCELED after
     * dismissing the dialog and showing the failure toast.
     */
    protected void doNormalFailed() {
        setProgressDialog(false);
        setResult(RESULT_CANCELED);
        showToast(false);
        finish();
    }
}
