package com.tc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TCActivityTest {
	private String shared = "";

	@Test
	public void actionBarAndShareSheetOfAScreen() {
		TCWebViewActivity activity = Robolectric.buildActivity(TCWebViewActivity.class,
				new Intent().putExtra(TCWebViewActivity.INTENT_KEY_URL, "about:blank")
						.putExtra(TCActivityAbstractClass.KEY_TC_TITLE, "关于我们")).setup().get();
		assertEquals("关于我们", ((TextView) activity.findViewById(R.id.tc_action_bar_title)).getText().toString());
		View back = activity.findViewById(R.id.tc_action_bar_left_btn);
		assertEquals(View.VISIBLE, back.getVisibility());
		// the middle is padded by the back button on both sides, so the title stays centred
		FrameLayout middle = (FrameLayout) activity.findViewById(R.id.tc_action_bar_middle_container);
		assertTrue(middle.getPaddingLeft() > 0);
		assertEquals(middle.getPaddingLeft(), middle.getPaddingRight());

		Dialog dialog = activity.tcActivityAbstractClass.getRecommendDialog(true, true, true,
				new TCUtil.TCRecommendListener() {
					public void onMail() { shared += "mail"; }
					public void onSMS() { shared += "sms"; }
					public void onSinaWeibo() { shared += "sina"; }
					public void onTencentWeibo() { shared += "tencent"; }
					public void onWeixin() { shared += "weixin"; }
					public void onWeixinTimeline() { shared += "timeline"; }
				});
		dialog.show();
		assertEquals(View.GONE, dialog.findViewById(R.id.tc_recommend_dialog_weixin_cell).getVisibility());
		dialog.findViewById(R.id.tc_recommend_dialog_sina).performClick();
		assertEquals("sina", shared);
		assertFalse(dialog.isShowing());

		back.performClick();
		assertTrue(activity.isFinishing());
	}
}
