/*
 * Sends the push service's MESSAGE broadcast with a JSON payload and checks the notification
 * CMPushMessageReceiver posts for it. The test reads the title, the text and which screen the
 * content intent opens, for each open_type and url form. StubServer answers the id lookups for
 * slides and promotions. A second test checks the bind results saved in "BPUSH_PREFERENCE" and
 * that messages are dropped while push is off.
 */
package com.tc.cm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.tc.cm.activity.CMCoverActivity;
import com.tc.cm.activity.CMOperationsNoticeItemActivity;
import com.tc.cm.activity.CMWebAppActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.StubServer;

/** 推送: the push service's answers and messages reach CMPushMessageReceiver through its broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class CMPushMessageReceiverTest {
	private final CMApplication app = (CMApplication) RuntimeEnvironment.getApplication();

	/** The push service delivers a message; returns the notification it became (null: none). */
	private Notification push(String json) throws InterruptedException {
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Earlier notifications are cancelled first, so the loop below cannot pick up the previous
		// push as this one's result.
		manager.cancelAll();
		// setPackage makes the broadcast reach only this app's receiver.
		app.sendBroadcast(new Intent("com.baidu.android.pushservice.action.MESSAGE").setPackage(app.getPackageName())
				.putExtra("message_string", json));
		// Waits up to 300 × 10 ms, idling the main looper each time. When the message is ignored,
		// nothing is posted, the wait runs out and the method returns null.
		for (int i = 0; i < 300 && shadowOf(manager).getAllNotifications().isEmpty(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		return shadowOf(manager).getAllNotifications().isEmpty() ? null : shadowOf(manager).getAllNotifications().get(0);
	}

	private static Intent opens(Notification notification) {
		// getSavedIntent gives back the Intent the PendingIntent was built from.
		return shadowOf(notification.contentIntent).getSavedIntent();
	}

	@Test
	public void eachOpenTypeGivesItsNotification() throws InterruptedException {
		// The server must be running before pushes whose url needs an id lookup.
		StubServer.start();
		Notification plain = push("{\"content\":\"今晚延长服务\"}");
		// With no "title" in the JSON, the notification uses the default title.
		assertEquals("香港地铁推送", plain.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("今晚延长服务", plain.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// Without an open_type the notification opens no component.
		assertNull(opens(plain).getComponent());

		Intent news = opens(push("{\"title\":\"通告\",\"content\":\"c\",\"open_type\":1,\"url\":\"app://infobox/5\"}"));
		assertEquals(CMOperationsNoticeItemActivity.class.getName(), news.getComponent().getClassName());
		assertEquals(5, news.getIntExtra("KEY_CM_BROADCAST_ID", 0));
		assertTrue(news.getBooleanExtra("KEY_IS_COME_FROM_PUSH", false));

		// slides and promotions: their action is asked from the server by id
		Intent slide = opens(push("{\"content\":\"c\",\"open_type\":1,\"url\":\"app://adSlide/1\"}"));
		assertEquals(CMWebAppActivity.class.getName(), slide.getComponent().getClassName());
		// Slide 1 leads to the page of promotion 11, because the page URL comes from the server's
		// answer for the slide id, not from the id itself.
		assertEquals("https://service.metro-app.example/static/uploads/metro/promotion/11/index.html",
				slide.getStringExtra("WEBVIEW_URL"));
		assertTrue(slide.getBooleanExtra("KEY_IS_MAINPAGE_DETAIL_SLIDE_OR_LIST", false));
		assertTrue(slide.getBooleanExtra("KEY_IS_COME_FROM_PUSH", false));
		Intent promotion = opens(push("{\"content\":\"c\",\"open_type\":1,\"url\":\"app://promotion/12\"}"));
		assertEquals("https://service.metro-app.example/static/uploads/metro/promotion/12/index.html",
				promotion.getStringExtra("WEBVIEW_URL"));
		assertEquals(12, promotion.getIntExtra("KEY_MAINPAGE_DETAIL_ID", 0));
		// If the server knows no such promotion, no notification is posted at all.
		assertNull(push("{\"content\":\"c\",\"open_type\":1,\"url\":\"app://promotion/99\"}")); // no such promotion

		Intent web = opens(push("{\"content\":\"c\",\"open_type\":1,\"url\":\"https://www.mtr.com.hk/\"}"));
		// An ordinary https url becomes an ACTION_VIEW intent with that URL as its data.
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("https://www.mtr.com.hk/", web.getDataString());

		Intent app2 = opens(push("{\"content\":\"c\",\"open_type\":2}"));
		// open_type 2 opens the app at CMCoverActivity as the launcher would.
		assertEquals(CMCoverActivity.class.getName(), app2.getComponent().getClassName());
		assertTrue(app2.hasCategory(Intent.CATEGORY_LAUNCHER));
	}

	/** Binding and the city tag come back from the push service; a message is ignored while push is off. */
	@Test
	public void bindTagAndPushOff() throws InterruptedException {
		CMApplication.startWorkBPush(app);
		CMApplication.setTag(app, 1, 0);
		// Idling delivers the bind and tag results posted to the main looper before they are read
		// back.
		shadowOf(Looper.getMainLooper()).idle();
		SharedPreferences saved = app.getSharedPreferences("BPUSH_PREFERENCE", Context.MODE_PRIVATE);
		assertTrue(saved.getString("KEY_BPUSH_USER_ID", "").length() > 0);
		assertTrue(saved.getString("KEY_BPUSH_CHANNEL_ID", "").length() > 0);
		// setTag(app, 1, 0) leaves 1 as the current tag.
		assertEquals(1, saved.getInt("KEY_BPUSH_CURRENT_TAG", 0));

		app.setPushEnable(false);
		// Push is switched off, so the message is ignored and push returns null.
		assertNull(push("{\"content\":\"c\",\"open_type\":2}"));
		app.setPushEnable(true);
		assertTrue(push("{\"content\":\"c\",\"open_type\":2}") != null);
	}
}
