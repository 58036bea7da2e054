/*
 * Turns push-service broadcasts into app actions. For a message broadcast with push enabled in the
 * app, it parses the JSON payload and posts a notification whose tap target depends on "open_type"
 * and the "url" prefix. For a receive broadcast, it stores the bind ids or the current tag from
 * the service response. Main-page links are resolved off the main thread through goAsync and an
 * AsyncTask, which posts the notification later. The cmApplication and bigIcon fields are filled
 * on the first broadcast and reused while this receiver instance lives.
 */
package com.tc.cm;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.tc.TCTrackAgent;
import com.tc.cm.activity.CMCoverActivity;
import com.tc.cm.activity.CMOperationsNoticeItemActivity;
import com.tc.cm.fragment.CMMainFragment;
import com.tc.cm.hk.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Push消息处理receiver
 */
public class CMPushMessageReceiver extends BroadcastReceiver {

	public final static String TAG = CMPushMessageReceiver.class
			.getSimpleName();

	public final static boolean IS_TEST = false;

	private static final String ACTION_OPEN_NEWS = "app://infobox/";

	private static final String ACTION_OPEN_MAINPAGE_LIST = "app://promotion/";

	private static final String ACTION_OPEN_MAINPAGE_SLIDE = "app://adSlide/";

	private CMApplication cmApplication;

	private Bitmap bigIcon;

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(TAG, ">>> Receive intent: \r\n" + intent);
		if (cmApplication == null) {
			cmApplication = (CMApplication) context.getApplicationContext();
		}

		if (bigIcon == null) {
			bigIcon = BitmapFactory.decodeResource(context.getResources(),
					R.drawable.cm_icon);
		}

		// Broadcasts with any other action are ignored.
		if (intent.getAction().equals(
				"com.baidu.android.pushservice.action.MESSAGE")) {
			String message = intent.getExtras()
					.getString("message_string");
			Log.i(TAG, "onMessage: " + message);
			String customContentString = intent
					.getStringExtra("extra_extra_custom_content");
			Log.d(TAG, "EXTRA_EXTRA = " + customContentString);
			// When push is disabled, the message is only logged and then dropped.
			if (cmApplication.isPushEnable()) {
				try {
					JSONObject json = new JSONObject(message);
					// A payload with a "test" key posts no notification and records no event.
					if (!json.has("test")) {
						String title = json.optString("title");
						// A missing or empty title falls back to the app name followed by "推送".
						if (TextUtils.isEmpty(title)) {
							title = context.getString(R.string.cm_app_name)
									+ "推送";
						}
						// A missing "content" throws JSONException, which the outer catch
						// swallows, so nothing is posted.
						String content = json.getString("content");

						NotificationCompat.Builder notification = new NotificationCompat.Builder(
								context).setContentTitle(title)
								.setContentText(content)
								.setSmallIcon(R.drawable.cm_icon)
								.setStyle(
										new NotificationCompat.BigTextStyle()
												.setBigContentTitle(title)
												.bigText(content))
								.setLargeIcon(bigIcon).setAutoCancel(true)
								.setDefaults(android.app.Notification.DEFAULT_ALL);

						// create pending intent, mention the Activity which
						// needs to be
						// triggered
						// when user clicks on notification(StatusBarNotification)
						// in
						// status bar
						int uniqueId = (int) (System.currentTimeMillis() / 1000);

						// A missing "open_type" counts as 0. Values other than 0 to 2 post nothing
						// but still record the events below. uniqueId is whole seconds, e.g. 5250
						// ms gives 5, and serves as both the notification id and the PendingIntent
						// request code.
						switch (json.optInt("open_type", 0)) {
						case 0:
							// Wraps an empty Intent with no target component.
							notification.setContentIntent(PendingIntent
									.getActivity(context, uniqueId,
											new Intent(), 0));
							cmApplication.tcApplicationAbstractClass
									.showNotification(uniqueId,
											notification.build());
							break;
						case 1:
							String url = json.getString("url");
							if (url.startsWith(ACTION_OPEN_NEWS)) {
								try {
									int broadCastId = Integer
											.parseInt(url.split(ACTION_OPEN_NEWS)[1]);
									Intent intentBroadCast = new Intent(
											context,
											CMOperationsNoticeItemActivity.class);
									intentBroadCast.putExtra(
											CMOperationsNoticeItemActivity.KEY_CM_BROADCAST_ID,
											broadCastId);
									intentBroadCast.putExtra(CMActivity.KEY_IS_COME_FROM_PUSH,true);
									// Data that differs per notification keeps PendingIntents from
									// separate pushes from matching, so FLAG_UPDATE_CURRENT cannot
									// overwrite another notification's extras.
									intentBroadCast.setData(Uri
											.parse(ACTION_OPEN_NEWS + uniqueId));
									intentBroadCast.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									notification
											.setContentIntent(PendingIntent.getActivity(
													context, uniqueId,
													intentBroadCast,
													PendingIntent.FLAG_UPDATE_CURRENT));
									cmApplication.tcApplicationAbstractClass
											.showNotification(uniqueId,
													notification.build());
								} catch (NumberFormatException e) {
									e.printStackTrace();
								}
							} else if (url.startsWith(ACTION_OPEN_MAINPAGE_SLIDE)) {
								// true selects the slide lookup, and false selects the list lookup
								// below. The id stays a string here and is parsed in the
								// background task.
								handeleMainPageActionById(true,
										url.split(ACTION_OPEN_MAINPAGE_SLIDE)[1],
										uniqueId, notification);
							} else if (url.startsWith(ACTION_OPEN_MAINPAGE_LIST)) {
								handeleMainPageActionById(false,
										url.split(ACTION_OPEN_MAINPAGE_LIST)[1],
										uniqueId, notification);
							} else {
								// Any other URL is handed to whatever activity handles ACTION_VIEW
								// for it.
								Intent newIntent = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
								newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								notification
										.setContentIntent(PendingIntent.getActivity(
												context, uniqueId,
												newIntent,
												PendingIntent.FLAG_UPDATE_CURRENT));
								cmApplication.tcApplicationAbstractClass
										.showNotification(uniqueId,
												notification.build());
							}
							break;
						case 2:
							// Builds a launcher-style start of the cover activity.
							Intent cmCoverIntent = new Intent(Intent.ACTION_MAIN);
							cmCoverIntent.addCategory(Intent.CATEGORY_LAUNCHER);
							cmCoverIntent.setClass(context, CMCoverActivity.class);
							notification
									.setContentIntent(PendingIntent
											.getActivity(context, uniqueId,
													cmCoverIntent,
													PendingIntent.FLAG_UPDATE_CURRENT));
							cmApplication.tcApplicationAbstractClass
									.showNotification(uniqueId,
											notification.build());
							break;
						}
						// Both events are recorded once the switch returns, even when a main-page
						// notification has not been posted yet or never will be.
						TCTrackAgent.onEvent("GetPushMessage");
						cmApplication.getGoogleAnalyticsAgent().onEvent("广播+推送","接收推送");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} else if (intent.getAction().equals(
				"com.baidu.android.pushservice.action.RECEIVE")) {
			final String method = intent.getStringExtra("method");
			// Only results with error 0 are processed.
			int error = intent.getIntExtra("error_msg", 0);
			String content = "";
			// The content bytes are decoded with the platform default charset. Without content,
			// the string stays empty and JSON parsing fails into the catch.
			if (intent.getByteArrayExtra("content") != null) {
				content = new String(intent.getByteArrayExtra("content"));
			}
			if (error == 0) {
				if ("method_bind".equals(method)) {
					try {
						JSONObject jsonContent = new JSONObject(content);
						JSONObject params = jsonContent
								.getJSONObject("response_params");
						String channel_id = params.getString("channel_id");
						String user_id = params.getString("user_id");
						// A successful bind stores the user id and the channel id returned by the
						// service.
						CMApplication.saveBPushUIDandCID(user_id, channel_id);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else if ("method_set_tags".equals(method)) {
					try {
						JSONObject jsonContent = new JSONObject(content);
						JSONObject params = jsonContent
								.getJSONObject("response_params");
						JSONArray details = params.getJSONArray("details");
						// Only the first entry of "details" supplies the stored tag.
						JSONObject detail = details.getJSONObject(0);
						int tag = detail.getInt("tag");
						CMApplication.setCurrentTag(context, tag);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}

		}
	}

	/**
	 * Parses the id and fetches the main page action JSON off the main thread, then builds and
	 * shows the notification on the main thread. The broadcast is kept pending until then.
	 */
	private void handeleMainPageActionById(boolean slideOrList, String id,
			int notificationId, NotificationCompat.Builder builder) {
		// goAsync keeps the broadcast alive after onReceive returns. onPostExecute calls finish on
		// every path.
		final PendingResult pendingResult = goAsync();
		AsyncTask<Object, Void, String> task = new AsyncTask<Object, Void, String>() {

			// These fields are written in doInBackground and read in onPostExecute, which
			// AsyncTask runs afterwards on the main thread.
			private boolean isFromSlideOrList;
			private int id;
			private int notificationId;
			private NotificationCompat.Builder builder;

			@Override
			protected String doInBackground(Object... params) {
				try {
					isFromSlideOrList = (Boolean) params[0];
					// A non-numeric id returns null, so onPostExecute posts nothing but still
					// finishes the broadcast.
					id = Integer.parseInt((String) params[1]);
					notificationId = (Integer) params[2];
					builder = (NotificationCompat.Builder) params[3];
					return CMMainFragment.getMainPageActionById(
							isFromSlideOrList, id);
				} catch (NumberFormatException e) {
					return null;
				}
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				// An action this version cannot open gives no intent, and no notification.
				Intent intent = result == null ? null : CMMainFragment.getMainPageActionIntent(
						cmApplication, id, result, isFromSlideOrList);
				if (intent != null) {
					intent.putExtra(CMActivity.KEY_IS_COME_FROM_PUSH,true);
					// Reuses the infobox prefix with the notification id, so each intent's data
					// stays distinct.
					intent.setData(Uri.parse(ACTION_OPEN_NEWS + notificationId));
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					// The application context is used because this runs after onReceive has
					// returned.
					builder.setContentIntent(PendingIntent.getActivity(
							cmApplication, notificationId, intent,
							PendingIntent.FLAG_UPDATE_CURRENT));
					cmApplication.tcApplicationAbstractClass
							.showNotification(notificationId, builder.build());
				}
				pendingResult.finish();
			}

		};

		// Arguments travel as an Object array and are cast back in this same order in
		// doInBackground.
		task.execute(slideOrList, id, notificationId, builder);
	}

}
