/*
 * Checks the city's service notices from the refresh on the server, through the list screen and
 * one notice's page, to marking them read. refresh() calls the shared CMOperationsNotice singleton
 * as the main page does, and spins the main looper until its listener answers, recording the
 * status. Because the singleton's list and unread count are shared by every screen, the test reads
 * them directly between the steps. Leaving the list marks every notice read; a second refresh
 * shows that this persists, and deleteOldDB removes the stored file.
 */
package com.tc.cm.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.tc.TCStatusListener;
import com.tc.cm.CMOperationsNotice;
import com.tc.cm.TestCity;
import com.tc.cm.hk.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.StubServer;

/** 站内广播: the city's notices come from the server into the list with their unread count; leaving the list reads them. */
@RunWith(RobolectricTestRunner.class)
public class CMOperationsNoticeActivityTest {
	/**
	 * This singleton's unReadCount and notice list carry over between the refreshes and the
	 * activities in this test.
	 */
	private final CMOperationsNotice notices = CMOperationsNotice.getInstance();
	/**
	 * Index 0 records that the listener was called, and index 1 records the status it reported.
	 */
	private final boolean[] refreshed = new boolean[2];

	@Before
	public void setUp() {
		StubServer.start();
		TestCity.install();
	}

	/** refresh as the main page does it, and wait for its answer on the UI thread */
	private boolean refresh() {
		refreshed[0] = false;
		// City 1 is set before refreshing, so the server is asked for this city's notices.
		notices.setCurrentMetroId(1);
		notices.refresh(new TCStatusListener() {
			@Override
			public void onTCStatus(boolean status, Object object) {
				refreshed[0] = true;
				refreshed[1] = status;
			}
		});
		// This waits for at most 500 rounds of idle(10), until the listener has been called.
		for (int i = 0; i < 500 && !refreshed[0]; i++) {
			idle(10);
		}
		assertTrue(refreshed[0]);
		return refreshed[1];
	}

	/**
	 * The first idle runs tasks already posted, the sleep lets a background thread finish and post
	 * its result, and the second idle runs that result on the UI thread.
	 */
	static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idle();
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void noticesRefreshIntoTheListAndReadingThemClearsTheCount() {
		assertTrue(refresh());
		assertEquals(2, notices.unReadCount);
		assertEquals(2, notices.operationsNoticeDatas.get(0).id); // newest first

		ActivityController<CMOperationsNoticeActivity> controller = Robolectric.buildActivity(CMOperationsNoticeActivity.class).setup();
		CMOperationsNoticeActivity activity = controller.get();
		// 300 ms lets the list screen load the notices into its adapter.
		idle(300);
		assertEquals("站内广播", ((TextView) activity.findViewById(R.id.tc_action_bar_title)).getText().toString());
		ListView list = (ListView) activity.findViewById(R.id.cm_operations_notice_list);
		assertEquals(2, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("金钟至中环暂停服务", ((TextView) row.findViewById(R.id.cm_operations_notice_item_title)).getText().toString());
		// Only the first notice carries the importance mark; the second row's mark is GONE.
		assertEquals(View.VISIBLE, row.findViewById(R.id.cm_operations_notice_item_important).getVisibility());
		assertEquals(View.GONE, list.getAdapter().getView(1, null, list).findViewById(R.id.cm_operations_notice_item_important).getVisibility());

		// a row opens its notice page, which loads the notice's page and offers the correction
		list.performItemClick(row, 0, 2);
		Intent page = shadowOf(activity).getNextStartedActivity();
		assertEquals(CMOperationsNoticeItemActivity.class.getName(), page.getComponent().getClassName());
		assertEquals(2, page.getIntExtra(CMOperationsNoticeItemActivity.KEY_CM_BROADCAST_ID, 0));
		assertTrue(page.getStringExtra(CMOperationsNoticeItemActivity.KEY_CM_BROADCAST_THUMB_URL).endsWith("/images/notice.png"));
		CMOperationsNoticeItemActivity item = Robolectric.buildActivity(CMOperationsNoticeItemActivity.class, page).setup().get();
		WebView webView = (WebView) item.findViewById(R.id.tc_webview);
		// The loaded page's address is built from the notice id 2.
		assertEquals("https://service.metro-app.example/static/uploads/metro/infobox/2/index.html", shadowOf(webView).getLastLoadedUrl());
		item.findViewById(R.id.broadcast_item_share).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.tc_recommend_dialog_mail).performClick();
		Intent mail = shadowOf(item).getNextStartedActivity();
		assertEquals("金钟至中环暂停服务", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		// The mail text is the share-format string filled with the title, the notice's content and
		// its page address.
		assertEquals(item.getString(R.string.cm_broadcast_share_format, "金钟至中环暂停服务", notices.operationsNoticeDatas.get(0).content,
				"https://service.metro-app.example/static/uploads/metro/infobox/2/index.html"), mail.getStringExtra(Intent.EXTRA_TEXT));
		item.findViewById(R.id.broadcast_item_report).performClick();
		Intent correction = shadowOf(item).getNextStartedActivity();
		assertEquals(CMOperationsNoticeItemReportActivity.class.getName(), correction.getComponent().getClassName());
		assertEquals(2, correction.getIntExtra(CMOperationsNoticeItemActivity.KEY_CM_BROADCAST_ID, 0));

		activity.findViewById(R.id.operations_notice_report).performClick();
		assertEquals(CMOperationsNoticeReportActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		// leaving the list reads them all at once, and they stay read
		activity.onBackPressed();
		assertEquals(0, notices.unReadCount);
		assertTrue(activity.isFinishing());
		assertTrue(refresh());
		assertEquals(0, notices.unReadCount);
		assertEquals(2, notices.operationsNoticeDatas.size());

		// a new version starts without the old notices' file
		assertTrue(activity.getDatabasePath("operations_notice").exists());
		// deleteOldDB removes the database file named "operations_notice".
		notices.deleteOldDB();
		assertFalse(activity.getDatabasePath("operations_notice").exists());
	}
}
