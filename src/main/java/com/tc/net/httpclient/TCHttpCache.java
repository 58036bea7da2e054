/*
 * Stores HTTP bodies as files, one per URL, in the directory given to setCacheRoot; until that is
 * called, get returns null and set returns at once. get and set find the same file through
 * getCacheFile, which names it from TCNetUtil.toMd5 of the URL bytes. Saves run on a single
 * background thread, so writes happen one at a time in call order. The listener hears about a save
 * on the main thread only after the file is complete.
 */
package com.tc.net.httpclient;

import android.os.Handler;
import android.os.Looper;

import com.tc.TCUtil;
import com.tc.net.TCNetUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * URL到文件的缓存（单例），文件放在setCacheRoot给的目录下，以URL的MD5命名
 */
public class TCHttpCache {
	private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();
	/**
	 * Created lazily under the class lock, so every caller shares one cacheRoot and one writer
	 * thread.
	 */
	private static TCHttpCache sharedCache;

	private String cacheRoot;
	private final ExecutorService executorService = Executors.newSingleThreadExecutor();

	public interface TCHttpCacheSavedListener {
		void cacheSaved(String url);
	}

	private TCHttpCache() {
	}

	public static synchronized TCHttpCache sharedCache() {
		if (sharedCache == null) {
			sharedCache = new TCHttpCache();
		}
		return sharedCache;
	}

	/**
	 * @param cacheRoot 以"/"结尾的目录
	 */
	public void setCacheRoot(String cacheRoot) {
		this.cacheRoot = cacheRoot;
		new File(cacheRoot).mkdirs();
	}

	/**
	 * @return 缓存文件的新流，未缓存时为null
	 */
	public InputStream get(String url) {
		File file = getCacheFile(url);
		if (file == null || !file.isFile()) {
			return null;
		}
		try {
			// Each call opens a new stream, and the caller must close it.
			return new FileInputStream(file);
		} catch (FileNotFoundException e) {
			return null;
		}
	}

	/**
	 * 在后台把流存为url的缓存文件（存完关闭流），成功后在UI线程回调cacheSaved
	 */
	public void set(final String url, final InputStream inputStream, final TCHttpCacheSavedListener listener) {
		final File file = getCacheFile(url);
		if (file == null) {
			return;
		}
		executorService.execute(new Runnable() {
			@Override
			public void run() {
				try {
					OutputStream outputStream = new FileOutputStream(file);
					try {
						TCUtil.copy(inputStream, outputStream);
					} finally {
						outputStream.close();
						inputStream.close();
					}
				} catch (IOException e) {
					// A failed copy leaves no partial file behind and skips the listener.
					file.delete();
					return;
				}
				if (listener != null) {
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							listener.cacheSaved(url);
						}
					});
				}
			}
		});
	}

	private File getCacheFile(String url) {
		if (cacheRoot == null || url == null) {
			return null;
		}
		return new File(cacheRoot, TCNetUtil.toMd5(url.getBytes(), HEX_DIGITS));
	}
}
