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
    }

	@Override
	protected void initTCActionbarFromView(View layout) {
		super.initTCActionbarFromView(layout);
        // Reapplies the value stored by an earlier setTip once the action bar exists, for
        // overrides that update views.
        setTip(tipvisibleOrNot);
    }
    
	public abstract int getLeftBtnWidth();
	public abstract int getRightBtnWidth();
}
