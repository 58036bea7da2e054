/*
 * Stand-in for the Baidu Push SDK's constants class (com.baidu.android.pushservice.PushConstants),
 * which no registry serves: only the values the app uses.
 */
package com.baidu.android.pushservice;

public class PushConstants {
	/** Log in to the push service with the app's API key. */
	public static final int LOGIN_TYPE_API_KEY = 0;

	/** Broadcast the push service sends with the result of a call (extras method, error_msg, content). */
	public static final String ACTION_RECEIVE = "com.baidu.android.pushservice.action.RECEIVE";

	public static final String METHOD_BIND = "method_bind";
	public static final String METHOD_SET_TAGS = "method_set_tags";
	public static final String METHOD_DEL_TAGS = "method_del_tags";

	/** error_msg of a call made before the device is bound (startWork). */
	public static final int ERROR_NOT_BOUND = 10002;
}
