/*
 * Sends feedback from the suggestion page of the main screen and checks what the stub server
 * received. The page is opened from menu entry 3. A send with no text is refused with a dialog.
 * Then text, contact and a picked PNG are filled in, and the send posts the advice fields and the
 * picture to separate paths. Afterwards the test checks that the page is reset, that the stored
 * copy of the picture is deleted and that the left menu is shown.
 */
package com.tc.cm.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;

import com.tc.cm.CMData;
import com.tc.cm.TestCity;
import com.tc.cm.activity.CMMainActivity;
import com.tc.cm.activity.MainScreen;
import com.tc.cm.hk.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class CMSuggestionFragmentTest {
	/**
	 * The picture is posted to this path plus "/pic". StubServer.received gives the fields of each
	 * request to a path.
	 */
	private static final String ADVICE = CMData.TC_SERVER_COMMENTSVCS + "advice";

	@Test
	public void feedbackWithAScreenshotReachesTheServer() throws Exception {
		StubServer.start();
		TestCity.install();
		final CMMainActivity main = MainScreen.start().get();
		MainScreen.menu(main, 3);
		MainScreen.until(() -> MainScreen.middle(main) instanceof CMSuggestionFragment && main.findViewById(R.id.sugesstion_pic) != null);
		assertEquals("意见与建议", ((TextView) main.findViewById(R.id.tc_action_bar_title)).getText().toString());

		// nothing written: nothing sent
		main.findViewById(R.id.tc_action_bar_right_btn).performClick();
		assertTrue(ShadowAlertDialog.getLatestDialog().isShowing());
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		((EditText) main.findViewById(R.id.sugesstion_advice)).setText("希望加上夜班车时间");
		((EditText) main.findViewById(R.id.sugesstion_contact)).setText("rider@mail.example");
		// A 40x60 PNG in the cache directory stands as the screenshot the user picks.
		File shot = new File(main.getCacheDir(), "shot.png");
		FileOutputStream out = new FileOutputStream(shot);
		Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		main.findViewById(R.id.sugesstion_pic).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
		// The pick returns the file's URI, and the page shows the file's name in place of the
		// upload prompt.
		shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(shot)));
		assertEquals("shot.png", ((TextView) main.findViewById(R.id.sugesstion_pic)).getText().toString());

		main.findViewById(R.id.tc_action_bar_right_btn).performClick();
		MainScreen.until(() -> ShadowToast.showedToast("截图发送成功"));
		List<Map<String, String>> sent = StubServer.received(ADVICE), pics = StubServer.received(ADVICE + "/pic");
		// The last request to the path belongs to this send.
		Map<String, String> advice = sent.get(sent.size() - 1);
		assertEquals("希望加上夜班车时间", advice.get("advice"));
		assertEquals("rider@mail.example", advice.get("contact"));
		assertEquals("shot.png", advice.get("picName"));
		assertEquals("true", advice.get("hasPic"));
		assertEquals("shot.png", pics.get(pics.size() - 1).get("picName"));
		assertTrue(ShadowToast.showedToast("反馈已发送，感谢您的建议，我们会尽快核对纠正"));

		// sent: the page is empty again, its copy of the picture gone, and the menu open
		assertEquals(0, new File(CMData.CM_ROOT).listFiles((dir, name) -> name.endsWith(".png")).length);
		assertEquals("", ((TextView) main.findViewById(R.id.sugesstion_advice)).getText().toString());
		assertEquals(main.getString(R.string.cm_upload_screenshot), ((TextView) main.findViewById(R.id.sugesstion_pic)).getText().toString());
		// After a send the side panel is the left menu.
		assertTrue(MainScreen.side(main) instanceof CMLeftFragment);
	}
}
