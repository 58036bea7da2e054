package com.tencent.mm.sdk.modelbase;

/**
 * Stand-in for the WeChat SDK's request base class: a request sent to WeChat through IWXAPI.sendReq.
 */
public abstract class BaseReq {
	/** Lets the caller match the answer to its request. */
	public String transaction;
}
