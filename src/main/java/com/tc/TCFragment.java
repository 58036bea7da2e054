/*
 * Fragment base that caches the tc_action_bar views of a layout and offers helpers for them:
 * setting the left and right buttons and a middle view or child fragment, with the middle
 * container padded so it stays centred between the buttons. It also reports its first start to an
 * optional TCStatusListener, starts camera or gallery picks for a result, hides the keyboard, and
 * toggles translucent status and navigation bars. initTCActionbarFromView must run before the
 * set*Action helpers, which otherwise see null fields and do nothing; setActionBarBtnBackground
 * also needs a TCFragmentActivity host.
 */
package com.tc;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;

/**
 * 
 * 提供一些常用功能
 * 须配合包含 tc_action_bar 系列控件的布局来使用 否则不保证能正常执行部分操作
 *
 */
 public class TCFragment extends Fragment{
	/**
	 * Cleared in onCreate and set after onStart, so the listener fires on the first start after
	 * creation and not on later restarts.
	 */
	private boolean inited;
	private TCStatusListener onInitListener;
	
	/**
	 * Must be set before the fragment's first onStart; a listener set later is never called for
	 * this instance.
	 */
	public void setOnInitListener(TCStatusListener onInitListener){
		this.onInitListener = onInitListener;
	}
	
    @Override
	public void onCreate(Bundle savedInstanceState){
	    // Reset on each onCreate so the next onStart notifies the listener.
	    inited = false;
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		if(!inited){
			if(onInitListener != null){
				// Passes true and this fragment, so the listener can reach the fragment that has
				// just started.
				onInitListener.onTCStatus(true, this);
			}
		}
		inited = true;
	}
	
	protected TCFragmentActivity getHostActivty(){
		// A host that is not a TCFragmentActivity throws ClassCastException here, and null comes
		// back while the fragment is detached.
		return (TCFragmentActivity)getActivity();
	}
	
	protected TextView tc_action_bar_title;
	protected ImageView tc_action_bar_left_btn;
	protected ImageView tc_action_bar_right_btn;
	protected View tc_action_bar_statusbar_placeholder;
	protected FrameLayout tc_action_bar_middle_container;
	protected ProgressBar tc_action_bar_right_progressbar;
	protected View tc_action_bar_left_msg_tip;
	protected View tc_action_bar_right_msg_tip;
	
	/**
	 * Looks up each action-bar view by id in the given layout; any id the layout lacks leaves its
	 * field null, and the casts assume the layout uses the matching widget types.
	 */
	protected void initTCActionbarFromView(View layout){
		tc_action_bar_statusbar_placeholder = layout.findViewById(R.id.tc_action_bar_statusbar_placeholder);
		tc_action_bar_left_btn = (ImageView) layout.findViewById(R.id.tc_action_bar_left_btn);
		tc_action_bar_right_btn = (ImageView) layout.findViewById(R.id.tc_action_bar_right_btn);
		tc_action_bar_middle_container = (FrameLayout) layout.findViewById(R.id.tc_action_bar_middle_container);
		tc_action_bar_title = (TextView) layout.findViewById(R.id.tc_action_bar_title);
		tc_action_bar_left_msg_tip = layout.findViewById(R.id.tc_action_bar_left_msg_tip);
		tc_action_bar_right_msg_tip = layout.findViewById(R.id.tc_action_bar_right_msg_tip);
		tc_action_bar_right_progressbar = (ProgressBar) layout.findViewById(R.id.tc_action_bar_right_progressbar);
	}
	
	protected void setActionBarBtnBackground(ImageView tcActionBarBtn,int bgResId){
		// TC_NO_RES_ID clears the background instead of loading a resource; setLeftAction and
		// setRightAction never pass it here, so only direct callers reach this branch.
		if(TC_NO_RES_ID ==  bgResId){
			tcActionBarBtn.setBackgroundDrawable(null);
		}else{
			tcActionBarBtn.setBackgroundResource(bgResId);
		}
		// The padding is applied on every side whenever this method runs, converted from 8f
		// through the host's dp2px.
		int padding = getHostActivty().tcActivityAbstractClass.dp2px(8f);
		tcActionBarBtn.setPadding(padding, padding, padding, padding);
	}
	
	// 左右两侧取相同的内边距，使中间区域居中
	private void makeMidviewMid(){
		// Hidden buttons, and buttons initTCActionbarFromView did not find, count as width 0;
		// without the middle container nothing is padded.
		int left = 0;
		int right = 0;
		if(tc_action_bar_left_btn != null && tc_action_bar_left_btn.getVisibility() == View.VISIBLE){
			TCUtil.measureView(tc_action_bar_left_btn);
			left = tc_action_bar_left_btn.getMeasuredWidth();
		}
		if(tc_action_bar_right_btn != null && tc_action_bar_right_btn.getVisibility() == View.VISIBLE){
			TCUtil.measureView(tc_action_bar_right_btn);
			right = tc_action_bar_right_btn.getMeasuredWidth();
		}
		// For a visible left button measured at 96 px and a hidden right one, rl is 96 and the
		// container gets padding (96, 0, 96, 0), so the middle stays centred across the full bar.
		int rl = Math.max(left, right);
		if(left < rl){
			left = rl;
		}
		if(right < rl){
			right = rl;
		}
		if(tc_action_bar_middle_container != null){
			tc_action_bar_middle_container.setPadding(left, 0, right, 0);
		}
	}
	
	/**
	 * The background and padding change only when leftImgBgId is not TC_NO_RES_ID. The middle is
	 * re-centred after the button becomes visible, because its width now counts.
	 */
	protected void setLeftAction(int leftImgResId,int leftImgBgId,View.OnClickListener leftOnClickListener){
		if(tc_action_bar_left_btn != null){
			tc_action_bar_left_btn.setImageResource(leftImgResId);
			tc_action_bar_left_btn.setOnClickListener(leftOnClickListener);
			if(leftImgBgId != TC_NO_RES_ID){
				setActionBarBtnBackground(tc_action_bar_left_btn, leftImgBgId);
			}
			tc_action_bar_left_btn.setVisibility(View.VISIBLE);
			makeMidviewMid();
		}
	}

	/**
	 * Same rules as setLeftAction, applied to the right button.
	 */
	protected void setRightAction(int rightImgResId,int rightBgResId,View.OnClickListener rightOnClickListener){
		if(tc_action_bar_right_btn != null){
			tc_action_bar_right_btn.setImageResource(rightImgResId);
			tc_action_bar_right_btn.setOnClickListener(rightOnClickListener);
			if(rightBgResId != TC_NO_RES_ID){
				setActionBarBtnBackground(tc_action_bar_right_btn, rightBgResId);
			}
			tc_action_bar_right_btn.setVisibility(View.VISIBLE);
			makeMidviewMid();
		}
	}
	
	/**
	 * Replaces whatever the middle container held with midView, then re-centres it.
	 */
	protected void setMidAction(View midView){
		if(tc_action_bar_middle_container != null){
			tc_action_bar_middle_container.removeAllViews();
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.gravity = Gravity.CENTER;
			tc_action_bar_middle_container.addView(midView,layoutParams);
			makeMidviewMid();
		}
	}
	
	private Fragment tc_action_bar_middle_container_fragment;
	
	protected void setMidAction(Fragment fragment){
		if(tc_action_bar_middle_container != null){
			tc_action_bar_middle_container.removeAllViews();
			// Only the latest fragment is kept for removal in onDestroyView; replace removes an
			// earlier one from the container.
			this.tc_action_bar_middle_container_fragment = fragment;
			// commit only schedules the transaction, so the fragment's view is attached later; the
			// padding set by makeMidviewMid depends only on the buttons.
			getChildFragmentManager().beginTransaction().replace(R.id.tc_action_bar_middle_container, tc_action_bar_middle_container_fragment).commit();
			makeMidviewMid();
		}
	}
	
	@Override
	public void onDestroyView() {
		if(this.tc_action_bar_middle_container_fragment != null){
			// commitAllowingStateLoss avoids the IllegalStateException a plain commit throws once
			// the state has been saved.
			getChildFragmentManager().beginTransaction().remove(this.tc_action_bar_middle_container_fragment).commitAllowingStateLoss();
		}
		super.onDestroyView();
	}
	
	/**
	 * Marker that the button helpers compare resource ids against to mean no background resource.
	 */
	protected final static int TC_NO_RES_ID = -7;
	
	
	protected void setSimpleListviewlayoutBackgroundResource(View convertView,int resId){
		// convertView must contain a tc_simple_listview_layout view, or findViewById returns null
		// and this call throws.
		convertView.findViewById(R.id.tc_simple_listview_layout).setBackgroundResource(resId);
	}
	
	protected void setSimpleListviewlayoutBackgroundColor(View convertView,int color){
		convertView.findViewById(R.id.tc_simple_listview_layout).setBackgroundColor(color);
	}
	
	/**
	 * pic is the output file path. Its parent directory is created through TCUtil.mkDir, and the
	 * camera app is asked to write the picture there as a file Uri. The result arrives in
	 * onActivityResult under requestCode.
	 */
	protected void getPicFromCamera(String pic,int requestCode){
		File file = new File(pic);
		TCUtil.mkDir(file.getParent());
		startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(pic))), requestCode);
	}
	
	protected void getPicFromLib(int requestCode){
		// Opens a content picker for image MIME types; the chosen item comes back in
		// onActivityResult under requestCode.
		startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"),requestCode);
	}
	
	protected void hideSoftKeyBroad(EditText edittext){
		// Uses the window token of the given field, so the field must be attached to a window.
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);  
		imm.hideSoftInputFromWindow(edittext.getWindowToken(), 0);   
	}
	
    protected int getStatusBarHeight(){
		int statusBarHeight = 0;
		try {
		    // Reads the platform's internal status_bar_height dimension id by reflection, then
		    // resolves it to pixels; any failure is printed and 0 is returned.
		    Class<?> c = Class.forName("com.android.internal.R$dimen");  
		    Object obj = c.newInstance();  
		    Field field = c.getField("status_bar_height");  
		    int statusBarHeightId = Integer.parseInt(field.get(obj).toString());  
		    statusBarHeight = getResources().getDimensionPixelSize(statusBarHeightId);  
		} catch (Exception e1) {  
		    e1.printStackTrace();  
		}  
		return statusBarHeight;
	}
	
	public void enableImmersiveMode(boolean navigationTranslucentEnable){
		// Acts only from KitKat upward. The status bar, and optionally the navigation bar, become
		// translucent, and the placeholder is sized to the status bar height so action-bar content
		// does not slide under it.
		if (TCActivityAbstractClass.isKitkatOrHigher()){
			Window window = getActivity().getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			if(navigationTranslucentEnable){
				window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
			}
			if(null != tc_action_bar_statusbar_placeholder){
				tc_action_bar_statusbar_placeholder.getLayoutParams().height = getStatusBarHeight();
				tc_action_bar_statusbar_placeholder.setVisibility(View.VISIBLE);
			}
		}
	}
	
	public void disableImmersiveMode(){
		// Clears both translucent flags, including the navigation flag even if it was never set,
		// and hides the placeholder.
		if (TCActivityAbstractClass.isKitkatOrHigher()){
			Window window = getActivity().getWindow();
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		    window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
		    if(null != tc_action_bar_statusbar_placeholder){
		    	tc_action_bar_statusbar_placeholder.setVisibility(View.GONE);
		    }
		}
	}
}
