package com.tc.cm.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.tc.TCApplicationAbstractClass;
import com.tc.TCWebViewActivity;
import com.tc.cm.hk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CMAboutUsActivityTest {

	@Test
	public void showsTheVersionAndOpensCopyrightAndPrivacyPages() {
		CMAboutUsActivity activity = Robolectric.buildActivity(CMAboutUsActivity.class).setup().get();
		assertEquals("关于我们", ((TextView) activity.findViewById(R.id.tc_action_bar_title)).getText().toString());
		assertEquals(TCApplicationAbstractClass.appName + TCApplicationAbstractClass.appVersionName,
				((TextView) activity.findViewById(R.id.cm_aboutus_app_info)).getText().toString());

		activity.findViewById(R.id.cm_aboutus_copyright_html).performClick();
		// getNextStartedActivity takes the intent off the queue, so the later call sees only the
		// intent started by the privacy click.
		Intent page = shadowOf(activity).getNextStartedActivity();
		assertEquals(TCWebViewActivity.class.getName(), page.getComponent().getClassName());
		assertEquals("版权信息", page.getStringExtra("KEY_TC_TITLE"));
		assertEquals("http://www.app-vendor.example/copyright.html", page.getStringExtra("WEBVIEW_URL"));

		activity.findViewById(R.id.cm_aboutus_private_html).performClick();
		page = shadowOf(activity).getNextStartedActivity();
		assertEquals("隐私信息", page.getStringExtra("KEY_TC_TITLE"));
		assertEquals("http://www.app-vendor.example/privatepolicy.html", page.getStringExtra("WEBVIEW_URL"));
	}
}
