/*
 * Stand-in for the Baidu map SDK's com.baidu.mapapi.map.BitmapDescriptor: a marker's picture, a
 * bitmap or a drawable resource (decoded with the MapView's resources when first drawn).
 */
package com.baidu.mapapi.map;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class BitmapDescriptor {

	private Bitmap bitmap;
	private final int resId;

	BitmapDescriptor(Bitmap bitmap, int resId) {
		this.bitmap = bitmap;
		this.resId = resId;
	}

	/** Null when the resource is no bitmap. */
	Bitmap bitmap(Resources resources) {
		if (bitmap == null && resId != 0) {
			bitmap = BitmapFactory.decodeResource(resources, resId);
		}
		return bitmap;
	}
}
