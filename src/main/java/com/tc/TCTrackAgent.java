/*
 * Static wrappers around the Flurry and TalkingData agents. Each call catches any Exception the
 * agent throws and logs it under the matching tag, so an Exception from an agent does not reach
 * the caller. The event calls also log each event at info level before sending it.
 */
package com.tc;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.tendcloud.tenddata.TCAgent;

import java.util.HashMap;
import java.util.Map;

/**
 * 
 * 数据通道
 * flurry 和 TalkingData
 *
 */
 public class TCTrackAgent {
	private static final String FLURRY_TAG = "Flurry=====>";
	private static final String TALKING_DATA_TAG = "TalkingData=====>";
	
	public static void onEvent(String event_id){
		try {
			Log.i(FLURRY_TAG, event_id);
			FlurryAgent.onEvent(event_id);
		} catch (Exception e) {
			Log.e(FLURRY_TAG, "onEvent", e);
		}
	}
	
	public static void onEvent(String event_id,String event_key,String event_value){
		// Wraps one key and value into a single-entry map and sends it through the map overload.
		Map<String, String> map = new HashMap<String, String>();
		map.put(event_key,event_value);
		onEvent(event_id,map);
	}
	
	public static void onEvent(String event_id,Map<String, String> event_map){
		try {
			// A null event_map throws on toString inside the try, so the error is logged and the
			// event is not sent.
			Log.i(FLURRY_TAG, event_id+" , "+event_map.toString());
			FlurryAgent.onEvent(event_id,event_map);
		} catch (Exception e) {
			Log.e(FLURRY_TAG, "onEvent", e);
		}
	}
	
	public static void onFlurryStartSession(Context context,String flurryId){
		try {
			// Location reporting is turned off before each session start.
			FlurryAgent.setReportLocation(false);
			FlurryAgent.onStartSession(context, flurryId);
		} catch (Exception e) {
			Log.e(FLURRY_TAG, "onStartSession", e);
		}
	}
	
	public static void onFlurryEndSession(Context context){
		try {
			FlurryAgent.onEndSession(context);
		} catch (Exception e) {
			Log.e(FLURRY_TAG, "onEndSession", e);
		}
	}
	
	public static void onTalkingDataResume(Activity tcActivity){
		try {
			TCAgent.onResume(tcActivity);
		} catch (Exception e) {
			Log.e(TALKING_DATA_TAG, "onResume", e);
		}
	}
	
	public static void onTalkingDataPause(Activity tcActivity){
		try {
			TCAgent.onPause(tcActivity);
		} catch (Exception e) {
			Log.e(TALKING_DATA_TAG, "onPause", e);
		}
	}
}
