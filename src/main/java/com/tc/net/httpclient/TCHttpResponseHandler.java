/*
 * Callback through which TCHttpClient delivers a successful body stream on the main thread,
 * without closing it.
 */
package com.tc.net.httpclient;

/**
 * TCHttpClient的请求成功时在UI线程回调
 */
public interface TCHttpResponseHandler<T> {
	void onSuccess(T response);
}
