/*
 * FragmentActivity base that hands action-bar work to a TCActivityAbstractClass created in
 * onCreate and ties analytics to its lifecycle: TalkingData on resume and pause, Flurry sessions
 * on start and stop. Subclasses customise the bar by overriding onInitActionBar. They must call
 * setContentView only after super.onCreate, because the overrides notify the helper, which is null
 * until then.
 */
package com.tc;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.View;

/**
 * 
 * 提供一些常用功能
 * 须配合包含 tc_action_bar 系列控件的布局来使用 否则不保证能正常执行部分操作
 *
 */
 public class TCFragmentActivity extends FragmentActivity {
	
	public TCActivityAbstractClass tcActivityAbstractClass;
	public TCApplicationAbstractClass tcApplicationAbstractClass;
	protected FragmentManager fragmentManager;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The anonymous subclass forwards the helper's onInitActionBar callback to this activity's
		// overridable hook.
		tcActivityAbstractClass = new TCActivityAbstractClass(this,null){
			
			@Override
			protected void onInitActionBar() {
				TCFragmentActivity.this.onInitActionBar();
			}
		};
		tcApplicationAbstractClass = TCApplicationAbstractClass.getTcApplicationAbstractClass(this);
		fragmentManager = getSupportFragmentManager();
	}
	
	@Override
	protected void onResume() {
	    super.onResume();
	    TCTrackAgent.onTalkingDataResume(this);
	}
	
	@Override
	protected void onPause() {
	    super.onPause();
	    TCTrackAgent.onTalkingDataPause(this);
	}
	
    @Override
    protected void onStart() {
        super.onStart();
        // A Flurry session starts only when the application supplies a non-empty id, while onStop
        // ends the session whether or not one was started.
        if(!TextUtils.isEmpty(tcApplicationAbstractClass.getFlurryId())){
        	TCTrackAgent.onFlurryStartSession(this,tcApplicationAbstractClass.getFlurryId());
        }
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        TCTrackAgent.onFlurryEndSession(this);
    }
    
    /**
     * Empty by default; subclasses set up their bar here.
     */
    protected void onInitActionBar(){
    	
    }
    
    @Override
    public void setContentView(int layoutResID) {
    	super.setContentView(layoutResID);
    	tcActivityAbstractClass.onSetContentView();
    }
    
    @Override
    public void setContentView(View view) {
    	super.setContentView(view);
    	tcActivityAbstractClass.onSetContentView();
    }
    
    private Fragment tc_action_bar_middle_container_fragment;
    
	/**
	 * Works like TCFragment.setMidAction, but on the activity's fragment manager and the helper's
	 * container; only the latest fragment is kept for removal in onDestroy.
	 */
	protected void setMidAction(Fragment fragment){
		if(tcActivityAbstractClass.tc_action_bar_middle_container != null){
			tcActivityAbstractClass.tc_action_bar_middle_container.removeAllViews();
			this.tc_action_bar_middle_container_fragment = fragment;
			fragmentManager.beginTransaction().replace(R.id.tc_action_bar_middle_container, tc_action_bar_middle_container_fragment).commit();
			tcActivityAbstractClass.makeMidviewMid();
		}
	}
	
	@Override
	protected void onDestroy() {
		if(this.tc_action_bar_middle_container_fragment != null){
			// commitAllowingStateLoss lets the removal go through even after the activity state
			// has been saved.
			fragmentManager.beginTransaction().remove(this.tc_action_bar_middle_container_fragment).commitAllowingStateLoss();
		}
		super.onDestroy();
	}
}
