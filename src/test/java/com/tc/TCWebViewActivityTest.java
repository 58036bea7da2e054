/*
 * Drives one TCWebViewActivity through a whole run under Robolectric. The activity starts offline,
 * so the failure view shows. The test then restores the network and calls the WebViewClient
 * callbacks by hand to fake page events. It checks the failure, loading and web views, the 10 s
 * timeout, the page-rendered URL and the back handling.
 */
package com.tc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class TCWebViewActivityTest {
	private static final String URL = "https://www.app-vendor.example/copyright.html";

	@Test
	public void pageLoadsAndAFailedPageReloadsWhenTheNetworkIsBack() {
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// The active network is set to none before the activity is built, so the first load is
		// taken as failed.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		Activity activity = Robolectric.buildActivity(TCWebViewActivity.class,
				new Intent().putExtra("KEY_TC_TITLE", "版权声明").putExtra(TCWebViewActivity.INTENT_KEY_URL, URL)).setup().get();
		WebView web = (WebView) activity.findViewById(R.id.tc_webview);
		View failed = activity.findViewById(R.id.tc_webview_bad_net);
		View refresh = activity.findViewById(R.id.tc_webview_bad_net_refresh);
		WebViewClient client = shadowOf(web).getWebViewClient();
		assertEquals("版权声明", ((TextView) activity.findViewById(R.id.tc_action_bar_title)).getText().toString());
		// the middle is padded by the back button on both sides, so the title stays centred
		FrameLayout middle = (FrameLayout) activity.findViewById(R.id.tc_action_bar_middle_container);
		assertTrue(middle.getPaddingLeft() > 0);
		assertEquals(middle.getPaddingLeft(), middle.getPaddingRight());
		assertEquals(URL, shadowOf(web).getLastLoadedUrl());

		// offline: the failure view, and refresh does nothing until the network is back
		assertEquals(View.VISIBLE, failed.getVisibility());
		refresh.performClick();
		// With no network, a click on refresh never reaches WebView.reload.
		assertEquals(0, shadowOf(web).getReloadInvocations());
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		refresh.performClick();
		assertEquals(1, shadowOf(web).getReloadInvocations());
		// The callbacks are called directly, since the Robolectric WebView loads no real page and
		// fires no events of its own.
		client.onPageStarted(web, URL, null);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.tc_webview_loading).getVisibility());
		client.onPageFinished(web, URL);
		assertEquals(View.GONE, failed.getVisibility());
		assertEquals(View.VISIBLE, web.getVisibility());
		// After a page finishes, the activity loads a javascript: URL that calls setZoom, and that
		// URL shows up as the last one loaded.
		assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("javascript:setZoom("));

		// a load error, and the same page restarting soon after, keep the failure view; so does a 10 s timeout
		client.onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "host", URL);
		// After an error, the same URL starting again keeps the failure view; a different URL
		// ("?2") clears it.
		client.onPageStarted(web, URL, null);
		assertEquals(View.VISIBLE, failed.getVisibility());
		client.onPageStarted(web, URL + "?2", null);
		assertEquals(View.GONE, failed.getVisibility());
		// Moves the main looper clock on by 10 s, so the activity's timeout fires while the page
		// is still loading.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertEquals(View.VISIBLE, failed.getVisibility());
		// the page itself may say it is rendered
		assertTrue(client.shouldOverrideUrlLoading(web, "app://notify/pageRendered"));
		assertEquals(View.GONE, failed.getVisibility());

		// back walks the page history first
		shadowOf(web).setCanGoBack(true);
		// A true result means the key was consumed: while the page has history, back calls goBack
		// and does not finish the activity.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(1, shadowOf(web).getGoBackInvocations());
		assertFalse(activity.isFinishing());
		shadowOf(web).setCanGoBack(false);
		// With no history left, the action bar's left button finishes the activity.
		activity.findViewById(R.id.tc_action_bar_left_btn).performClick();
		assertTrue(activity.isFinishing());
	}
}
