/*
 * Walks both weibo clients through the bind screen, using the application's shared
 * TCApplicationAbstractClass. A send while unauthorised is expected to report failure at once.
 * CMBindActivity then loads Sina's authorize URL and treats a redirect carrying
 * error=access_denied as a refusal. Tencent's quick token URL, redirected with an access_token,
 * authorises the client until logOut.
 */
package com.tc.weibo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.tc.R;
import com.tc.TCApplicationAbstractClass;
import com.tc.TCStatusListener;
import com.tc.cm.activity.CMBindActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TCWeiboTest {
	private TCApplicationAbstractClass app;
	/**
	 * Boolean stays null until the callback runs; assertFalse unboxes it, so a callback not yet
	 * made fails the test with a NullPointerException.
	 */
	private Boolean sent;

	@Before
	public void setUp() {
		// The cast requires the test application to be CMApplication and throws ClassCastException
		// otherwise.
		app = ((com.tc.cm.CMApplication) RuntimeEnvironment.getApplication()).tcApplicationAbstractClass;
	}

	@Test
	public void unauthorisedWeiboGoesThroughTheBindScreen() {
		TCSinaWeibo sina = app.getTCSinaWeibo();
		assertFalse(sina.isAuthorised());
		sina.sendWeibo("text", false, 0, 0, null, new TCStatusListener() {
			@Override
			public void onTCStatus(boolean status, Object object) {
				sent = status;
			}
		});
		assertFalse(sent);

		// Sina: the bind screen shows the authorize page; the user refuses there
		CMBindActivity bind = bind("SINA");
		WebView webView = (WebView) bind.findViewById(R.id.tc_webview);
		assertEquals(sina.getAuthorizeUrl(), shadowOf(webView).getLastLoadedUrl());
		// Calls the WebView's client directly to play the redirect; Robolectric's WebView loads no
		// page.
		shadowOf(webView).getWebViewClient().onPageStarted(webView,
				"https://api.weibo.com/oauth2/default.html?error=access_denied", null);
		assertTrue(bind.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(bind).getResultCode());
		// A refusal finishes the screen with RESULT_CANCELED and shows the bind-failed toast
		// naming the service.
		assertEquals(bind.getString(R.string.tc_bind_failed, "新浪微博"), ShadowToast.getTextOfLatestToast());
		assertFalse(sina.isAuthorised());

		// Tencent: the authorize page hands back a token
		TCTencentWeibo tencent = app.getTCTencentWeibo();
		bind = bind("TENCENT");
		webView = (WebView) bind.findViewById(R.id.tc_webview);
		assertEquals(tencent.getQuickAccessTokenUrl(), shadowOf(webView).getLastLoadedUrl());
		shadowOf(webView).getWebViewClient().onPageStarted(webView,
				"https://open.t.qq.com/cgi-bin/oauth2/default.html#access_token=T0&expires_in=3600&openid=O1", null);
		// The token, expiry and openid arrive in the URL fragment after #, not in the query
		// string.
		assertEquals(Activity.RESULT_OK, shadowOf(bind).getResultCode());
		assertTrue(tencent.isAuthorised());
		tencent.logOut(bind);
		assertFalse(tencent.isAuthorised());
	}

	/**
	 * setup() runs the activity through create, start and resume, with the bind type extra, such
	 * as "SINA", in its intent.
	 */
	private CMBindActivity bind(String type) {
		return Robolectric.buildActivity(CMBindActivity.class,
				new Intent().putExtra(TCBindActivity.BIND_TYPE, type)).setup().get();
	}
}
