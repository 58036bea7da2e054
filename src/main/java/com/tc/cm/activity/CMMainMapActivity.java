/*
 * Hosts the main map inside a slide-fragment container. onCreate creates the middle map fragment
 * and shows it, but the map mode is chosen only after that fragment reports it has initialised.
 * The launching intent decides the mode: metro mode is the default, and otherwise a progress
 * dialog covers a half-second delay before the business data at the requested index is handed to
 * the map. showRight opens a right-hand panel whose width depends on whether the app runs on a
 * pad.
 */
package com.tc.cm.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.tc.TCApplicationAbstractClass;
import com.tc.TCStatusListener;
import com.tc.cm.CMDownloadService;
import com.tc.cm.CMFragmentActivity;
import com.tc.cm.fragment.CMMainFragment;
import com.tc.cm.fragment.CMMainMapFragment;
import com.tc.cm.fragment.CMRightFragment;
import com.tc.cm.hk.R;
import com.tc.view.TCSlideFragment;

public class CMMainMapActivity extends CMFragmentActivity {
	public static final String KEY_IS_METRO_OR_BUSINESS_MODE = "KEY_IS_METRO_OR_BUSINESS_MODE";
	public static final String KEY_BUSINESS_ARRAY_INDEX = "KEY_BUSINESS_ARRAY_INDEX";

	public CMDownloadService cmDownloadService;

	private TCSlideFragment tcSlideFragment;
	private CMMainMapFragment middleFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		tcSlideFragment = (TCSlideFragment) fragmentManager.findFragmentById(R.id.main_tcSlideFragment);

		// 显示中视图
		middleFragment = new CMMainMapFragment();
		middleFragment.setOnInitListener( new TCStatusListener() { // 中视图加载成功之后才能动作
					@Override
					public void onTCStatus(boolean isSuccess, Object object) {
						// A missing extra counts as metro mode, because the default passed here is
						// true.
						if (getIntent().getBooleanExtra(KEY_IS_METRO_OR_BUSINESS_MODE, true)) {
							// 地铁模式
							middleFragment.setMapMode(true, null, null);
						} else {
							// 其他模式
							getCMProgressDialog().show();
							// The no-argument Handler binds to the looper of the thread running
							// this callback, so handleMessage runs on that thread 500 ms later
							// while the dialog shown above stays visible.
							new Handler() {
								@Override
								public void handleMessage(Message msg) {
									// The index defaults to 0 and must be valid for BUSINESS_TYPE;
									// the same index picks that type's list from businessDatas.
									int index = getIntent().getIntExtra(KEY_BUSINESS_ARRAY_INDEX, 0);
									middleFragment.setMapMode(false, CMMainFragment.BUSINESS_TYPE[index], cmApplication.businessDatas[index]);
									getCMProgressDialog().dismiss();
									// The logged screen name depends only on whether the chosen
									// type equals "hotel"; every other type is logged under the
									// second label.
									cmApplication.getGoogleAnalyticsAgent().onScreen(CMMainFragment.BUSINESS_TYPE[index].equals("hotel") ? "酒店地图展现数" : "餐厅地图展现数");
								}
							}.sendEmptyMessageDelayed(0, 500);
						}
					}
				});
		tcSlideFragment.showMidFragment(middleFragment);
	}

	public void showRight() {
		CMRightFragment cmRightFragment = new CMRightFragment();
		// On a pad the panel uses the fixed PAD_SLIDE_WIDTH; otherwise its width comes from the
		// map fragment's right button.
		tcSlideFragment.showRightFragment(cmRightFragment, TCApplicationAbstractClass.isPad ? CMMainActivity.PAD_SLIDE_WIDTH
				: middleFragment.getRightBtnWidth());

	}
}
