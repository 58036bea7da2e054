package com.tc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TCActivityTest {

	@Test
	public void actionBarTitleStaysCentred() {
		TCWebViewActivity activity = Robolectric.buildActivity(TCWebViewActivity.class,
				new Intent().putExtra(TCWebViewActivity.INTENT_KEY_URL, "about:blank")
						.putExtra(TCActivityAbstractClass.KEY_TC_TITLE, "关于我们")).setup().get();
		// the middle is padded by the back button on both sides, so the title stays centred
		FrameLayout middle = (FrameLayout) activity.findViewById(R.id.tc_action_bar_middle_container);
		assertTrue(middle.getPaddingLeft() > 0);
		assertEquals(middle.getPaddingLeft(), middle.getPaddingRight());
	}
}
