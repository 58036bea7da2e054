/*
 * Shows the operations notice list and, on Back, marks every notice read through the shared
 * CMOperationsNotice instance before closing.
 */
package com.tc.cm.activity;

import android.os.Bundle;

import com.tc.cm.CMFragmentActivity;
import com.tc.cm.CMOperationsNotice;
import com.tc.cm.hk.R;

public class CMOperationsNoticeActivity extends CMFragmentActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_operations_notice);
	}

	@Override
	public void onBackPressed() {
		CMOperationsNotice.getInstance().setAllRead();
		super.onBackPressed();
	};
}
