/*
 * Runs CMBindActivity with BIND_TYPE "SINA" in two cases. When the weibo client package is
 * installed, binding ends cancelled with a failure toast and no authorisation saved. When there is
 * no network, an alert shows and the activity finishes only after the alert's positive button.
 */
package com.tc.cm.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.tc.cm.CMApplication;
import com.tc.weibo.TCBindActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CMBindActivityTest {

	@Test
	public void weiboSignInThroughTheClientIsRefusedAndNoAccountIsBound() {
		CMApplication app = (CMApplication) RuntimeEnvironment.getApplication();
		PackageInfo weibo = new PackageInfo();
		weibo.packageName = "com.sina.weibo";
		// The package is registered with the shadow package manager, so the activity finds the
		// client installed.
		shadowOf(app.getPackageManager()).installPackage(weibo);

		Activity bind = bind();
		assertTrue(bind.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(bind).getResultCode());
		assertEquals("新浪微博绑定失败", ShadowToast.getTextOfLatestToast());
		// False means no unexpired token was saved by the failed bind.
		assertFalse(app.tcApplicationAbstractClass.getTCSinaWeibo().isAuthorised());

		// offline, the screen says so and closes
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		bind = bind();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("当前网络不可用，请稍后再尝试绑定", shadowOf(dialog).getMessage().toString());
		assertFalse(bind.isFinishing());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling lets the work that follows the button click run on the main looper before the
		// finishing state is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(bind.isFinishing());
	}

	/**
	 * Each call builds, creates and resumes a new activity.
	 */
	private static Activity bind() {
		return Robolectric.buildActivity(CMBindActivity.class, new Intent().putExtra(TCBindActivity.BIND_TYPE, "SINA")).setup().get();
	}
}
