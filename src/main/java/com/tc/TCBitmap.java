package com.tc;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

/**
 * 图片的内存缓存(用LruCache的原理).<br>
 * 缓存中没有时，利用TCUtil按指定宽高加载，并放入缓存
 * 
 */
public class TCBitmap {
	private static TCBitmap tcBitmap;
	private LruCache<String, Bitmap> lruCache;

	private TCBitmap() {
		/**
		 * 使用最大可用内存的四分之一作为缓存
		 */
		int maxMemory = (int) Runtime.getRuntime().maxMemory();
		// The cache is measured in bytes because sizeOf returns bytes. Example: a 64 MB heap limit
		// gives a 16 MB cache.
		int cacheSize = maxMemory / 4;
		lruCache = new BitmapLruCache(cacheSize);
	}

	public static synchronized TCBitmap getInstance() {
		if (tcBitmap == null) {
			tcBitmap = new TCBitmap();
		}
		return tcBitmap;
	}

	public Bitmap getBitmap(String path, final int width, final int height) {
		if (path == null) {
			return null;
		}
		Bitmap bitmap = lruCache.get(path);
		if (bitmap == null) {
			bitmap = TCUtil.getBitmap(path, width, height);
			// On a miss the image is loaded at width×height. A null result is not cached, so the
			// next call loads again.
			if (path != null) {
				if (bitmap != null) {
					lruCache.put(path, bitmap);
				}
			}
		}
		return bitmap;
	}

	public Bitmap getBitmap(String path) {
		// Looks in the cache only and never loads from path.
		return lruCache.get(path);
	}

	public void setBitmap(String key, Bitmap bitmap) {
		// Replacing an existing key drops the old bitmap from the cache; views still showing it keep it.
		lruCache.put(key, bitmap);
	}

	/**
	 * 释放内存缓存的图片
	 */
	public void release() {
		// Evicted bitmaps are not recycled: a view still showing one (another map's bubble) keeps
		// drawing it, and the collector frees it once nothing holds it.
		lruCache.evictAll();
		System.gc();
		System.runFinalization();
	}

	class BitmapLruCache extends LruCache<String, Bitmap> {

		/**
		 * Sets the initial size of the cache.
		 * 
		 * @param maxSize
		 *            The maximum size of the cache before pruning.
		 */
		public BitmapLruCache(int maxSize) {
			super(maxSize);
		}

		@Override
		protected int sizeOf(String key, Bitmap bitmap) {
			return (bitmap.getRowBytes() * bitmap.getHeight());
		}
	}

}
