package com.tc.cm.activity;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.view.View;
import android.webkit.WebView;

import com.tc.R;
import com.tc.TCUtil;
import com.tc.TCWebViewActivity;
import com.tc.TCWebViewFragment;
import com.tc.cm.CMApplication;

public class CMNewWelcomeActivity extends TCWebViewActivity {
	public static final String KEY_NEED_GOTO_DOWNLOAD_LIST = "KEY_NEED_GOTO_DOWNLOAD_LIST";

	/**
	 * Left empty so Back cannot leave the welcome page.
	 */
	@Override
	public void onBackPressed() {
	}

	@Override
	protected boolean onTCWebViewFragmentInit() {
		findViewById(R.id.tc_action_bar).setVisibility(View.GONE);
		// 从UA中去掉(WXInstalled)标记
		tc_simple_webview_fragment.setUserAgentString(tc_simple_webview_fragment.getUserAgentString().replace("(WXInstalled)", ""));
		tc_simple_webview_fragment.clearCache();
		tc_simple_webview_fragment.loadUrl(TCUtil.assetsFile2WebView("welcome/index.html"));
		tc_simple_webview_fragment.setTCWebViewClient(new TCWebViewFragment.TCWebViewClient(tc_simple_webview_fragment) {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				boolean ret;
				if (url.startsWith("app://removeIntro/shareStatus/")) {
					// Splitting on the whole prefix leaves an empty first element, so params[1] is
					// the status suffix; for example ".../shareStatus/1" gives "1".
					String[] params = url.split("app://removeIntro/shareStatus/");
					String showShare = params[1];
					// Only "1" shares, and only when the timeline support check passes; "0" and
					// any other value go straight on to navigation.
					if ("1".equals(showShare)) {
						if (tcApplicationAbstractClass.getTCWeiXin().isTimeLineSupport(getApplicationContext(), true)) {
							tcApplicationAbstractClass.getTCWeiXin().shareWebpage2WeiXin(CMApplication.cm_share_title,
									getString(com.tc.cm.hk.R.string.cm_share_content),
									TCUtil.bitmap2Bytes(BitmapFactory.decodeResource(getResources(), com.tc.cm.hk.R.drawable.cm_icon)),
									getString(com.tc.cm.hk.R.string.cm_share_url), false);
						}
					} else if ("0".equals(showShare)) {
					}
					if (getIntent().getBooleanExtra(KEY_NEED_GOTO_DOWNLOAD_LIST, false)) {
						startActivity(new Intent(getApplicationContext(), CMDownloadActivity.class));
					} else {
						startActivity(new Intent(getApplicationContext(), CMMainActivity.class));
						// A zero transition makes the switch to the main screen happen without
						// animation; the download-list path keeps the default transition.
						overridePendingTransition(0, 0);
					}
					finish();
					ret = true;
				} else {
					ret = super.shouldOverrideUrlLoading(view, url);
				}
				return ret;
			}
		});
		return true;
	}
}
