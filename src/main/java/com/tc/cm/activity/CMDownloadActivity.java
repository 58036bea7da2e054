/*
 * Hosts the city list from its layout and decides what Back does: when the activity was opened
 * from the main page it goes back only once a current metro is set; otherwise it calls exit().
 */
package com.tc.cm.activity;

import android.os.Bundle;
import android.widget.Toast;

import com.tc.cm.CMData;
import com.tc.cm.CMFragmentActivity;
import com.tc.cm.hk.R;

/**
 * 城市列表页， 列表本身是布局里的 CMDownloadFragment
 */
public class CMDownloadActivity extends CMFragmentActivity {

	/**
	 * 从首页（数据更新）进来的， 返回就回到首页（没有当前城市时留在列表）； 否则这是唯一的页面， 返回即退出
	 */
	public static final String KEY_IS_FROM_MAINPAGE = "KEY_IS_FROM_MAINPAGE";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_download);
	}

	@Override
	public void onBackPressed() {
		if (getIntent().getBooleanExtra(KEY_IS_FROM_MAINPAGE, false)) {
			// A current metro id of 0 is treated as no city chosen, so the user stays on the list
			// and sees a toast.
			if (CMData.getInstance().getCurrentMetroId() == 0)
				Toast.makeText(this, R.string.cm_no_city_selected, Toast.LENGTH_SHORT).show();
			else
				super.onBackPressed();
		} else {
			exit();
		}
	}
}
