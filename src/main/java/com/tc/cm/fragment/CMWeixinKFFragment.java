/*
 * Shows one fixed image under an action bar titled for WeChat customer service, whose left button
 * opens the host activity's side menu. The two width getters measure the action bar buttons on
 * demand.
 */
package com.tc.cm.fragment;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.tc.TCUtil;
import com.tc.cm.activity.CMMainActivity;
import com.tc.cm.hk.R;

public class CMWeixinKFFragment extends CMBaseMainFragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.tc_simple_container_layout, null);
		initTCActionbarFromView(view);
		setLeftAction(R.drawable.cm_action_bar_my, TC_NO_RES_ID, new OnClickListener() {

			@Override
			public void onClick(View v) {
				((CMMainActivity) getHostActivty()).showLeft();

			}
		});
		tc_action_bar_title.setText("微信客服");
		ImageView imageView = new ImageView(getActivity());
		imageView.setImageResource(R.drawable.cm_weixin_kefu);
		// Lets the view's bounds follow the drawable's aspect ratio when it is scaled.
		imageView.setAdjustViewBounds(true);
		FrameLayout tc_simple_container = (FrameLayout) view.findViewById(R.id.tc_simple_container);
		// The container gets the common background, which shows around the wrap-content image.
		tc_simple_container.setBackgroundResource(R.color.cm_common_bg);
		// The image is centred horizontally and pinned to the top.
		tc_simple_container.addView(imageView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL));
		return view;
	}

	@Override
	public int getLeftBtnWidth() {
		// Measures before reading, so a width is returned even if no layout pass has run yet.
		TCUtil.measureView(tc_action_bar_left_btn);
		return tc_action_bar_left_btn.getMeasuredWidth();
	}

	@Override
	public int getRightBtnWidth() {
		// Same measuring step for the right button.
		TCUtil.measureView(tc_action_bar_right_btn);
		return tc_action_bar_right_btn.getMeasuredWidth();
	}
}
