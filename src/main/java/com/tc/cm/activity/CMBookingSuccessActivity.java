/*
 * Shows the confirmed booking using the extras copied from the SMS screen's intent, and records a
 * tracking event when it is created. Both the back key and the right action-bar button send a
 * package-scoped broadcast instead of finishing directly, so every booking screen listening for it
 * can close together.
 */
package com.tc.cm.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.tc.TCTrackAgent;
import com.tc.cm.CMBookingBaseActivity;
import com.tc.cm.hk.R;

public class CMBookingSuccessActivity extends CMBookingBaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_booking_success);
		
		TextView activity_booking_success_phone_tip = (TextView) findViewById(R.id.activity_booking_success_phone_tip);
		// %1$s is replaced by the phone extra, the same value shown again in the phone field
		// below.
		activity_booking_success_phone_tip.setText(String.format("已向您的手机%1$s发送订单短信", getIntent().getStringExtra(CMBookingSMSActivity.KEY_PHONE)));
		
		TextView activity_booking_success_hname = (TextView) findViewById(R.id.activity_booking_success_hname);
		activity_booking_success_hname.setText(getIntent().getStringExtra(CMBookingSMSActivity.KEY_HNAME));

		TextView activity_booking_success_info = (TextView) findViewById(R.id.activity_booking_success_info);
		activity_booking_success_info.setText(getIntent().getStringExtra(CMBookingSMSActivity.KEY_INFO));
		
		TextView activity_booking_success_uname = (TextView) findViewById(R.id.activity_booking_success_uname);
		activity_booking_success_uname.setText(getIntent().getStringExtra(CMBookingSMSActivity.KEY_UNAME));
		
		TextView activity_booking_success_phone = (TextView) findViewById(R.id.activity_booking_success_phone);
		activity_booking_success_phone.setText(getIntent().getStringExtra(CMBookingSMSActivity.KEY_PHONE));
		
		TextView activity_booking_success_price = (TextView) findViewById(R.id.activity_booking_success_price);
		activity_booking_success_price.setText(getIntent().getStringExtra(CMBookingSMSActivity.KEY_PRICE));
		
		TCTrackAgent.onEvent("HotelBookedSussessfully");
	}
	
	@Override
	protected void onInitActionBar() {
		tcActivityAbstractClass.setTitle("完成预订");
		
		// The right button calls onBackPressed, so it closes the booking flow the same way the
		// back key does.
		tcActivityAbstractClass.setRightAction(R.drawable.cm_booking_success_hotelinfo, com.tc.R.color.tc_action_bar_btn_bg_blue, new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}
	
	// Asks every open booking activity to finish
	@Override
	public void onBackPressed() {
		// super is not called, so this screen closes only when a receiver for this action finishes
		// it. The action is prefixed with the package name.
		sendBroadcast(new Intent(getPackageName() + ".onfinishAllBookingActivity"));
	}
}
