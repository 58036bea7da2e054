/*
 * Shows an indeterminate progress dialog that spins the app's cm_progress_animation drawable
 * instead of the default indicator and cannot be dismissed with Back.
 */
package com.tc.cm;

import android.app.ProgressDialog;
import android.content.Context;

import com.tc.cm.hk.R;

/**
 * 本应用的等待框：转圈用 cm_progress_animation，默认不可取消
 */
public class CMProgressDialog extends ProgressDialog {

	public CMProgressDialog(Context context) {
		super(context);
		setIndeterminate(true);
		setIndeterminateDrawable(context.getResources().getDrawable(R.drawable.cm_progress_animation));
		setCancelable(false);
	}
}
