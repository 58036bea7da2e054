/*
 * Lacks the SDK's onReq callback.
 */
package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelbase.BaseResp;

/**
 * Stand-in for the WeChat SDK's callback of the app's entry activities (IWXAPI.handleIntent).
 */
public interface IWXAPIEventHandler {

	void onResp(BaseResp resp);
}
