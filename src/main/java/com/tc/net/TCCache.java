/*
 * Installs a 10 MB platform HttpResponseCache in the app cache directory so that HttpURLConnection
 * requests with useCaches set can be answered from disk. A failed install is only logged, and
 * requests then go uncached.
 */
package com.tc.net;

import android.app.Application;
import android.net.http.HttpResponseCache;
import android.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * app的HTTP响应缓存：start()后，HttpURLConnection的请求（useCaches为true时）可由本地缓存应答
 */
public class TCCache {
	private static final long CACHE_SIZE = 10 * 1024 * 1024;
	private final Application application;

	public TCCache(Application application) {
		this.application = application;
	}

	public void start() {
		try {
			HttpResponseCache.install(new File(application.getCacheDir(), "tc_http_cache"), CACHE_SIZE);
		} catch (IOException e) {
			Log.w("TCCache", "HTTP cache not installed: " + e);
		}
	}
}
