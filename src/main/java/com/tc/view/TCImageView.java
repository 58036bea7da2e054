/*
 * Extends ImageView so the image or background can be loaded from a URL through a client shared by
 * all instances and a shared cache, and the bitmap can be clipped to rounded corners. setImageURL
 * and setBackgroundURL cancel the previous request for their slot, show a cached entry at once if
 * present, and otherwise download. The response goes into the cache, and once it is saved it is
 * read back from the cache if that URL is still current. With cropToView set, the decoded bitmap
 * is centre-cropped to the measured size. onDraw masks the image with a round rect when a radius
 * is set.
 */
package com.tc.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Xfermode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.tc.R;
import com.tc.TCApplicationAbstractClass;
import com.tc.TCStatusListener;
import com.tc.TCUtil;
import com.tc.net.httpclient.TCHttpCache;
import com.tc.net.httpclient.TCHttpClient;
import com.tc.net.httpclient.TCHttpResponseHandler;

import java.io.IOException;
import java.io.InputStream;

public class TCImageView extends ImageView {
	/**
	 * Static, so every TCImageView shares this client and its requests.
	 */
	protected static TCHttpClient httpClient = new TCHttpClient(TCApplicationAbstractClass.appName, TCApplicationAbstractClass.appVersionCode);
	static{
		httpClient.setUserAgent("");
	}
	private String imageUrl, backgroundUrl;
	/**
	 * Radius in pixels; 0 draws the image without rounding.
	 */
	private float mCornerRadius = 0;
	/**
	 * SRC_IN keeps image pixels only where the mask has already been drawn.
	 */
	private PorterDuffXfermode xfermode = new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);
	private RectF rectF = new RectF();
	private Boolean cropToView = false;
	
	public TCImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// In the layout editor, attributes are not read and the defaults stay.
		if(!isInEditMode()){
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TCImageView, defStyle, 0);
			if(a!=null){
				mCornerRadius = a.getDimension(R.styleable.TCImageView_cornerRadius, 0);
				cropToView = a.getBoolean(R.styleable.TCImageView_cropToView, false);
				a.recycle();
			}
		}
	}
	
	public TCImageView(Context context) {
		this(context, null);
	}
	
	public TCImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public void setCornerRadius(float cornerRadius){
		mCornerRadius = cornerRadius;
	}
	
	public void setCropToView(Boolean b){
		cropToView = b;
	}
	
	public void setImageURL(String url){
		setImageURL(url, null);
	}
	
	public void setImageURL(final String url, final TCStatusListener onImageLoadedListener){
		// Stops the earlier image download before the current URL is replaced.
		if(this.imageUrl != null)
			httpClient.cancalRequestByUrl(imageUrl);
		this.imageUrl = url;
		
		// On a cache hit, decoding happens right away and the listener is called with no network
		// request.
		if(loadBitmapFromCache(url)){
			if(onImageLoadedListener != null)
				onImageLoadedListener.onTCStatus(true, TCImageView.this);
			return;
		}
		
		httpClient.get(url, new TCHttpResponseHandler<InputStream>(){
			@Override
			public void onSuccess(InputStream response) {
				TCHttpCache.sharedCache().set(url, response, new TCHttpCache.TCHttpCacheSavedListener() {
					@Override
					public void cacheSaved(String savedUrl) {
						// Skips results for a URL that has since been replaced; the entry still
						// stays in the cache.
						if(TCImageView.this.imageUrl.equals(url)){
							if(loadBitmapFromCache(savedUrl)){
								if(onImageLoadedListener != null)
									onImageLoadedListener.onTCStatus(true, TCImageView.this);
							}
						}
					}
				});
			}
		});
	}
	
	public void setBackgroundURL(final String url, final TCStatusListener onImageLoadedListener){
		if(this.backgroundUrl != null)
			httpClient.cancalRequestByUrl(backgroundUrl);
		this.backgroundUrl = url;
		
		if(loadBitmapAsBackgroundFromCache(url)){
			if(onImageLoadedListener != null)
				onImageLoadedListener.onTCStatus(true, TCImageView.this);
			return;
		}
		
		httpClient.get(url, new TCHttpResponseHandler<InputStream>(){
			@Override
			public void onSuccess(InputStream response) {
				TCHttpCache.sharedCache().set(url, response, new TCHttpCache.TCHttpCacheSavedListener() {
					@Override
					public void cacheSaved(String savedUrl) {
						// Same staleness check as for the image, keyed on the background URL.
						if(TCImageView.this.backgroundUrl.equals(url)){
							if(loadBitmapAsBackgroundFromCache(url)){
								if(onImageLoadedListener != null)
									onImageLoadedListener.onTCStatus(true, TCImageView.this);
							}
						}
					}
				});
			}
		});
	}

	private Boolean loadBitmapFromCache(String url){
		InputStream imgStream = TCHttpCache.sharedCache().get(url);
		if(imgStream != null){
			Bitmap bmp = BitmapFactory.decodeStream(imgStream);
			// The bitmap is set before the stream is closed, so a false result after an
			// IOException still leaves it shown.
			if(cropToView){
				// Measures the view so the measured size exists before layout; extractThumbnail
				// centre-crops to that size and recycles the full bitmap.
				TCUtil.measureView(this);
				bmp = ThumbnailUtils.extractThumbnail(bmp, getMeasuredWidth(), getMeasuredHeight(), ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
			}
			setImageBitmap(bmp);
			try {
				imgStream.close();
				return true;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return false;
	}
	
	private Boolean loadBitmapAsBackgroundFromCache(String url){
		InputStream imgStream = TCHttpCache.sharedCache().get(url);
		if(imgStream != null){
			setBackgroundDrawable(new BitmapDrawable(imgStream));
			try {
				imgStream.close();
				return true;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return false;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		Drawable maiDrawable = getDrawable();
		// Rounding applies only to bitmap drawables with a positive radius; anything else draws
		// normally.
		if (maiDrawable instanceof BitmapDrawable && mCornerRadius > 0) {
			Paint paint = ((BitmapDrawable) maiDrawable).getPaint();
			Rect bitmapBounds = maiDrawable.getBounds();
			// Starts from the drawable's own bounds, which are mapped into view space next.
			rectF.set(bitmapBounds);
			// Maps the drawable bounds into view coordinates so the layer and the mask match where
			// the image matrix places the bitmap.
			getImageMatrix().mapRect(rectF);
			// The offscreen layer covers only the image rect, so the transfer mode composites
			// against the mask alone.
			int saveCount = canvas.saveLayer(rectF, null, Canvas.MATRIX_SAVE_FLAG | Canvas.CLIP_SAVE_FLAG | Canvas.HAS_ALPHA_LAYER_SAVE_FLAG | Canvas.FULL_COLOR_LAYER_SAVE_FLAG | Canvas.CLIP_TO_LAYER_SAVE_FLAG);

			paint.setAntiAlias(true);
			// Clears the layer to transparent so only the mask has alpha.
			canvas.drawARGB(0, 0, 0, 0);
			paint.setColor(Color.BLACK);
			// The round rect's shape is the mask; its black colour matters only for its alpha.
			canvas.drawRoundRect(rectF, mCornerRadius, mCornerRadius, paint);

			Xfermode oldMode = paint.getXfermode();
			// The drawable's own paint draws with SRC_IN during super.onDraw, so the bitmap
			// appears only inside the round rect; the old mode is put back so later draws are
			// unaffected.
			paint.setXfermode(xfermode);
			try {
				// Exceptions from the normal draw are caught so the paint mode and the layer are
				// still restored.
				super.onDraw(canvas);
			} catch (Exception e) {
			}
			paint.setXfermode(oldMode);

			// Composites the masked layer back onto the canvas.
			canvas.restoreToCount(saveCount); 
		} else {
			super.onDraw(canvas);
		}
	}
}
