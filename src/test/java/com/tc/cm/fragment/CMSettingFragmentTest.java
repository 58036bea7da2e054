/*
 * Checks the settings page of the main screen: its push and voice toggles, the home-station
 * picker, the Weibo binding row, About Us and the update check. It then destroys the activity,
 * starts a new main screen and checks that the home station and toggle states are kept. The
 * settings helper opens menu entry 2 and waits for the settings fragment's toggle view. It is used
 * both before and after the restart.
 */
package com.tc.cm.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.tc.cm.CMApplication;
import com.tc.cm.CMService;
import com.tc.cm.TestCity;
import com.tc.cm.activity.CMAboutUsActivity;
import com.tc.cm.activity.CMBindActivity;
import com.tc.cm.activity.CMMainActivity;
import com.tc.cm.activity.CMSingleStationSelectActivity;
import com.tc.cm.activity.MainScreen;
import com.tc.cm.hk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class CMSettingFragmentTest {

	@Test
	public void settingsSurviveARestart() {
		StubServer.start();
		TestCity.install();
		ActivityController<CMMainActivity> controller = MainScreen.start();
		CMMainActivity main = settings(controller.get());
		CMApplication app = (CMApplication) main.getApplication();
		assertEquals("设置", ((TextView) main.findViewById(R.id.tc_action_bar_title)).getText().toString());

		// One tap on each toggle turns it off, so both start on.
		main.findViewById(R.id.setting_push_toggle).performClick();
		main.findViewById(R.id.setting_notice_voice_toggle).performClick();
		assertFalse(app.isPushEnable());
		assertFalse(CMService.isCellNoticeWithVoice(app));

		main.findViewById(R.id.setting_home_area).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(CMSingleStationSelectActivity.class.getName(), pick.intent.getComponent().getClassName());
		// The picker answers with station 10, which the page shows as 铜锣湾.
		shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("KEY_STATION_ID", 10));
		assertEquals("铜锣湾", ((TextView) main.findViewById(R.id.setting_home_name)).getText().toString());
		// a picker closed without an answer leaves the home station as it was
		main.findViewById(R.id.setting_home_area).performClick();
		// A cancelled result carries no data intent at all.
		shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		assertEquals("铜锣湾", ((TextView) main.findViewById(R.id.setting_home_name)).getText().toString());

		// the Weibo accounts are not bound: their rows lead to binding
		assertEquals(View.VISIBLE, main.findViewById(R.id.setting_sina_arrow).getVisibility());
		main.findViewById(R.id.setting_sina).performClick();
		Intent bind = shadowOf(main).getNextStartedActivity();
		assertEquals(CMBindActivity.class.getName(), bind.getComponent().getClassName());
		assertEquals("SINA", bind.getStringExtra("BIND_TYPE"));
		// On this page the action bar's right button leads to About Us.
		main.findViewById(R.id.tc_action_bar_right_btn).performClick();
		assertEquals(CMAboutUsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		main.findViewById(R.id.setting_check_update).performClick();
		// The stub server answers the update check so that the latest-version toast is shown.
		MainScreen.until(() -> ShadowToast.showedToast("当前版本已为最新版本！"));

		// The first activity is torn down completely. The application object, and with it the
		// stored settings, lives on.
		controller.pause().stop().destroy();
		main = settings(MainScreen.start().get());
		assertEquals("铜锣湾", ((TextView) main.findViewById(R.id.setting_home_name)).getText().toString());
		// the switch shows off again: a tap turns it on
		main.findViewById(R.id.setting_push_toggle).performClick();
		assertTrue(app.isPushEnable());
		// Voice notice stays off because nothing touched it after the restart.
		assertFalse(CMService.isCellNoticeWithVoice(app));
	}

	/**
	 * Menu entry 2 is the settings page. Returns the same activity so the call can wrap
	 * MainScreen.start().
	 */
	private static CMMainActivity settings(final CMMainActivity main) {
		MainScreen.menu(main, 2);
		MainScreen.until(() -> MainScreen.middle(main) instanceof CMSettingFragment && main.findViewById(R.id.setting_push_toggle) != null);
		return main;
	}
}
