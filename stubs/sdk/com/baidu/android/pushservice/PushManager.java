/*
 * Stand-in for the Baidu Push SDK's entry point (com.baidu.android.pushservice.PushManager), which
 * no registry serves: only the members the app calls. It keeps this device's binding and tags in
 * the app's own preferences and answers each call the way the push service does, with the
 * broadcast com.baidu.android.pushservice.action.RECEIVE to the app's receiver: extras "method",
 * "error_msg" (0 = success) and "content" (the JSON reply as bytes).
 */
package com.baidu.android.pushservice;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class PushManager {
	private static final String PREFERENCE = "com.baidu.android.pushservice";
	private static final String KEY_API_KEY = "api_key";
	private static final String KEY_USER_ID = "user_id";
	private static final String KEY_TAGS = "tags";

	/**
	 * Binds the device to the app's API key. The user id is made once per install and kept; the
	 * channel id is derived from the device id and the API key.
	 */
	public static void startWork(Context context, int loginType, String apiKey) {
		SharedPreferences preferences = preferences(context);
		String userId = preferences.getString(KEY_USER_ID, null);
		if (userId == null) {
			userId = String.valueOf(UUID.randomUUID().getMostSignificantBits() & Long.MAX_VALUE);
		}
		preferences.edit().putString(KEY_API_KEY, apiKey).putString(KEY_USER_ID, userId).commit();
		String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		// Both ids are made on the device: a random user id kept in preferences, and a channel id
		// that hashes ANDROID_ID with the API key and masks it to an unsigned 32-bit number. The
		// push service assigns both ids itself.
		String channelId = String.valueOf(((long) (deviceId + apiKey).hashCode()) & 0xffffffffL);
		try {
			JSONObject params = new JSONObject().put("appid", apiKey).put("user_id", userId).put("channel_id", channelId);
			answer(context, PushConstants.METHOD_BIND, 0, new JSONObject().put("response_params", params));
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	public static void setTags(Context context, List<String> tags) {
		changeTags(context, tags, true, PushConstants.METHOD_SET_TAGS);
	}

	public static void delTags(Context context, List<String> tags) {
		changeTags(context, tags, false, PushConstants.METHOD_DEL_TAGS);
	}

	private static void changeTags(Context context, List<String> tags, boolean add, String method) {
		SharedPreferences preferences = preferences(context);
		try {
			if (preferences.getString(KEY_API_KEY, null) == null) {
				answer(context, method, PushConstants.ERROR_NOT_BOUND, new JSONObject().put("error_msg", "not bound"));
				return;
			}
			Set<String> stored = new HashSet<String>(preferences.getStringSet(KEY_TAGS, new HashSet<String>()));
			JSONArray details = new JSONArray();
			for (String tag : tags) {
				if (add) {
					stored.add(tag);
				} else {
					stored.remove(tag);
				}
				// Every tag is reported as succeeded (result 0), with no check on its content.
				details.put(new JSONObject().put("tag", tag).put("result", 0));
			}
			preferences.edit().putStringSet(KEY_TAGS, stored).commit();
			answer(context, method, 0, new JSONObject().put("response_params", new JSONObject().put("details", details)));
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void answer(Context context, String method, int error, JSONObject content) {
		Intent intent = new Intent(PushConstants.ACTION_RECEIVE);
		intent.setPackage(context.getPackageName());
		intent.putExtra("method", method);
		intent.putExtra("error_msg", error);
		intent.putExtra("content", content.toString().getBytes());
		// The reply is broadcast straight away, with no network round trip.
		context.sendBroadcast(intent);
	}

	private static SharedPreferences preferences(Context context) {
		return context.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE);
	}
}
