/*
 * Walks a hotel booking from start to end against StubServer. It fills the form and picks dates in
 * the date picker dialog, then checks which entries enable the book button. It then goes through
 * the SMS screen with its 60 s resend countdown, tries a wrong code and then the right one, and
 * reaches the success page. Pressing back there closes all three screens. The helpers read text,
 * type into fields, gather a dialog's text and poll the main looper for answers that arrive later.
 */
package com.tc.cm.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.tc.cm.hk.R;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class CMBookingActivityTest {
	/**
	 * StubServer records the requests sent under this prefix, and last() reads the businessType of
	 * the newest one.
	 */
	private static final String HOTEL_API = "https://service.booking-api.example/businesssvcs/hotelApi/";

	@Before
	public void setUp() {
		StubServer.start();
	}

	@Test
	public void bookingRunsFromTheFormThroughTheSmsCodeToTheSuccessPage() throws Exception {
		// the hotel page's room link opens the form with these extras (CMWebAppActivity, app://getRoomId/)
		Activity form = Robolectric.buildActivity(CMBookingActivity.class, new Intent()
				.putExtra("KEY_HOTEL_ID", "H101").putExtra("KEY_HOTEL_NAME", "中环海景酒店").putExtra("KEY_HOTEL_TYPE", "1")
				.putExtra("KEY_ROOM_ID", "R1011").putExtra("KEY_ROOM_TYPE", "标准双床房").putExtra("KEY_PRICE", "680")).setup().get();
		View book = form.findViewById(R.id.activity_booking_book);
		assertEquals("680", text(form, R.id.activity_booking_price));

		// dates: the 4th day from today, 2 nights
		form.findViewById(R.id.activity_booking_edit).performClick();
		Dialog picker = ShadowDialog.getLatestDialog();
		((ListView) picker.findViewById(com.tc.R.id.tc_date_picker_list_date)).performItemClick(null, 3, 3);
		((ListView) picker.findViewById(com.tc.R.id.tc_date_picker_list_day_count)).performItemClick(null, 1, 1);
		picker.findViewById(com.tc.R.id.tc_date_picker_sure).performClick();
		assertEquals("2", text(form, R.id.activity_booking_day_count));
		assertEquals("1360", text(form, R.id.activity_booking_price));

		// the guest name must be Chinese, the phone 11 characters, the ID card 18; an empty field keeps the button off
		String phone = "13" + String.valueOf(System.nanoTime() % 1000000000L + 1000000000L).substring(1);
		// Thirteen characters are typed and the field keeps only the first 11.
		type(form, R.id.activity_booking_phone, phone + "99");
		assertEquals(phone, text(form, R.id.activity_booking_phone));
		type(form, R.id.activity_booking_id, "11010119900101123X");
		assertFalse(book.isEnabled());
		// A Latin name keeps the button disabled.
		type(form, R.id.activity_booking_name, "Zhang San");
		assertFalse(book.isEnabled());
		type(form, R.id.activity_booking_name, "张三");
		assertTrue(book.isEnabled());
		type(form, R.id.activity_booking_id, "");
		assertFalse(book.isEnabled());
		type(form, R.id.activity_booking_id, "11010119900101123X");

		// a first booking with this phone: the server sends a code by SMS
		book.performClick();
		// waitFor returns once the background request ends and the SMS screen is started.
		Intent smsIntent = waitFor(() -> shadowOf(form).getNextStartedActivity());
		assertEquals(CMBookingSMSActivity.class.getName(), smsIntent.getComponent().getClassName());
		Activity sms = Robolectric.buildActivity(CMBookingSMSActivity.class, smsIntent).setup().get();
		assertEquals("中环海景酒店", text(sms, R.id.activity_booking_sms_hname));
		assertTrue(text(sms, R.id.activity_booking_sms_info), text(sms, R.id.activity_booking_sms_info).matches("标准双床房 \\d\\d/\\d\\d - \\d\\d/\\d\\d 2晚"));
		assertEquals("1360", text(sms, R.id.activity_booking_price));

		// the code can be asked again after 60 s
		TextView reverify = (TextView) sms.findViewById(R.id.activity_booking_sms_reverify);
		assertEquals("重新获取(60)", reverify.getText().toString());
		assertFalse(reverify.isEnabled());
		// 61 s of looper time lets the countdown run out and enables the button again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		assertEquals("重新获取", reverify.getText().toString());
		reverify.performClick();
		// Waits until the newest hotel-API request is dSendVerify and the button is disabled again
		// as the countdown restarts. It returns null until then, because waitFor takes null to
		// mean not yet.
		waitFor(() -> StubServer.received(HOTEL_API).size() > 0 && "dSendVerify".equals(last(HOTEL_API)) && !reverify.isEnabled() ? true : null);
		// smsCode gives the code StubServer issued for that phone.
		String code = StubServer.smsCode(phone);
		assertNotNull(code);

		// a wrong code is refused and the screen stays
		View confirm = sms.findViewById(R.id.activity_booking_sms_book);
		type(sms, R.id.activity_booking_sms_verify, "12");
		// Two digits are too short, so the confirm button stays disabled.
		assertFalse(confirm.isEnabled());
		// Picks a code sure to differ from the real one.
		type(sms, R.id.activity_booking_sms_verify, code.equals("0000") ? "1111" : "0000");
		confirm.performClick();
		// The ProgressDialog shown while the request runs is skipped, and the wait goes on until
		// the alert with the answer appears.
		String refusal = dialogText(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog ? null
				: ShadowAlertDialog.getLatestAlertDialog()));
		assertTrue(refusal, refusal.contains("验证码错误"));
		assertNull(shadowOf(sms).getNextStartedActivity());
		assertFalse(sms.isFinishing());

		type(sms, R.id.activity_booking_sms_verify, code);
		confirm.performClick();
		Intent successIntent = waitFor(() -> shadowOf(sms).getNextStartedActivity());
		Activity success = Robolectric.buildActivity(CMBookingSuccessActivity.class, successIntent).setup().get();
		assertEquals("已向您的手机" + phone + "发送订单短信", text(success, R.id.activity_booking_success_phone_tip));
		assertEquals("张三", text(success, R.id.activity_booking_success_uname));
		assertEquals("1360", text(success, R.id.activity_booking_success_price));

		// leaving the success page closes the whole booking
		success.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		// Back on the success page must finish the form and SMS screens too, not just itself.
		assertTrue(form.isFinishing() && sms.isFinishing() && success.isFinishing());
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	private static String last(String url) {
		// The size check comes first in the condition at 691, so this is called only when at least
		// one request was recorded.
		return StubServer.received(url).get(StubServer.received(url).size() - 1).get("businessType");
	}

	static String dialogText(Dialog dialog) {
		// Gathers every TextView in the dialog's window, one per line, so the message can be
		// searched without knowing the dialog's layout ids.
		StringBuilder text = new StringBuilder();
		collect(dialog.getWindow().getDecorView(), text);
		return text.toString();
	}

	private static void collect(View view, StringBuilder text) {
		// Buttons are TextViews too, so their labels end up in the text as well.
		if (view instanceof TextView) {
			text.append(((TextView) view).getText()).append('\n');
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), text);
			}
		}
	}

	/** Runs the main looper until the answer is there (background work and server replies). */
	static <T> T waitFor(Callable<T> answer) throws Exception {
		// Tries up to 1000 times at 10 ms, about 10 s. The callable runs after each idle, and its
		// first non-null result is returned.
		for (int i = 0; i < 1000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			T value = answer.call();
			if (value != null) {
				return value;
			}
			Thread.sleep(10);
		}
		throw new AssertionError("no answer in 10 s");
	}
}
