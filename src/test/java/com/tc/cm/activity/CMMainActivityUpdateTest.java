/*
 * Checks the two dialogs that the main page can show at start-up: an update of the current city's
 * data, and a newer version of the app. The stub server answers both checks. start() resets the
 * recorded dialogs and deletes the versions file, so each start waits on answers that are new to
 * that start. tearDown returns the offered app version to the server's default, so no offer set by
 * one test reaches the next.
 */
package com.tc.cm.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.tc.cm.CMData;
import com.tc.cm.CMDownloadData;
import com.tc.cm.TestCity;

import java.io.File;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.StubServer;

/** The main page offers the update of the current city once the city list is refreshed, and a newer app. */
@RunWith(RobolectricTestRunner.class)
public class CMMainActivityUpdateTest {
	@Before
	public void setUp() {
		StubServer.start();
		TestCity.install();
	}

	@After
	public void tearDown() {
		// A null version puts the server back on its default answer, which is the app's own
		// version.
		StubServer.offerAppVersion(null, 0);
	}

	/** starts the main page and waits until both checks, the city list's and the app's, have answered */
	private CMMainActivity start() {
		ShadowDialog.reset();
		// The versions file is deleted so that its reappearance shows the city-list check has
		// finished for this start.
		new File(CMData.CM_ROOT + "versions").delete();
		CMMainActivity activity = Robolectric.buildActivity(CMMainActivity.class).setup().get();
		// This runs at most 300 rounds, about 30 s of looper time plus 3 s of real sleep. It stops
		// once the update dialog is shown and the versions file exists again.
		for (int i = 0; i < 300 && !(dialog("香港数据更新") != null && new File(CMData.CM_ROOT + "versions").exists()); i++) {
			idle();
		}
		// A few more rounds let answers that arrive after the city check, such as the app-version
		// one, be handled before the test looks.
		for (int i = 0; i < 5; i++) {
			idle();
		}
		return activity;
	}

	private static void idle() {
		// Moves the main looper's clock ahead by 100 ms, running the tasks that fall due, then
		// sleeps 10 ms so that background threads can post their results.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		try {
			Thread.sleep(10);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	private static AlertDialog dialog(String title) {
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			// The title goes through String.valueOf, so a dialog with no title becomes "null" and
			// never matches.
			if (dialog instanceof AlertDialog && title.equals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle()))) {
				return (AlertDialog) dialog;
			}
		}
		return null;
	}

	@Test
	public void updateOfTheCurrentCityIsOfferedAndOpensTheList() {
		CMMainActivity activity = start();
		AlertDialog offer = dialog("香港数据更新");
		assertTrue(shadowOf(offer).getMessage().toString().contains("1、新增观塘线石硖尾站"));
		offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		Intent list = shadowOf(activity).getNextStartedActivity();
		assertEquals(CMDownloadActivity.class.getName(), list.getComponent().getClassName());
		assertTrue(list.getBooleanExtra(CMDownloadActivity.KEY_IS_FROM_MAINPAGE, false));
		// Key 1 is the city whose update was offered; its download entry is polled until the
		// update is applied.
		CMDownloadData hk = (CMDownloadData) activity.cmDownloadService.downloadDataHashMap.get(1);
		// This polls for at most 300 rounds, until hasUpdate turns false; getCurrent then holds
		// the server's newer value.
		for (int i = 0; i < 300 && hk.hasUpdate(); i++) {
			idle();
		}
		assertEquals(1412121600, hk.getCurrent());
	}

	@Test
	public void newVersionDialogOnlyForAGreaterVersionCode() {
		start();
		// With the default answer, the offered version code equals the app's own, so no dialog
		// appears; only a greater code, such as 2, shows one.
		assertNull("the server offers the app's own version", dialog("发现新版本程序"));

		StubServer.offerAppVersion("2.0", 2);
		// A second start in the same test; start() resets the shown dialogs, so only this start's
		// dialogs are searched.
		CMMainActivity activity = start();
		AlertDialog newer = dialog("发现新版本程序");
		assertTrue(shadowOf(newer).getMessage().toString().contains("1、新功能"));
		newer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		Intent download = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, download.getAction());
		assertEquals("http://www.app-vendor.example/download.html", download.getDataString());
	}
}
