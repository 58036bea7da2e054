/*
 * Activity that shows a TCWebViewFragment in a simple container and loads the page named by the
 * INTENT_KEY_URL extra once the fragment first starts. A subclass can instead return true from
 * onTCWebViewFragmentInit and load a URL itself. Hardware keys and the action bar's back button go
 * to the fragment first, and the activity falls back to its default handling only when the
 * fragment does not handle the key.
 */
package com.tc;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;

/**
 * 
 * 一个简单的webview演示
 * 
 *
 */
 public class TCWebViewActivity extends TCFragmentActivity {
	
	/**
	 * 
	 * webview 的 url
	 * <p/>类型为String
	 */
	public static final String INTENT_KEY_URL = "WEBVIEW_URL";
	
	protected TCWebViewFragment tc_simple_webview_fragment;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		setContentView(R.layout.tc_simple_container_layout);
		tcActivityAbstractClass.enableImmersiveMode(false);
		tc_simple_webview_fragment = new TCWebViewFragment();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.add(R.id.tc_simple_container, tc_simple_webview_fragment);
		fragmentTransaction.commit();
		// Setting the listener after commit still comes before the fragment's onStart, because
		// commit only schedules the transaction.
		tc_simple_webview_fragment.setOnInitListener(new TCStatusListener() {
			
			@Override
			public void onTCStatus(boolean status, Object obj) {
				if(!onTCWebViewFragmentInit()){
					// A missing extra yields null, which is passed to loadUrl as is.
					String url = getIntent().getStringExtra(INTENT_KEY_URL);
					tc_simple_webview_fragment.loadUrl(url);
				}
			}
		});
    }
    
    /**
     * 
     * @return true ,外部调用loadurl，否则用INTENT_KEY_URL加载
     */
    protected boolean onTCWebViewFragmentInit(){
    	return false;
    }
	
	@Override
	protected void onDestroy() {
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		// Removed with commitAllowingStateLoss because the activity state may already be saved at
		// this point.
		fragmentTransaction.remove(tc_simple_webview_fragment);
		fragmentTransaction.commitAllowingStateLoss();
		super.onDestroy();
	}
    
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Any key the fragment's handleKeyEvent reports as handled is consumed; other keys go to
		// the default handling.
		return tc_simple_webview_fragment.handleKeyEvent(keyCode) ? true : super.onKeyDown(keyCode, event);
	}
	
    @Override
    protected void onInitActionBar() {
    	tcActivityAbstractClass.setLeftAction(R.drawable.tc_action_bar_back, TCFragment.TC_NO_RES_ID, new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(tc_simple_webview_fragment.handleKeyEvent(KeyEvent.KEYCODE_BACK)){
					return;
				}else{
					onBackPressed();
				}
			}
		});
    }
}
