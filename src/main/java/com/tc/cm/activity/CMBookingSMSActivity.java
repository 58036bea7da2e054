/*
 * Shows a booking's details from intent extras, takes a four-character SMS code and submits it; on
 * success it opens the success screen with the same extras. A countdown stored in time, ticked
 * once a second by timeHandler through updateVerify, keeps the resend link disabled until it
 * reaches zero. dSendVerify and commit each post JSON params with a businessType to the hotel API
 * on a background thread. Each reads status and msg from the XML reply and reports back on the
 * main thread: dSendVerify restarts the countdown or shows an alert, and commit hands the result
 * to a listener.
 */
package com.tc.cm.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Xml;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.tc.TCStatusListener;
import com.tc.TCTrackAgent;
import com.tc.cm.CMBookingBaseActivity;
import com.tc.cm.hk.R;
import com.tc.net.TCNetUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class CMBookingSMSActivity extends CMBookingBaseActivity {

	public static final String KEY_HNAME = "KEY_HNAME";
	public static final String KEY_INFO = "KEY_INFO";
	public static final String KEY_UNAME = "KEY_UNAME";
	public static final String KEY_PHONE = "KEY_PHONE";
	public static final String KEY_PRICE = "KEY_PRICE";
	
	/**
	 * Intent extra holding the booking id, sent as "kid" in both requests.
	 */
	public static final String KEY_KID = "KEY_KID";
	
	private TextView activity_booking_sms_reverify;
	private EditText activity_booking_sms_verify;
	private View activity_booking_sms_book;
	
	private String kid;
	/**
	 * Latest text of the code field, read when the book button is pressed.
	 */
	private String verify;
	/**
	 * Seconds left before a new code may be requested; 0 enables the resend link.
	 */
	private int time;
	private Handler timeHandler;
	/**
	 * Set after the first edit of the code field so the tracking event fires once per screen
	 * instance.
	 */
	private boolean HotelBookingSecurityCode;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		kid = getIntent().getStringExtra(KEY_KID);
		setContentView(R.layout.activity_booking_sms);
		
		
		TextView activity_booking_sms_hname = (TextView) findViewById(R.id.activity_booking_sms_hname);
		activity_booking_sms_hname.setText(getIntent().getStringExtra(KEY_HNAME));

		TextView activity_booking_sms_info = (TextView) findViewById(R.id.activity_booking_sms_info);
		activity_booking_sms_info.setText(getIntent().getStringExtra(KEY_INFO));
		
		TextView activity_booking_sms_uname = (TextView) findViewById(R.id.activity_booking_sms_uname);
		activity_booking_sms_uname.setText(getIntent().getStringExtra(KEY_UNAME));
		
		TextView activity_booking_sms_phone = (TextView) findViewById(R.id.activity_booking_sms_phone);
		activity_booking_sms_phone.setText(getIntent().getStringExtra(KEY_PHONE));
		
		TextView activity_booking_price = (TextView) findViewById(R.id.activity_booking_price);
		activity_booking_price.setText(getIntent().getStringExtra(KEY_PRICE));
		
		activity_booking_sms_verify = (EditText) findViewById(R.id.activity_booking_sms_verify);
		activity_booking_sms_verify.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {

				// the verification code is limited to 4 characters
				if(s.length() > 4){
					// Deleting inside afterTextChanged runs this callback again with the trimmed
					// text, which then has length 4 and stops; pasting "123456" leaves "1234".
					s.delete(4, s.length());
				}
				
				// The book button is enabled only at exactly four characters, so commit is never
				// sent with a shorter code from this screen.
				activity_booking_sms_book.setEnabled(s.length() == 4);
				
				verify = s.toString();

				if(!HotelBookingSecurityCode){
					HotelBookingSecurityCode = true;
					TCTrackAgent.onEvent("HotelBookingSecurityCode");
				}
			}
		});
		
		activity_booking_sms_reverify = (TextView) findViewById(R.id.activity_booking_sms_reverify);
		activity_booking_sms_reverify.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dSendVerify();
				
				cmApplication.getGoogleAnalyticsAgent().onEvent("开房页", "酒店获取验证码点击");
			}
		});
		
		timeHandler = new Handler(){

			@Override
			public void handleMessage(Message msg) {
				// Each message is one tick: with time at 60 the link shows 60, and after 60 ticks
				// time is 0 and updateVerify stops rescheduling.
				time--;
				updateVerify();
			}
		};
		
		// The countdown starts on arrival. reverify and timeHandler must both exist before this
		// call, because updateVerify uses them.
		time = 60;
		updateVerify();
		
		// The text watcher uses this view, but it fires only on edits after onCreate, so finding
		// the button here is early enough.
		activity_booking_sms_book = findViewById(R.id.activity_booking_sms_book);
		activity_booking_sms_book.setEnabled(false);
		activity_booking_sms_book.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				getCMProgressDialog().setMessage("正在提交...");
				getCMProgressDialog().show();
				
				commit(kid, verify, new TCStatusListener() {
					
					@Override
					public void onTCStatus(boolean status, Object object) {
						getCMProgressDialog().dismiss();
						
						// On failure msg may be null when the request or parse failed, and the
						// fallback text is shown instead.
						String msg = (String) object;
						if(status){
							// Copying the incoming intent carries its extras, so the success
							// screen reads the same hotel, user, phone and price keys.
							Intent intent = new Intent(getIntent());
							intent.setClass(cmApplication, CMBookingSuccessActivity.class);
							startActivity(intent);
						}else{
							tcActivityAbstractClass.getAlertDialogBuilder(true, Html.fromHtml(getString(android.R.string.dialog_alert_title)), true, Html.fromHtml(msg != null ? msg : "网络访问失败\n请重试")).setPositiveButton(android.R.string.yes, null).show();
						}
					}
				});
				
				TCTrackAgent.onEvent("HotelBuyingBtn");
				
				cmApplication.getGoogleAnalyticsAgent().onEvent("开房页", "确认预订");
			}
		});
		
		// Resets the tracking flag after the listeners are attached; afterTextChanged sets it on
		// the first edit.
		HotelBookingSecurityCode = false;
	}
	
	// Counts down once per second until the code may be requested again
	private void updateVerify(){
		// Each call posts at most one delayed message. The link is disabled while time is above
		// zero, so a click can only start a new chain after the old one has stopped.
		if(time > 0){
			
			activity_booking_sms_reverify.setEnabled(false);
			activity_booking_sms_reverify.setTextColor(getResources().getColor(R.color.cm_booking_grey));
			activity_booking_sms_reverify.setText("重新获取(" + time + ")");
			
			timeHandler.sendEmptyMessageDelayed(0, 1000);
		}else{
			// Drops any tick still queued so the count stays at zero.
			timeHandler.removeMessages(0);
			
			activity_booking_sms_reverify.setEnabled(true);
			activity_booking_sms_reverify.setTextColor(getResources().getColor(R.color.cm_booking_blue));
			activity_booking_sms_reverify.setText("重新获取");
		} 
	}
	
	private void dSendVerify(){
		new AsyncTask<Void, Void, Void>(){

			private String msg;
			private boolean status;
			@Override
			protected void onPreExecute() {
				// Starts from failure, so an exception or a reply without a status leads to the
				// alert.
				status = false;
				
				getCMProgressDialog().setMessage("正在重新申请验证码...");
				getCMProgressDialog().show();;
			}
			
			@Override
			protected Void doInBackground(Void... params) {
				JSONObject jsonObject = new JSONObject();

				try {
					jsonObject.put("kid", kid);
					
					Map<String, Object> parameters = new HashMap<String, Object>();
					parameters.put("params", jsonObject.toString());
					parameters.put("businessType", "dSendVerify");
					
					InputStream inputStream = TCNetUtil.httpPost2InputStream("https://service.booking-api.example/businesssvcs/hotelApi/", parameters, false);
					
					if (inputStream != null) {
						try {
							XmlPullParser xmlPullParser = Xml.newPullParser();
							xmlPullParser.setInput(inputStream, "UTF-8");
							// Walks every parse event with next() until END_DOCUMENT, looking at
							// start tags only.
							while (true) {
								int eventType = xmlPullParser.getEventType();
							
								if (eventType == XmlPullParser.END_DOCUMENT) {
									break;
								}
								if (eventType == XmlPullParser.START_TAG) {
									if ("status".equals(xmlPullParser.getName())) {
										String statusS = xmlPullParser.nextText();
										// "success" sets true and "error" sets false; any other
										// value leaves status as it was.
										if("success".equals(statusS)){
											status = true;
										}else if("error".equals(statusS)){
											status = false;
										}
									}else if ("msg".equals(xmlPullParser.getName())) {
										// The message is kept only while status is still false. A
										// msg tag that comes before status is kept either way, but
										// onPostExecute shows it only on failure.
										if(!status)
											msg = xmlPullParser.nextText();
									} 
								}
								xmlPullParser.next();
							}
						} finally {
							inputStream.close();
						}
					}
				} catch (JSONException e) {
					// Errors are printed and leave status false, which onPostExecute turns into
					// the retry alert.
					e.printStackTrace();
				}  catch (XmlPullParserException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				
				getCMProgressDialog().dismiss();
				
				// A new code restarts the 60-second countdown, which disables the resend link
				// again.
				if(status){
					time = 60;
					updateVerify();
				}else{
					tcActivityAbstractClass.getAlertDialogBuilder(true, Html.fromHtml(getString(android.R.string.dialog_alert_title)), true, Html.fromHtml(msg != null ? msg : "网络访问失败\n请点击“重新获取”重试")).setPositiveButton(android.R.string.yes, null).show();
				}
			}
		}.execute();
	}
	
	/**
	 * Static and independent of the screen's fields: the result reaches the caller only through
	 * the listener, which is called on the main thread after the request ends.
	 */
	public static void commit(final String kid,final String verify, final TCStatusListener tcStatusListener){
		new AsyncTask<Void, Void, Void>(){

			private boolean status;
			private String msg;
			
			@Override
			protected void onPreExecute() {
				status = false;
				msg = null;
			}
			@Override
			protected Void doInBackground(Void... params) {
				JSONObject jsonObject = new JSONObject();

				try {
					jsonObject.put("kid", kid);
					// A null code is left out of the JSON, so the request carries only "kid".
					if(verify != null)
						jsonObject.put("verify", verify);
					
					Map<String, Object> parameters = new HashMap<String, Object>();
					parameters.put("params", jsonObject.toString());
					parameters.put("businessType", "commit");
					
					InputStream inputStream = TCNetUtil.httpPost2InputStream("https://service.booking-api.example/businesssvcs/hotelApi/", parameters, false);
					
					if (inputStream != null) {
						try {
							XmlPullParser xmlPullParser = Xml.newPullParser();
							xmlPullParser.setInput(inputStream, "UTF-8");
							while (true) {
								int eventType = xmlPullParser.getEventType();
							
								if (eventType == XmlPullParser.END_DOCUMENT) {
									break;
								}
								if (eventType == XmlPullParser.START_TAG) {
									if ("status".equals(xmlPullParser.getName())) {
										String statusS = xmlPullParser.nextText();
										// Unlike dSendVerify, the failing value checked here is
										// "fail"; other values leave status unchanged.
										if("success".equals(statusS)){
											status = true;
										}else if("fail".equals(statusS)){
											status = false;
										}
									}else if ("msg".equals(xmlPullParser.getName())) {
										if(!status)
											msg = xmlPullParser.nextText();
									}
								}
								xmlPullParser.next();
							}
						} finally {
							inputStream.close();
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}  catch (XmlPullParserException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				// A null listener means the request runs and its result is dropped.
				if(tcStatusListener != null){
					tcStatusListener.onTCStatus(status, msg);
				}
			}
		}.execute();
	}
	
	@Override
	protected void onDestroy() {
		// Stopping the countdown here matters because each tick calls updateVerify, which touches
		// this activity's views.
		tcActivityAbstractClass.hideSoftKeyBroad(activity_booking_sms_verify);
		// The countdown's queued tick goes with the screen.
		timeHandler.removeMessages(0);
		super.onDestroy();
	}
	
	@Override
	protected void onInitActionBar() {
		tcActivityAbstractClass.setLeftJustBack();
		tcActivityAbstractClass.setTitle("确认订单");
 	}
}
