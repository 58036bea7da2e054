/*
 * Treats a successful bind as a normal success, and logs out of Weibo before the parent's failure
 * handling.
 */
package com.tc.cm.activity;

import com.tc.weibo.TCBindActivity;

public class CMBindActivity extends TCBindActivity {

	@Override
	protected void onBindSuccess() {
		doNormalSuccess();
	}

	@Override
	protected void doNormalFailed() {
		tcApplicationAbstractClass.getTCSinaWeibo().logOut(
				this.getApplicationContext());
		super.doNormalFailed();
	}
}
