package com.tc.cm.fragment;

import android.view.View;

import com.tc.TCFragment;

/**
 *@ClassName: CMBaseMainFragment
 *@PackageName: com.tc.cm.fragment
 */
public abstract class CMBaseMainFragment extends TCFragment{

    
    protected boolean tipvisibleOrNot;
    
    public void setTip(boolean visibleOrNot){
        this.tipvisibleOrNot=visibleOrNot;
        // The tip is the dot on the "my" button; before the view exists only the flag is kept.
        if(tc_action_bar_left_msg_tip != null)
            tc_action_bar_left_msg_tip.setVisibility(visibleOrNot ? View.VISIBLE : View.GONE);
    }

	@Override
	protected void initTCActionbarFromView(View layout) {
		super.initTCActionbarFromView(layout);
        // Reapplies the value stored by an earlier setTip once the action bar exists.
        setTip(tipvisibleOrNot);
    }
    
	public abstract int getLeftBtnWidth();
	public abstract int getRightBtnWidth();
}
