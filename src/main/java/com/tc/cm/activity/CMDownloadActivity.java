package com.tc.cm.activity;

import android.os.Bundle;

import com.tc.cm.CMFragmentActivity;
import com.tc.cm.hk.R;

/**
 * 城市列表页， 列表本身是布局里的 CMDownloadFragment
 */
public class CMDownloadActivity extends CMFragmentActivity {

	/**
	 * 从首页（数据更新）进来的， 返回就回到首页； 否则这是唯一的页面， 返回即退出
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
			super.onBackPressed();
		} else {
			exit();
		}
	}
}
