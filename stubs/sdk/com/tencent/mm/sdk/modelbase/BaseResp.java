/*
 * Carries only errCode; the SDK's BaseResp also has errStr and transaction.
 */
package com.tencent.mm.sdk.modelbase;

/**
 * Stand-in for the WeChat SDK's answer base class: what WeChat hands back to the app's entry
 * activity for a request (IWXAPI.handleIntent passes it to the handler's onResp).
 */
public class BaseResp {
	public static final int ERR_OK = 0;
	public static final int ERR_USER_CANCEL = -2;

	/** ERR_OK when done (for a pay request: paid). */
	public int errCode;
}
