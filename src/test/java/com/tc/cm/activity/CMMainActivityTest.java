/*
 * Exercises the main activity's side menu, its share dialog, the update dot on the "my" button and
 * the arrival-notice badge on the metro tile. Before each test, the stub server starts, the test
 * city is installed and one CMService is created. Its binder is registered with the shadow
 * application, so every binding to that intent during the test gets this same instance. MainScreen
 * then starts the activity, and the controller is kept so that tests can pause and resume it.
 * Fragment switches do not finish at once, so each step waits with MainScreen.until for the
 * expected fragment and its view before touching them.
 */
package com.tc.cm.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.tc.cm.CMApplication;
import com.tc.cm.CMData;
import com.tc.cm.CMService;
import com.tc.cm.TestCity;
import com.tc.cm.fragment.CMLeftFragment;
import com.tc.cm.fragment.CMMainFragment;
import com.tc.cm.fragment.CMSettingFragment;
import com.tc.cm.fragment.CMTileMapFragment;
import com.tc.cm.fragment.CMWeixinKFFragment;
import com.tc.cm.hk.R;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class CMMainActivityTest {
	/**
	 * This is the application whose shadow records service bindings and the activities started
	 * through the application context.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private CMMainActivity main;

	/**
	 * The badge test relies on pause and resume through this controller to make the activity read
	 * the service's state again.
	 */
	private ActivityController<CMMainActivity> controller;
	private CMService service;

	@Before
	public void mainScreen() {
		StubServer.start();
		TestCity.install();
		// one arrival-notice service for the whole app, as the system keeps it
		service = Robolectric.setupService(CMService.class);
		// This is registered before MainScreen.start, so any binding the activity makes during
		// setup already receives this service's binder.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, CMService.class),
				new ComponentName(app, CMService.class), service.onBind(null));
		controller = MainScreen.start();
		main = controller.get();
	}

	@Test
	public void leftMenuRowsOpenTheirPagesAndTheAppStore() {
		main.findViewById(R.id.tc_action_bar_left_btn).performClick();
		// The menu lives in the side fragment; waiting for its view keeps the test from reading
		// the menu list before it has been inflated.
		MainScreen.until(() -> MainScreen.side(main) instanceof CMLeftFragment && MainScreen.side(main).getView() != null);
		String[] rows = { "首页", "我的订单", "设置", "意见与建议", "求好评", "推荐给朋友", "联系客服" };
		for (int i = 0; i < rows.length; i++) {
			ListView list = MainScreen.menuList(main);
			assertEquals(rows[i], ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.left_item_txt)).getText().toString());
		}
		// Row 6 is the last one, 联系客服, and it shows the customer-service page titled 微信客服.
		MainScreen.menuRow(main, 6);
		MainScreen.until(() -> MainScreen.middle(main) instanceof CMWeixinKFFragment && main.findViewById(R.id.tc_simple_container) != null);
		assertEquals("微信客服", ((TextView) main.findViewById(R.id.tc_action_bar_title)).getText().toString());

		// Back on another page opens the menu; its first row is the main page again
		main.onBackPressed();
		MainScreen.until(() -> MainScreen.side(main) instanceof CMLeftFragment && MainScreen.side(main).getView() != null);
		MainScreen.menuRow(main, 0);
		MainScreen.until(() -> MainScreen.middle(main) instanceof CMMainFragment && main.findViewById(R.id.main_list) != null);

		// Row 4, 求好评, opens this app's store page through the application context, so its intent
		// is read from the application's shadow and not the activity's.
		MainScreen.menu(main, 4);
		Intent store = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals(Uri.parse("market://details?id=com.tc.cm.hk"), store.getData());
	}

	@Test
	public void shareDialogOffersMailSmsAndSinaWhichIsBoundFirst() {
		// Row 5, 推荐给朋友, shows the share dialog; it is fetched as the latest dialog shown.
		MainScreen.menu(main, 5);
		Dialog share = ShadowDialog.getLatestDialog();
		assertTrue(share.isShowing());
		// WeChat and Tencent Weibo are not offered
		assertEquals(View.GONE, share.findViewById(R.id.tc_recommend_dialog_weixin_cell).getVisibility());
		assertEquals(View.GONE, share.findViewById(R.id.tc_recommend_dialog_weixin_timeline_cell).getVisibility());
		assertEquals(View.GONE, share.findViewById(R.id.tc_recommend_dialog_tencent_cell).getVisibility());
		share.findViewById(R.id.tc_recommend_dialog_message).performClick();
		Intent sms = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("smsto:", sms.getDataString());
		// The SMS text is the bracketed app title, then the share-content string, then a newline,
		// a label and the share-URL string.
		assertEquals("【香港地铁】" + main.getString(R.string.cm_share_content) + "\n下载地址：" + main.getString(R.string.cm_share_url),
				sms.getStringExtra(Intent.EXTRA_TEXT));

		// The dialog is opened again for each channel, so each click acts on a newly shown dialog.
		MainScreen.menu(main, 5);
		ShadowDialog.getLatestDialog().findViewById(R.id.tc_recommend_dialog_mail).performClick();
		Intent mail = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("【香港地铁】", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		// The mail carries a picture file as its stream; a length above zero shows the image was
		// written before the intent was sent.
		File picture = new File(((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		assertTrue(picture.length() > 0);

		// not signed in to Sina: the binding screen comes first
		MainScreen.menu(main, 5);
		ShadowDialog.getLatestDialog().findViewById(R.id.tc_recommend_dialog_sina).performClick();
		// The binding screen is started for a result, so it is read from the for-result queue and
		// not from getNextStartedActivity.
		ShadowActivity.IntentForResult bind = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(CMBindActivity.class.getName(), bind.intent.getComponent().getClassName());
		assertEquals("SINA", bind.intent.getStringExtra("BIND_TYPE"));
	}

	@Test
	public void theMyButtonShowsADotWhileACityHasAnUpdate() {
		// the server offers a newer city 1: the main page's "my" button has its dot, and so has the next page's
		assertEquals(View.VISIBLE, main.findViewById(R.id.tc_action_bar_left_msg_tip).getVisibility());
		// Row 2 is 设置; the dot is still there after switching pages, once the settings fragment
		// with its push toggle is shown.
		MainScreen.menu(main, 2);
		MainScreen.until(() -> MainScreen.middle(main) instanceof CMSettingFragment && main.findViewById(R.id.setting_push_toggle) != null);
		assertEquals(View.VISIBLE, main.findViewById(R.id.tc_action_bar_left_msg_tip).getVisibility());
	}

	@Test
	public void theMetroTilePulsesWhileAnArrivalNoticeRuns() {
		ImageView badge = (ImageView) main.findViewById(R.id.main_list_head_goto_metro_subscript);
		// No notice runs at start, so the badge begins invisible.
		assertEquals(View.INVISIBLE, badge.getVisibility());

		// the route screen's notice for 尖沙咀 → 湾仔 runs, then the user is back on the main page
		CMData.Metro metro = CMData.getInstance().getMetro();
		((CMApplication) app).setRoute(metro.stations.get(3), null, null, 0, 0, 0, metro.stations.get(9), null, null, 0, 0, 0, true);
		// The main activity is paused while the route screen is built, as it would be when
		// covered, and it is resumed only after the notice is set, so the badge shows the state
		// read on resume.
		controller.pause();
		// This waits until the route screen has computed the route for the ends stored by
		// setRoute; the same route object then goes to the service as the notice's route.
		CMTileMapFragment.Route route = CMRouteActivityTest.waitForRoute(Robolectric.buildActivity(CMRouteActivity.class).setup().get(), null);
		service.setAutoNoticeRoute(metro.stations.get(3), metro.stations.get(9), null, null, null, null, 0, 0, 0, 0, 0, 0, true, route);
		controller.resume();
		assertEquals(View.VISIBLE, badge.getVisibility());
		assertNotNull(badge.getAnimation());
		assertEquals(R.drawable.main_list_head_subscript_notice, shadowOf(badge.getDrawable()).getCreatedFromResId());

		// Null ends and a null route clear the notice; pausing and resuming again makes the
		// activity read that cleared state.
		service.setAutoNoticeRoute(null, null, null, null, null, null, 0, 0, 0, 0, 0, 0, true, null);
		controller.pause().resume();
		assertEquals(View.INVISIBLE, badge.getVisibility());
	}
}
