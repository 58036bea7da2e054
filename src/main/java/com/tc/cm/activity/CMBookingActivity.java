/*
 * Collects a guest's name, mobile number and ID number for one hotel room, lets the guest choose
 * stay dates, and submits a pre-booking request. onCreate reads the hotel and room details from
 * the launching Intent and wires three text watchers, the date dialog and the book button. Every
 * edit re-runs checkInfo, which colours each field and enables the button only when all three
 * pass. Date changes go through refreshDate, which recomputes the end date and the total price.
 * preprocess posts the order, reads the XML reply, and then either opens the SMS step, commits
 * directly, or shows an alert.
 */
package com.tc.cm.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Xml;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.tc.TCStatusListener;
import com.tc.TCTrackAgent;
import com.tc.TCUtil;
import com.tc.cm.CMBookingBaseActivity;
import com.tc.cm.hk.R;
import com.tc.net.TCNetUtil;
import com.tc.view.TCBookingDatePickerDialog;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class CMBookingActivity extends CMBookingBaseActivity {

	/**
	 * Base URL for every request this screen sends; preprocess posts to it with businessType set
	 * to "preprocess".
	 */
	public static final String HOTEL_API = "https://service.booking-host.example/businesssvcs/hotelApi/";

	/**
	 * Intent extra keys that a caller must fill before starting this activity; onCreate reads
	 * every one of them.
	 */
	public static final String KEY_HOTEL_ID = "KEY_HOTEL_ID";
	public static final String KEY_HOTEL_TYPE = "KEY_HOTEL_TYPE";
	public static final String KEY_HOTEL_NAME = "KEY_HOTEL_NAME";
	public static final String KEY_ROOM_ID = "KEY_ROOM_ID";
	public static final String KEY_ROOM_TYPE = "KEY_ROOM_TYPE";
	public static final String KEY_PRICE = "KEY_PRICE";

	private String hotelId;
	private String hotelType;
	private String hotelName;
	private String roomId;
	private String roomType;
	/**
	 * Starts as the per-night price from the Intent, then refreshDate overwrites it with the stay
	 * total as a string; that total is what gets submitted and forwarded.
	 */
	private String price;

	private Date startDate;
	private Date endDate;
	private int dayCount;
	/**
	 * Per-night price parsed once from the KEY_PRICE extra; refreshDate multiplies it by the night
	 * count.
	 */
	private int basePrice;

	private TextView activity_booking_hotel_name;
	private TextView activity_booking_room_info;
	private TextView activity_booking_date;
	private TextView activity_booking_week;
	private TextView activity_booking_day_count;
	private View activity_booking_edit;

	private EditText activity_booking_name;
	private EditText activity_booking_phone;
	private EditText activity_booking_id;

	private TextView activity_booking_price;

	private View activity_booking_book;

	private TCBookingDatePickerDialog bookingDatePickerDialog;

	/**
	 * Trimmed contents of the three input fields. onCreate sets them to "" before its first
	 * checkInfo call, because checkInfo calls length() on them.
	 */
	private String activity_booking_nameS;
	private String activity_booking_phoneS;
	private String activity_booking_idS;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_booking);

		hotelId = getIntent().getStringExtra(KEY_HOTEL_ID);
		hotelType = getIntent().getStringExtra(KEY_HOTEL_TYPE);
		hotelName = getIntent().getStringExtra(KEY_HOTEL_NAME);
		roomId = getIntent().getStringExtra(KEY_ROOM_ID);
		roomType = getIntent().getStringExtra(KEY_ROOM_TYPE);
		price = getIntent().getStringExtra(KEY_PRICE);
		// Integer.parseInt needs the KEY_PRICE extra to be a plain whole number, such as "288";
		// any other text makes it throw here.
		basePrice = Integer.parseInt(price);

		activity_booking_hotel_name = (TextView) findViewById(R.id.activity_booking_hotel_name);
		activity_booking_room_info = (TextView) findViewById(R.id.activity_booking_room_info);
		activity_booking_date = (TextView) findViewById(R.id.activity_booking_date);
		activity_booking_week = (TextView) findViewById(R.id.activity_booking_week);
		activity_booking_day_count = (TextView) findViewById(R.id.activity_booking_day_count);
		activity_booking_edit = findViewById(R.id.activity_booking_edit);

		activity_booking_name = (EditText) findViewById(R.id.activity_booking_name);
		activity_booking_name.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				activity_booking_nameS = s.toString().trim();
				checkInfo();
				// The tracking event is sent only once, on the first edit to any of the three
				// fields, because all three watchers share this flag.
				if (!HotelBookingPersonalInfo) {
					HotelBookingPersonalInfo = true;
					TCTrackAgent.onEvent("HotelBookingPersonalInfo");
				}
			}
		});
		activity_booking_phone = (EditText) findViewById(R.id.activity_booking_phone);
		activity_booking_phone.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Keeps at most 11 characters. Deleting from the Editable fires this callback
				// again, and on that second pass the text is already 11 characters long.
				if (s.length() > 11) {
					s.delete(11, s.length());
				}
				activity_booking_phoneS = s.toString().trim();
				checkInfo();
				if (!HotelBookingPersonalInfo) {
					HotelBookingPersonalInfo = true;
					TCTrackAgent.onEvent("HotelBookingPersonalInfo");
				}
			}
		});
		activity_booking_id = (EditText) findViewById(R.id.activity_booking_id);
		activity_booking_id.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Keeps at most 18 characters, which is the length checkInfo needs for an ID
				// number; this works the same way as the phone watcher.
				if (s.length() > 18) {
					s.delete(18, s.length());
				}
				activity_booking_idS = s.toString().trim();
				checkInfo();
				if (!HotelBookingPersonalInfo) {
					HotelBookingPersonalInfo = true;
					TCTrackAgent.onEvent("HotelBookingPersonalInfo");
				}
			}
		});

		activity_booking_price = (TextView) findViewById(R.id.activity_booking_price);

		activity_booking_book = findViewById(R.id.activity_booking_book);
		activity_booking_book.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The button can only be clicked once checkInfo has enabled it, so preprocess
				// always runs with input that passed validation.
				preprocess();
				TCTrackAgent.onEvent("HotelBookingSteponeBtn");
				cmApplication.getGoogleAnalyticsAgent().onEvent("开房页",
						"立刻预订");
			}
		});

		bookingDatePickerDialog = new TCBookingDatePickerDialog(this);
		bookingDatePickerDialog.setOnOKListener(new TCStatusListener() {

			@Override
			public void onTCStatus(boolean isSuccess, Object data) {
				// The result flag is ignored; whenever OK is pressed, the dates, the night count
				// and the price are re-read from the dialog.
				refreshDate();
			}
		});

		activity_booking_edit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The dialog is re-seeded with the current selection so that it opens on the dates
				// the user last confirmed.
				bookingDatePickerDialog.setStartDay(startDate);
				bookingDatePickerDialog.setDayCount(dayCount);
				bookingDatePickerDialog.show();
				TCTrackAgent.onEvent("HotelBookingEditDate");
			}
		});

		refreshDate();
		activity_booking_hotel_name.setText(hotelName);
		activity_booking_room_info.setText("房型： " + roomType);
		activity_booking_nameS = "";
		activity_booking_phoneS = "";
		activity_booking_idS = "";
		// Runs once before any typing, so all three empty fields show red and the book button
		// starts disabled.
		checkInfo();
		HotelBookingPersonalInfo = false;
	}

	/**
	 * Validates the three fields, marking each in black when valid and red when not, and enables
	 * the book button only when all three are valid. A name needs at least two characters that
	 * TCUtil.isAllChinese accepts. A phone needs exactly 11 characters; only the length is
	 * checked. An ID needs exactly 18 characters, either all digits or 17 digits followed by x or
	 * X.
	 */
	private void checkInfo() {
		boolean isInfoValid;

		boolean bookingNameInstance = true;
		if (activity_booking_nameS.length() > 1
				&& TCUtil.isAllChinese(activity_booking_nameS, false)) {
			bookingNameInstance &= true;
			activity_booking_name.setTextColor(Color.BLACK);
		} else {
			bookingNameInstance &= false;
			activity_booking_name.setTextColor(Color.RED);
		}

		boolean mobileInstance = true;
		if (activity_booking_phoneS.length() == 11) {
			mobileInstance &= true;
			activity_booking_phone.setTextColor(Color.BLACK);
		} else {
			mobileInstance &= false;
			activity_booking_phone.setTextColor(Color.RED);
		}

		boolean idCardInstance = true;
		if (activity_booking_idS.length() == 18
				&& (activity_booking_idS.matches("[0-9]*") || activity_booking_idS
						.matches("[0-9]*(x|X)"))) {
			idCardInstance &= true;
			activity_booking_id.setTextColor(Color.BLACK);
		} else {
			idCardInstance &= false;
			activity_booking_id.setTextColor(Color.RED);
		}

		isInfoValid = (bookingNameInstance & mobileInstance & idCardInstance);
		if (isInfoValid) {
			activity_booking_book.setEnabled(true);
		} else {
			activity_booking_book.setEnabled(false);
		}
	}

	private void refreshDate() {
		startDate = bookingDatePickerDialog.getStartDate();
		dayCount = bookingDatePickerDialog.getDayCount();
		// The end date is the start date plus dayCount whole days in milliseconds. For example, 3
		// nights adds 3 × 86,400,000 = 259,200,000 ms. The long literal keeps the product from
		// overflowing int.
		endDate = new Date(startDate.getTime() + 24L * 3600 * 1000 * dayCount);

		activity_booking_date.setText(Html.fromHtml(getString(
				R.string.tc_booking_date_pick_m_d, startDate.getMonth() + 1,
				startDate.getDate())));

		activity_booking_week.setText(bookingDatePickerDialog.getStartName());
		activity_booking_day_count.setText(String.valueOf(dayCount));

		// The total is the per-night price times the nights, for example 288 × 3 = 864. This
		// string replaces the field that preprocess and the next screens use.
		price = String.valueOf(basePrice * dayCount);
		activity_booking_price.setText(price);
	}

	/**
	 * Set true after the first tracked edit; onCreate resets it to false at the end of setup.
	 */
	private boolean HotelBookingPersonalInfo;

	private void preprocess() {
		new AsyncTask<Void, Void, Void>() {
			String msg;

			String kid;

			// pStatus says whether the request succeeded, and kStatus whether an SMS check is
			// required. Both stay false unless a matching status tag sets them, so any exception
			// or a null stream leads to the error alert.
			boolean pStatus = false;
			boolean kStatus = false;

			@Override
			protected void onPreExecute() {
				getCMProgressDialog().setMessage("正在提交订单...");
				getCMProgressDialog().show();
			}

			@Override
			protected Void doInBackground(Void... params) {
				JSONObject jsonObject = new JSONObject();
				try {
					jsonObject.put("hotelId", hotelId);
					jsonObject.put("hotelType", hotelType);
					// Dates go out as yyyy-MM-dd; the checkout date is the endDate computed by
					// refreshDate.
					jsonObject.put("checkinDate", getBookingData(startDate));
					jsonObject.put("checkoutDate", getBookingData(endDate));
					jsonObject.put("sName", activity_booking_nameS);
					jsonObject.put("sMobile", activity_booking_phoneS);
					jsonObject.put("idCard", activity_booking_idS);
					jsonObject.put("roomId", roomId);
					jsonObject.put("roomDesc", roomType);
					// This is the stay total from refreshDate, not the per-night price.
					jsonObject.put("pricesInfo", price);
					jsonObject.put("roomCount", "1");

					Map<String, Object> map = new HashMap<String, Object>();
					map.put("params", jsonObject.toString());
					map.put("businessType", "preprocess");

					InputStream inputStream = TCNetUtil.httpPost2InputStream(
							HOTEL_API, map, false);
					if (inputStream != null) {
						try {
							XmlPullParser xmlPullParser = Xml.newPullParser();
							xmlPullParser.setInput(inputStream, "UTF-8");

							// The loop reads the current event and then calls next() at the
							// bottom. nextText() leaves the parser on the END_TAG, so that next()
							// moves past the element it just read.
							while (true) {
								int eventType = xmlPullParser.getEventType();
								if (eventType == XmlPullParser.END_DOCUMENT) {
									break;
								}
								if (eventType == XmlPullParser.START_TAG) {
									// "status" carries either the request result
									// (success/error) or whether an SMS check is needed (1/0)
									if ("status".equals(xmlPullParser.getName())) {
										String tempStatus = xmlPullParser
												.nextText();
										// Status tags are processed in document order, and a later
										// tag of the same kind overwrites the flag an earlier one
										// set.
										if ("success".equals(tempStatus)) {
											pStatus = true;
										} else if ("error".equals(tempStatus)) {
											pStatus = false;
										} else if ("0".equals(tempStatus)) {
											kStatus = false;
										} else if ("1".equals(tempStatus)) {
											kStatus = true;
										}
									} else if ("msg".equals(xmlPullParser.getName())) {
										// msg is kept only if no success status has been seen
										// before it, so the order of tags in the reply decides
										// whether it is captured.
										if (!pStatus) {
											msg = xmlPullParser.nextText();
										}
									} else if ("kid".equals(xmlPullParser.getName())) {
										kid = xmlPullParser.nextText();
									}
								}
								// Errors are only printed; doInBackground always returns null, and
								// onPostExecute decides what to show from the two flags alone.
								xmlPullParser.next();
							}
						} finally {
							inputStream.close();
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (XmlPullParserException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				if (pStatus) {
					// When an SMS check is needed, the progress dialog closes and the SMS screen
					// takes over, receiving kid, the hotel, the stay summary, the guest details
					// and the total.
					if (kStatus) {
						getCMProgressDialog().dismiss();
						startActivity(new Intent(
								cmApplication,
								CMBookingSMSActivity.class)
								.putExtra(CMBookingSMSActivity.KEY_KID, kid)
								.putExtra(CMBookingSMSActivity.KEY_HNAME,
										hotelName)
								.putExtra(CMBookingSMSActivity.KEY_INFO,
										getSMSInfo())
								.putExtra(CMBookingSMSActivity.KEY_UNAME,
										activity_booking_nameS)
								.putExtra(CMBookingSMSActivity.KEY_PHONE,
										activity_booking_phoneS)
								.putExtra(CMBookingSMSActivity.KEY_PRICE, price)

						);
					} else {
						// When no SMS check is needed, the order is committed with the kid and a
						// null second argument. The progress dialog stays visible until this
						// callback runs.
						CMBookingSMSActivity.commit(kid, null,
								new TCStatusListener() {

									@Override
									public void onTCStatus(boolean isSuccess,
											Object data) {
										getCMProgressDialog().dismiss();
										// This local msg hides the outer msg from the XML reply;
										// only the commit result's data is shown if the commit
										// fails.
										String msg = (String) data;
										if (isSuccess) {
											startActivity(new Intent(
													cmApplication,
													CMBookingSuccessActivity.class)
													.putExtra(
															CMBookingSMSActivity.KEY_HNAME,
															hotelName)
													.putExtra(
															CMBookingSMSActivity.KEY_INFO,
															getSMSInfo())
													.putExtra(
															CMBookingSMSActivity.KEY_UNAME,
															activity_booking_nameS)
													.putExtra(
															CMBookingSMSActivity.KEY_PHONE,
															activity_booking_phoneS)
													.putExtra(
															CMBookingSMSActivity.KEY_PRICE,
															price)

											);
										} else {
											tcActivityAbstractClass
													.getAlertDialogBuilder(
															true,
															Html.fromHtml(getString(android.R.string.dialog_alert_title)),
															true,
															Html.fromHtml(msg == null ? "网络访问失败\n请重试"
																	: msg))
													.setPositiveButton(
															android.R.string.yes,
															null).show();
										}
									}
								});
					}
				} else {
					getCMProgressDialog().dismiss();
					tcActivityAbstractClass
							.getAlertDialogBuilder(
									true,
									Html.fromHtml(getString(android.R.string.dialog_alert_title)),
									true,
									Html.fromHtml(msg == null ? "网络访问失败\n请点击“立刻预订”按钮重试"
											: msg + "\n请检查输入是否正确！"))
							.setPositiveButton(android.R.string.yes, null)
							.show();
				}
			}

		}.execute();
	}

	/**
	 * Builds the one-line summary passed to later screens: the room type, the start and end dates
	 * as MM/dd, and the night count with a nights suffix. For example, 3 nights from 03/05 gives
	 * "<room> 03/05 - 03/08 3" plus the suffix.
	 */
	private String getSMSInfo() {
		StringBuffer buffer = new StringBuffer();
		buffer.append(roomType);
		buffer.append(" ");

		SimpleDateFormat simpleDateFormat;
		simpleDateFormat = new SimpleDateFormat("MM/dd");
		buffer.append(simpleDateFormat.format(startDate));
		buffer.append(" - ");
		buffer.append(simpleDateFormat.format(endDate));
		buffer.append(" ");
		buffer.append(dayCount);
		buffer.append("晚");
		return buffer.toString();
	}

	@Override
	protected void onInitActionBar() {
		tcActivityAbstractClass.setLeftJustBack();
		tcActivityAbstractClass.setTitle("预订");
	}

	@Override
	protected void onDestroy() {
		// The keyboard is hidden through the ID field before the base class tears down the
		// activity.
		tcActivityAbstractClass.hideSoftKeyBroad(activity_booking_id);
		super.onDestroy();
	}

	/**
	 * Formats a date as yyyy-MM-dd in the default time zone. It creates a new formatter on every
	 * call, so calls from the background thread in preprocess never share one.
	 */
	public static String getBookingData(Date date) {
		SimpleDateFormat simpleDateFormat;
		simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
		return simpleDateFormat.format(date);
	}
}
