/*
 * Runs HTTP GETs on a pool of three threads and hands each body stream to its handler on the main
 * thread. Every call is recorded in requests under its URL before it is queued, so
 * cancalRequestByUrl can mark it at any point. The cancelled flag is checked before the fetch and
 * again on the main thread, so a cancelled request never reaches its handler. An entry leaves the
 * map when its request finishes, or with all the others for its URL on a cancel.
 */
package com.tc.net.httpclient;

import android.os.Handler;
import android.os.Looper;

import com.tc.net.TCNetUtil;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * 异步HTTP客户端：在后台线程读完响应，成功时在UI线程把响应体交给TCHttpResponseHandler
 */
public class TCHttpClient {
	private String userAgent;
	private final ExecutorService executorService = Executors.newFixedThreadPool(3);
	/**
	 * 未完成的请求，按url分组，供cancalRequestByUrl取消
	 */
	private final Map<String, List<Request>> requests = new HashMap<String, List<Request>>();

	public TCHttpClient(String appName, int appVersionCode) {
		userAgent = appName + "/" + appVersionCode;
	}

	/**
	 * @param userAgent 为空时用应用的User-Agent
	 */
	public void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}

	public void get(final String url, final TCHttpResponseHandler<InputStream> responseHandler) {
		final Request request = new Request();
		synchronized (requests) {
			List<Request> list = requests.get(url);
			if (list == null) {
				list = new ArrayList<Request>();
				requests.put(url, list);
			}
			list.add(request);
		}
		request.future = executorService.submit(new Runnable() {
			@Override
			public void run() {
				// userAgent is read when the task runs, so setUserAgent also affects requests
				// still queued. A null body, whatever its cause, ends the request with no
				// callback.
				final InputStream body = request.cancelled ? null : TCNetUtil.httpGet2InputStream(url, false, userAgent);
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						remove(url, request);
						if (body != null && !request.cancelled) {
							responseHandler.onSuccess(body);
						}
					}
				});
			}
		});
	}

	/**
	 * 取消url上所有未完成的请求，它们不再回调
	 */
	public void cancalRequestByUrl(String url) {
		List<Request> list;
		synchronized (requests) {
			list = requests.remove(url);
		}
		if (list != null) {
			for (Request request : list) {
				request.cancelled = true;
				if (request.future != null) {
					// Interrupts the worker if the fetch has begun. future can still be null if
					// cancel runs before submit returns; the flag alone then stops the callback.
					request.future.cancel(true);
				}
			}
		}
	}

	private void remove(String url, Request request) {
		synchronized (requests) {
			List<Request> list = requests.get(url);
			if (list != null) {
				// Requests match by identity, so two requests for one URL stay separate. After a
				// cancel the request is no longer listed and this does nothing.
				list.remove(request);
				if (list.isEmpty()) {
					requests.remove(url);
				}
			}
		}
	}

	private static class Request {
		volatile boolean cancelled;
		Future<?> future;
	}
}
