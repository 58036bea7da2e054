package com.tc;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

/**
 * 该Activity将页面分为三层： app_logo_layout, tc_logo_layout, parter_logo_layout
 * 
 */
public class TCCoverActivity extends Activity {

	private View tc_cover_layout;
	private ImageView tc_cover_app_logo;
	private ImageView tc_cover_tc_logo;
	private ImageView tc_cover_partner_logo;
	private ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window flags are set before super.onCreate and setContentView so that they apply to the
		// first layout.
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Translucent status and navigation bars apply on API 19 and above only.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			Window window = getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
		}
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tc_cover_activity);
		// The logo setters below assume onCreate has run, since these views are null before it.
		tc_cover_layout = findViewById(R.id.tc_cover_layout);
		tc_cover_app_logo = (ImageView) findViewById(R.id.tc_cover_app_logo);
		tc_cover_tc_logo = (ImageView) findViewById(R.id.tc_cover_tc_logo);
		tc_cover_partner_logo = (ImageView) findViewById(R.id.tc_cover_partner_logo);
	}

	protected ProgressDialog getProgressDialog() {
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(this);
			// Created once and not cancelable, so the user cannot dismiss it with Back.
			progressDialog.setCancelable(false);
		}
		return progressDialog;
	}

	protected void setBackgroundResource(int backGroundResId) {
		tc_cover_layout.setBackgroundResource(backGroundResId);
	}

	@SuppressWarnings("deprecation")
	protected void setBackgroundDrawable(Drawable background) {
		tc_cover_layout.setBackgroundDrawable(background);
	}

	/**
	 * 按屏幕宽度的比例设置控件的上边距和宽高
	 * 
	 * @param topP
	 *            ,控件top margin比例
	 * @param whP
	 *            ,控件宽度比例
	 * @param hP
	 *            ,控件高度比例
	 */
	private void setLayoutParams(View view, float topP, float whP, float hP) {
		// All three values scale by screen width, height included, which keeps logo proportions
		// fixed. Example: width 1080 with topP 0.1, whP 0.5 and hP 0.25 gives 108, 540 and 270 px.
		// The result is 0 if screenWidth was never set.
		int top = (int) (TCApplicationAbstractClass.screenWidth * topP);
		int width = (int) (TCApplicationAbstractClass.screenWidth * whP);
		int height = (int) (TCApplicationAbstractClass.screenWidth * hP);
		// The view's parent must be a RelativeLayout. The existing params object is changed in
		// place.
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view
				.getLayoutParams();
		layoutParams.topMargin = top;
		layoutParams.width = width;
		layoutParams.height = height;
	}

	/**
	 * 设置app的logo资源
	 * 
	 * @param appLogoResId
	 *            ,最上层的logo用于引导用户认知集团的附属关系
	 * @param topP
	 *            ,最上层的控件top margin比例
	 * @param whP
	 *            ,接下来的控件宽度比例
	 * @param hP
	 *            ,接下来的控件高度描述
	 */
	protected void setAppLogoResource(int appLogoResId, float topP, float whP,
			float hP) {
		tc_cover_app_logo.setImageResource(appLogoResId);
		setLayoutParams(tc_cover_app_logo, topP, whP, hP);
	}

	/**
	 * 设置app的logo位图
	 * 
	 * @param appLogoBitmap
	 *            ,最上层的logo用于引导用户认知集团的附属关系
	 * @param topP
	 *            ,最上层的控件top margin比例
	 * @param whP
	 *            ,接下来的控件宽度比例
	 * @param hP
	 *            ,接下来的控件高度描述
	 */
	protected void setAppLogoBitmap(Bitmap appLogoBitmap, float topP,
			float whP, float hP) {
		tc_cover_app_logo.setImageBitmap(appLogoBitmap);
		setLayoutParams(tc_cover_app_logo, topP, whP, hP);
	}

	/**
	 * 设置tc的logo资源
	 * 
	 * @param tcLogoResId
	 *            ,用来告诉用户专业软件开发团队
	 * @param topP
	 *            ,最上层的控件top margin比例
	 * @param whP
	 *            ,接下来的控件宽度比例
	 * @param hP
	 *            ,接下来的控件高度描述
	 */
	protected void setTCLogoResource(int tcLogoResId, float topP, float whP,
			float hP) {
		tc_cover_tc_logo.setImageResource(tcLogoResId);
		setLayoutParams(tc_cover_tc_logo, topP, whP, hP);
	}

	/**
	 * 设置tc的logo位图
	 * 
	 * @param tcLogoBitmap
	 *            ,用来告诉用户专业软件开发团队
	 * @param topP
	 *            ,最上层的控件top margin比例
	 * @param whP
	 *            ,接下来的控件宽度比例
	 * @param hP
	 *            ,接下来的控件高度描述
	 */
	protected void setTCLogoBitmap(Bitmap tcLogoBitmap, float topP, float whP,
			float hP) {
		tc_cover_tc_logo.setImageBitmap(tcLogoBitmap);
		setLayoutParams(tc_cover_tc_logo, topP, whP, hP);
	}

	/**
	 * 设置其他合作伙伴的logo资源
	 * 
	 * @param partnerLogoResId
	 *            ,相关的合作企业
	 * @param topP
	 *            ,最上层的控件top margin比例
	 * @param whP
	 *            ,接下来的控件宽度比例
	 * @param hP
	 *            ,接下来的控件高度描述
	 */
	protected void setPartnerLogoResource(int partnerLogoResId, float topP,
			float whP, float hP) {
		tc_cover_partner_logo.setImageResource(partnerLogoResId);
		setLayoutParams(tc_cover_partner_logo, topP, whP, hP);
	}

	/**
	 * 设置其他合作伙伴的logo位图
	 * 
	 * @param partnerLogoBitmap
	 *            ,相关的合作企业
	 * @param topP
	 *            ,最上层的控件top margin比例
	 * @param whP
	 *            ,接下来的控件宽度比例
	 * @param hP
	 *            ,接下来的控件高度描述
	 */
	protected void setPartnerLogoBitmap(Bitmap partnerLogoBitmap, float topP,
			float whP, float hP) {
		tc_cover_partner_logo.setImageBitmap(partnerLogoBitmap);
		setLayoutParams(tc_cover_partner_logo, topP, whP, hP);
	}
}
