/*
 * Helpers for tests of the main screen. start() builds CMMainActivity and waits, through until(),
 * for its list, one more city-update dialog and the versions file. until() polls a condition by
 * advancing the main looper in 100 ms steps with a short real sleep between steps, and fails the
 * test after 300 rounds. The menu helpers open the left side fragment, click a row of its list and
 * wait for the panel to close.
 */
package com.tc.cm.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;
import android.widget.ListView;

import com.tc.cm.CMData;
import com.tc.cm.hk.R;

import java.io.File;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Test support: CMMainActivity started as the cover starts it, its side menus and pages. */
public final class MainScreen {

	private MainScreen() {
	}

	/**
	 * Starts CMMainActivity and runs it until its main page has been created and its checks of the
	 * city list (the server offers a newer city 1) and of the app version have answered.
	 */
	public static ActivityController<CMMainActivity> start() {
		// a finger, not a keypad, works the screen
		ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
		// Counts the update dialogs already shown by earlier starts in the same test, so the wait
		// below requires one more than that.
		final int offers = updateOffers();
		ActivityController<CMMainActivity> controller = Robolectric.buildActivity(CMMainActivity.class).setup();
		// The versions file under the city root is taken as the sign that the version check has
		// answered.
		until(() -> controller.get().findViewById(R.id.main_list) != null && updateOffers() > offers
				&& new File(CMData.CM_ROOT + "versions").exists());
		return controller;
	}

	private static int updateOffers() {
		int offers = 0;
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			// Only alert dialogs with exactly this title count as city-update offers.
			if (dialog instanceof AlertDialog && "香港数据更新".equals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle()))) {
				offers++;
			}
		}
		return offers;
	}

	/** The page in the middle of the main screen. */
	public static Fragment middle(CMMainActivity main) {
		return main.getSupportFragmentManager().findFragmentById(R.id.tc_slide_fragment_above_container);
	}

	/** The open side panel, or null. */
	public static Fragment side(CMMainActivity main) {
		return main.getSupportFragmentManager().findFragmentById(R.id.tc_slide_fragment_behind_container);
	}

	/** Presses the "my" button of the middle page and the left menu's row. */
	public static void menu(CMMainActivity main, int row) {
		main.findViewById(R.id.tc_action_bar_left_btn).performClick();
		until(() -> side(main) != null && side(main).getView() != null);
		menuRow(main, row);
	}

	/** Presses a row of the open left menu. */
	public static void menuRow(CMMainActivity main, int row) {
		ListView menu = menuList(main);
		// The row view is built fresh from the adapter because performItemClick needs a view and
		// the row may never have been laid out.
		menu.performItemClick(menu.getAdapter().getView(row, null, menu), row, 0);
		until(() -> side(main) == null);
	}

	public static ListView menuList(CMMainActivity main) {
		// the support library wraps the menu's own view
		return (ListView) ((ViewGroup) side(main).getView()).getChildAt(0);
	}

	public static void until(BooleanSupplier done) {
		// 300 rounds of 100 ms give about 30 s of looper time before the assertion fails.
		for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
			idle(100);
		}
		assertTrue(done.getAsBoolean());
	}

	public static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		try {
			// The short real sleep lets worker threads post their results between looper steps.
			Thread.sleep(10);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}
}
