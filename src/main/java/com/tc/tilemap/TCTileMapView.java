/*
 * Draws a tiled offline map that can be panned and zoomed, and carries overlays above it. The view
 * moves from init (tile layout and centre) to loaded (the first non-zero size fixes the zoom
 * range) and finally to released. The centre and currentZoomLevel fully define the viewport, and
 * every move goes through moveCenter and then onMoved or refreshOverlays. onDraw asks getTile for
 * each visible cell; misses are decoded on one background thread and handed back through
 * uiHandler. Touch events feed two gesture detectors, and children get taps until a drag or a
 * pinch takes over.
 */
package com.tc.tilemap;

import android.animation.ValueAnimator;
import android.animation.ValueAnimator.AnimatorUpdateListener;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.util.LruCache;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.AbsoluteLayout;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * 离线瓦片地图.<br>
 * 瓦片: tilesRoot 下的 prefix_级别_列_行.png(isTileJpgOrPng 为 true 时 .jpg), 每张 256x256; 级别 L 上瓦片的一个像素是
 * 2^L 个地图单位, 画在屏幕上也是一个像素. 级别 0 最近, 地图打开时在最远的级别(getMaxZoomLevel).<br>
 * 地图坐标(地图单位)与屏幕坐标(本 view 的像素)用 map2Screen / mapDistance2Screen 换算.<br>
 * 瓦片在后台线程解码, 放在本 view 自己的缓存中, 结果回到 UI 线程.
 */
public class TCTileMapView extends AbsoluteLayout {
	public interface TCTileMapViewListener {
		/** 单击, 地图坐标; 被图标的 onItemTap 处理时不调用 */
		void onClick(int x, int y);

		/** 双击, 地图坐标 */
		void onDoubleClick(int x, int y);

		/** 级别变化后 */
		void onZoom();

		/** 按下, 地图坐标 */
		void onSingleTouchDown(int x, int y);

		/** init 之后, 第一次有了非零大小时, 一次 */
		void onMapLoaded();

		/** 平移或改变中心后 */
		void onMapMove();
	}

	/**
	 * Pixel size of every tile image. A tile at level L spans TILE_SIZE << L map units.
	 */
	private static final int TILE_SIZE = 256;
	private static final int ANIMATION_DURATION = 300;
	private static final int HIGHLIGHT_VEIL_COLOR = 0x99FFFFFF;

	private int mapWidth, mapHeight;
	private String tilesPrefix, tilesRoot, tilesExt;
	private int backgroundColor;
	private boolean isInited, isLoaded, isReleased;
	/** 有瓦片的最远级别, 没有瓦片时为 -1 */
	private int topTileLevel = -1;
	/**
	 * currentZoomLevel always stays within 0..maxZoomLevel: checkLoaded, setSpan, zoomAround and
	 * onSizeChanged each enforce this.
	 */
	private int maxZoomLevel, currentZoomLevel;
	/** 屏幕中心对应的地图点 */
	private float centerX, centerY;
	private boolean isHighlightOverlays;

	private final ArrayList<TCTileMapBaseViewOverlay> overlays = new ArrayList<TCTileMapBaseViewOverlay>();
	private TCTileMapViewListener listener;

	private final Handler uiHandler = new Handler(Looper.getMainLooper());
	/**
	 * A single daemon thread, so tiles decode one at a time in request order, and the thread does
	 * not keep the process alive.
	 */
	private final ExecutorService tileLoader = Executors
			.newSingleThreadExecutor(new ThreadFactory() {

				@Override
				public Thread newThread(Runnable r) {
					Thread thread = new Thread(r, "TCTileMapView tiles");
					thread.setDaemon(true);
					return thread;
				}
			});
	private final LruCache<String, Bitmap> tileCache;
	/**
	 * Paths already queued for decoding, so a tile drawn many times before it arrives is queued
	 * only once.
	 */
	private final HashSet<String> loadingTiles = new HashSet<String>();
	/**
	 * Paths whose file failed to open or decode. They are never retried, and release does not
	 * clear this set.
	 */
	private final HashSet<String> missingTiles = new HashSet<String>();

	private final GestureDetector gestureDetector;
	private final ScaleGestureDetector scaleGestureDetector;
	/** 手势从子 view(气泡的按钮)开始: 点击交给子 view, 拖动或捏合开始时才归地图 */
	private boolean isChildGesture;
	/**
	 * Total zoom factor of the pinch in progress and the screen point it scales around. The factor
	 * is 1.0 when no pinch is running.
	 */
	private float gestureScale = 1.0F, gestureFocusX, gestureFocusY;
	private ValueAnimator centerAnimator;

	private final View touchAreaView;
	private int touchAreaX, touchAreaY;

	public TCTileMapView(Context context) {
		super(context);
		// A ViewGroup skips onDraw unless this flag is cleared, and the tiles are drawn in onDraw.
		setWillNotDraw(false);
		tileCache = new LruCache<String, Bitmap>(
				(int) (Runtime.getRuntime().maxMemory() / 8)) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				return value.getRowBytes() * value.getHeight();
			}
		};
		gestureDetector = new GestureDetector(context, new GestureListener());
		// A long press would stop the drag that follows it.
		gestureDetector.setIsLongpressEnabled(false);
		scaleGestureDetector = new ScaleGestureDetector(context,
				new ScaleListener());
		// Double tap zooms one level; double tap and drag does not scale.
		scaleGestureDetector.setQuickScaleEnabled(false);
		touchAreaView = new View(context);
		touchAreaView.setVisibility(View.GONE);
		// placeTouchArea and updateTouchAreaLayout cast these params, so they must be
		// AbsoluteLayout ones.
		addView(touchAreaView, new AbsoluteLayout.LayoutParams(0, 0, 0, 0));
	}

	/**
	 * @param mapWidth 地图宽, 地图单位
	 * @param mapHeight 地图高, 地图单位
	 * @param tilesPrefix 瓦片文件名前缀
	 * @param tilesRoot 瓦片所在目录(以 / 结尾)
	 * @param isTileJpgOrPng true: .jpg, false: .png
	 * @param isTilesInAssets 调用方始终传 false: 瓦片是 tilesRoot 目录中的文件
	 * @param backgroundColor 没有瓦片处的底色
	 */
	public void init(int mapWidth, int mapHeight, String tilesPrefix,
			String tilesRoot, boolean isTileJpgOrPng, boolean isTilesInAssets,
			int backgroundColor) {
		this.mapWidth = mapWidth;
		this.mapHeight = mapHeight;
		this.tilesPrefix = tilesPrefix;
		this.tilesRoot = tilesRoot;
		this.tilesExt = isTileJpgOrPng ? ".jpg" : ".png";
		this.backgroundColor = backgroundColor;
		centerX = mapWidth / 2;
		centerY = mapHeight / 2;
		topTileLevel = -1;
		// Probes tile 0,0 of each level in turn. With files for levels 0 to 4, topTileLevel ends
		// at 4; with no level-0 tile it stays -1.
		while (isTileExist(topTileLevel + 1))
			topTileLevel++;
		isInited = true;
		// If the view already has a size, loading completes here rather than in onSizeChanged.
		checkLoaded();
	}

	public void setTCTileMapViewListener(TCTileMapViewListener listener) {
		this.listener = listener;
	}

	public void addTCTileMapOverlay(TCTileMapBaseViewOverlay overlay) {
		overlays.add(overlay);
		overlay.onAdd2TCTileMapView(this);
		overlay.refresh(this);
		invalidate();
	}

	public boolean isMapHighlightOverlays() {
		return isHighlightOverlays;
	}

	/**
	 * 地图蒙上一层半透明的白色, 覆盖物在其上.
	 */
	public void highlightOverlays() {
		isHighlightOverlays = true;
		invalidate();
	}

	public void disHighlightOverlays() {
		isHighlightOverlays = false;
		invalidate();
	}

	public int getMaxZoomLevel() {
		return maxZoomLevel;
	}

	public int getCurrentZoomLevel() {
		return currentZoomLevel;
	}

	public void zoomIn() {
		zoomTo(currentZoomLevel - 1);
	}

	public void zoomOut() {
		zoomTo(currentZoomLevel + 1);
	}

	/**
	 * 拉近一级, 地图点 (mapX, mapY) 留在屏幕上原来的位置.
	 */
	public void zoomIn(int mapX, int mapY) {
		Point point = map2Screen(mapX, mapY);
		// The screen position is taken at the old level, so zoomAround can keep the point there.
		zoomAround(currentZoomLevel - 1, mapX, mapY, point.x, point.y);
	}

	public void zoomTo(int level) {
		zoomAround(level, centerX, centerY, getWidth() / 2.0F,
				getHeight() / 2.0F);
	}

	public void setTouchHighlightAreaBackground(int resId) {
		touchAreaView.setBackgroundResource(resId);
	}

	/**
	 * @param mapX 左上角, 地图坐标
	 * @param mapY 左上角, 地图坐标
	 * @param width 宽, 屏幕像素
	 * @param height 高, 屏幕像素
	 */
	public void updateTouchAreaLayout(int mapX, int mapY, int width,
			int height) {
		touchAreaX = mapX;
		touchAreaY = mapY;
		AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams) touchAreaView
				.getLayoutParams();
		params.width = width;
		params.height = height;
		placeTouchArea();
	}

	public void showTouchHighlightAreaBackground() {
		touchAreaView.setVisibility(View.VISIBLE);
	}

	private void hideTouchHighlightArea() {
		if (touchAreaView.getVisibility() != View.GONE)
			touchAreaView.setVisibility(View.GONE);
	}

	private void placeTouchArea() {
		Point point = map2Screen(touchAreaX, touchAreaY);
		AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams) touchAreaView
				.getLayoutParams();
		params.x = point.x;
		params.y = point.y;
		touchAreaView.requestLayout();
	}

	/** 屏幕像素 / 地图单位 */
	float getScale() {
		// At level 3 this is 1/8: one screen pixel covers eight map units.
		return 1.0F / (1 << currentZoomLevel);
	}

	public int mapDistance2Screen(int mapDistance) {
		return Math.round(mapDistance * getScale());
	}

	public Point map2Screen(int mapX, int mapY) {
		float scale = getScale();
		// Example: centre (1000, 800), a 400x300 view and level 2 put map point (1200, 800) at
		// (200 * 0.25 + 200, 150) = (250, 150).
		return new Point(Math.round((mapX - centerX) * scale + getWidth()
				/ 2.0F), Math.round((mapY - centerY) * scale + getHeight()
				/ 2.0F));
	}

	private float screen2MapX(float x) {
		return centerX + (x - getWidth() / 2.0F) / getScale();
	}

	private float screen2MapY(float y) {
		return centerY + (y - getHeight() / 2.0F) / getScale();
	}

	/**
	 * 地图点 (mapX, mapY) 移到屏幕中心.
	 */
	public void setCenter(int mapX, int mapY, boolean animated) {
		stopAnimation();
		// With no animation, or before load, the centre jumps and onMapMove fires at once.
		if (!animated || !isLoaded) {
			moveCenter(mapX, mapY);
			onMoved();
			return;
		}
		final float fromX = centerX, fromY = centerY;
		final float toX = mapX, toY = mapY;
		centerAnimator = ValueAnimator.ofFloat(0, 1);
		centerAnimator.setDuration(ANIMATION_DURATION);
		centerAnimator.addUpdateListener(new AnimatorUpdateListener() {

			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				if (isReleased)
					return;
				float f = (Float) animation.getAnimatedValue();
				moveCenter(fromX + (toX - fromX) * f, fromY + (toY - fromY) * f);
				// Intermediate frames only refresh the overlays. onMapMove is sent once, on the
				// frame that reaches the target.
				if (f >= 1.0F) {
					centerAnimator = null;
					onMoved();
				} else {
					refreshOverlays();
				}
			}
		});
		centerAnimator.start();
	}

	/**
	 * 选能放下这块地图范围的最近级别, 并以它的中心为中心. 还没有大小时不做.
	 */
	public void setSpan(int minX, int minY, int maxX, int maxY) {
		if (!isLoaded)
			return;
		stopAnimation();
		// The box must fit within the view less a tenth on each side, so the pins at its edge show.
		float w = getWidth() * 0.8F, h = getHeight() * 0.8F;
		// Picks the smallest level at which the box fits. With a 500x400 view the fit area is
		// 400x320, and a 3000x1000 box needs level 3, since 400 * 8 = 3200 covers 3000.
		int level = 0;
		while (level < maxZoomLevel
				&& ((maxX - minX) > w * (1 << level) || (maxY - minY) > h
						* (1 << level)))
			level++;
		boolean isZoomed = level != currentZoomLevel;
		currentZoomLevel = level;
		moveCenter((minX + maxX) / 2.0F, (minY + maxY) / 2.0F);
		onMoved();
		if (isZoomed && listener != null)
			listener.onZoom();
	}

	public int getMapWidth() {
		return mapWidth;
	}

	public int getMapHeight() {
		return mapHeight;
	}

	/**
	 * 停止加载瓦片, 释放瓦片, 移除所有覆盖物.
	 */
	public void release() {
		// Set first, so animation frames and tasks that are already running see it and return.
		isReleased = true;
		stopAnimation();
		// Interrupts any decode in progress and drops queued ones. Results already posted are
		// removed by removeCallbacksAndMessages.
		tileLoader.shutdownNow();
		uiHandler.removeCallbacksAndMessages(null);
		tileCache.evictAll();
		loadingTiles.clear();
		for (TCTileMapBaseViewOverlay overlay : overlays)
			overlay.onRemoveFromTCTileMapView(this);
		overlays.clear();
	}

	/**
	 * Clamps the level and moves the centre so that map point (mapX, mapY) shows at screen point
	 * (screenX, screenY), unless moveCenter clamps the centre. Example: view width 400, screenX
	 * 300, new scale 0.5 and mapX 1000 give centerX = 1000 - 100 / 0.5 = 800, and map2Screen then
	 * returns 300. An unchanged level returns early with no listener calls.
	 */
	private void zoomAround(int level, float mapX, float mapY, float screenX,
			float screenY) {
		if (level < 0)
			level = 0;
		if (level > maxZoomLevel)
			level = maxZoomLevel;
		if (level == currentZoomLevel)
			return;
		stopAnimation();
		currentZoomLevel = level;
		float scale = getScale();
		moveCenter(mapX - (screenX - getWidth() / 2.0F) / scale, mapY
				- (screenY - getHeight() / 2.0F) / scale);
		onMoved();
		if (listener != null)
			listener.onZoom();
	}

	/** 中心不出地图范围 */
	private void moveCenter(float x, float y) {
		// The centre can reach a map edge but not pass it, so an edge can come as far as the
		// middle of the view.
		centerX = Math.max(0, Math.min(mapWidth, x));
		centerY = Math.max(0, Math.min(mapHeight, y));
	}

	private void onMoved() {
		refreshOverlays();
		if (listener != null)
			listener.onMapMove();
	}

	private void refreshOverlays() {
		if (isReleased)
			return;
		// The highlight view keeps its last placed position until a refresh, and a refresh moves
		// it only while it is showing.
		if (touchAreaView.getVisibility() != View.GONE)
			placeTouchArea();
		for (int i = 0; i < overlays.size(); i++)
			overlays.get(i).refresh(this);
		invalidate();
	}

	private void stopAnimation() {
		if (centerAnimator != null) {
			ValueAnimator animator = centerAnimator;
			centerAnimator = null;
			animator.cancel();
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (!isLoaded) {
			checkLoaded();
		} else if (w > 0 && h > 0) {
			// A new size can change how far the map may zoom out.
			int oldMaxZoomLevel = maxZoomLevel;
			maxZoomLevel = computeMaxZoomLevel();
			// onZoom is sent when the reachable range changes, even if the current level stays the
			// same.
			final boolean isZoomed = maxZoomLevel != oldMaxZoomLevel
					|| currentZoomLevel > maxZoomLevel;
			if (currentZoomLevel > maxZoomLevel)
				currentZoomLevel = maxZoomLevel;
			// Children are moved after this layout pass.
			uiHandler.post(new Runnable() {

				@Override
				public void run() {
					refreshOverlays();
					if (isZoomed && listener != null)
						listener.onZoom();
				}
			});
		}
	}

	/**
	 * init 之后第一次有非零大小时: 算出最远级别, 停在最远级别, 之后(不在 init 或 layout 之中)通知 onMapLoaded.
	 */
	private void checkLoaded() {
		if (isLoaded || !isInited || getWidth() == 0 || getHeight() == 0)
			return;
		isLoaded = true;
		maxZoomLevel = computeMaxZoomLevel();
		currentZoomLevel = maxZoomLevel;
		uiHandler.post(new Runnable() {

			@Override
			public void run() {
				refreshOverlays();
				if (listener != null)
					listener.onMapLoaded();
			}
		});
	}

	/**
	 * 整个地图放得下的第一个级别, 不超过有瓦片的最远级别, 至少为 1.
	 */
	private int computeMaxZoomLevel() {
		// Finds the smallest level at which the whole map fits the view. Long shifts avoid int
		// overflow, and the limit of 30 bounds the loop when a side is 0. Example: an 8000x6000
		// map in a 1000x800 view gives level 3 (8000 <= 8000, 6000 <= 6400). The result is then
		// capped at topTileLevel.
		int level = 0;
		while (level < 30
				&& (mapWidth > (long) getWidth() << level || mapHeight > (long) getHeight() << level))
			level++;
		if (topTileLevel >= 0 && level > topTileLevel)
			level = topTileLevel;
		return Math.max(1, level);
	}

	private String getTilePath(int level, int col, int row) {
		// Example: root "/t/", prefix "m", level 2, column 3, row 1 and png give "/t/m_2_3_1.png".
		return tilesRoot + tilesPrefix + "_" + level + "_" + col + "_" + row
				+ tilesExt;
	}

	private boolean isTileExist(int level) {
		try {
			new FileInputStream(getTilePath(level, 0, 0)).close();
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * 缓存中的瓦片; 没有时在后台加载, 加载完重画. 缺的瓦片返回 null.
	 */
	private Bitmap getTile(int level, int col, int row) {
		final String path = getTilePath(level, col, row);
		Bitmap tile = tileCache.get(path);
		// A path is queued only when it is not cached, not known to be missing and not already
		// loading. loadingTiles.add returns false in that last case.
		if (tile == null && !missingTiles.contains(path)
				&& loadingTiles.add(path)) {
			tileLoader.execute(new Runnable() {

				@Override
				public void run() {
					Bitmap bitmap = null;
					try {
						InputStream in = new FileInputStream(path);
						try {
							// A null from decodeStream marks the tile missing, just as a file that
							// fails to open does.
							bitmap = BitmapFactory.decodeStream(in);
						} finally {
							in.close();
						}
					} catch (IOException e) {
					}
					final Bitmap result = bitmap;
					// Results come back to the main thread, the only thread that touches
					// loadingTiles and missingTiles. invalidate then lets onDraw pick up the new
					// tile.
					uiHandler.post(new Runnable() {

						@Override
						public void run() {
							if (isReleased)
								return;
							loadingTiles.remove(path);
							if (result == null)
								missingTiles.add(path);
							else
								tileCache.put(path, result);
							invalidate();
						}
					});
				}
			});
		}
		return tile;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Painted first, so cells with missing or pending tiles, and the area beyond the map, show
		// this colour.
		canvas.drawColor(backgroundColor);
		if (!isLoaded || isReleased)
			return;
		canvas.save();
		if (gestureScale != 1.0F)
			canvas.scale(gestureScale, gestureScale, gestureFocusX,
					gestureFocusY);
		// The part of the map on screen; a pinch in progress scales the drawing around its focus.
		int tileMapSize = TILE_SIZE << currentZoomLevel;
		// With scale s around focus f, screen edge 0 shows unscaled x = f - f / s. At f = 200 and
		// s = 2 the left edge shows x = 100, so tiles are fetched from there on.
		float left = screen2MapX(gestureFocusX - gestureFocusX / gestureScale);
		float top = screen2MapY(gestureFocusY - gestureFocusY / gestureScale);
		float right = screen2MapX(gestureFocusX + (getWidth() - gestureFocusX)
				/ gestureScale);
		float bottom = screen2MapY(gestureFocusY
				+ (getHeight() - gestureFocusY) / gestureScale);
		// tileMapSize is map units per tile. At level 2 it is 1024, so a 5000-unit-wide map has
		// columns 0 to (5000 - 1) / 1024 = 4. The clamps skip cells beyond the map.
		int col0 = Math.max(0, (int) Math.floor(left / tileMapSize));
		int row0 = Math.max(0, (int) Math.floor(top / tileMapSize));
		int col1 = Math.min((mapWidth - 1) / tileMapSize,
				(int) Math.floor(right / tileMapSize));
		int row1 = Math.min((mapHeight - 1) / tileMapSize,
				(int) Math.floor(bottom / tileMapSize));
		// Each tile covers TILE_SIZE screen pixels at its own level, so tile positions step from
		// the screen point of map origin (0, 0).
		Point origin = map2Screen(0, 0);
		for (int row = row0; row <= row1; row++) {
			for (int col = col0; col <= col1; col++) {
				Bitmap tile = getTile(currentZoomLevel, col, row);
				if (tile != null)
					canvas.drawBitmap(tile, origin.x + col * TILE_SIZE,
							origin.y + row * TILE_SIZE, null);
			}
		}
		// The veil goes over the tiles and under the icons. Children such as bubbles are drawn
		// after onDraw, so they also stay above it.
		if (isHighlightOverlays)
			canvas.drawColor(HIGHLIGHT_VEIL_COLOR);
		for (int i = 0; i < overlays.size(); i++) {
			if (overlays.get(i) instanceof TCTileMapItemizedOverlay)
				((TCTileMapItemizedOverlay<?>) overlays.get(i)).draw(canvas,
						this);
		}
		// Children are drawn outside this save and restore, so bubbles and the highlight view
		// ignore the pinch scale and only move when the pinch ends.
		canvas.restore();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (!isLoaded || isReleased)
			return super.dispatchTouchEvent(ev);
		int action = ev.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN) {
			stopAnimation();
			// This view itself takes no touches, so super consumes the down only for a child.
			isChildGesture = super.dispatchTouchEvent(ev);
		} else if (isChildGesture) {
			super.dispatchTouchEvent(ev);
		}
		if (action == MotionEvent.ACTION_POINTER_DOWN)
			takeGestureFromChild(ev);
		// Both detectors see every event, including those also given to a child. This is why the
		// listener callbacks check isChildGesture.
		scaleGestureDetector.onTouchEvent(ev);
		gestureDetector.onTouchEvent(ev);
		if (action == MotionEvent.ACTION_UP
				|| action == MotionEvent.ACTION_CANCEL
				|| action == MotionEvent.ACTION_POINTER_DOWN)
			hideTouchHighlightArea();
		return true;
	}

	/**
	 * 拖动或捏合开始时, 子 view 收到 CANCEL, 之后的事件归地图.
	 */
	private void takeGestureFromChild(MotionEvent ev) {
		if (!isChildGesture)
			return;
		isChildGesture = false;
		// Sends a copy of the current event, with its action changed to cancel, to the child that
		// took the down event, then recycles the copy.
		MotionEvent cancel = MotionEvent.obtain(ev);
		cancel.setAction(MotionEvent.ACTION_CANCEL);
		super.dispatchTouchEvent(cancel);
		cancel.recycle();
	}

	private class GestureListener extends
			GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onDown(MotionEvent e) {
			if (!isChildGesture && listener != null)
				listener.onSingleTouchDown((int) screen2MapX(e.getX()),
						(int) screen2MapY(e.getY()));
			return true;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			// GestureDetector confirms a single tap only once a second tap is ruled out, so a
			// double tap never also counts as a click.
			if (isChildGesture || isReleased)
				return false;
			int x = (int) e.getX(), y = (int) e.getY();
			// Overlays are asked starting from the last one added, which is drawn on top. Items
			// get screen coordinates; the listener gets map coordinates.
			for (int i = overlays.size() - 1; i >= 0; i--) {
				TCTileMapBaseViewOverlay overlay = overlays.get(i);
				if (overlay instanceof TCTileMapItemizedOverlay
						&& ((TCTileMapItemizedOverlay<?>) overlay).onTap(
								TCTileMapView.this, x, y))
					return true;
			}
			if (listener != null)
				listener.onClick((int) screen2MapX(x), (int) screen2MapY(y));
			return true;
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			if (!isChildGesture && listener != null)
				listener.onDoubleClick((int) screen2MapX(e.getX()),
						(int) screen2MapY(e.getY()));
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			// Drags are ignored while a pinch is running, so moving two fingers only scales the
			// map.
			if (scaleGestureDetector.isInProgress())
				return false;
			takeGestureFromChild(e2);
			hideTouchHighlightArea();
			if (getParent() != null)
				getParent().requestDisallowInterceptTouchEvent(true);
			float scale = getScale();
			// distanceX is the previous position minus the current one, so moving the finger right
			// moves the centre left and the map follows the finger. At level 3, a 10-pixel drag is
			// 80 map units.
			moveCenter(centerX + distanceX / scale, centerY + distanceY / scale);
			onMoved();
			return true;
		}
	}

	private class ScaleListener extends
			ScaleGestureDetector.SimpleOnScaleGestureListener {

		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			gestureScale = 1.0F;
			gestureFocusX = detector.getFocusX();
			gestureFocusY = detector.getFocusY();
			if (getParent() != null)
				getParent().requestDisallowInterceptTouchEvent(true);
			return true;
		}

		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			gestureScale *= detector.getScaleFactor();
			invalidate();
			return true;
		}

		/**
		 * 捏合结束时取最接近的级别, 捏合中心下的地图点不动.
		 */
		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
			// Each power of two is one level. A total scale of 2.5 gives round(1.32) = 1, one
			// level closer; a scale of 0.3 gives round(-1.74) = -2, two levels farther.
			int level = currentZoomLevel
					- Math.round((float) (Math.log(gestureScale) / Math.log(2)));
			// The focus is the fixed point of the pinch, so its map point can be read with the
			// unscaled transform.
			float mapX = screen2MapX(gestureFocusX), mapY = screen2MapY(gestureFocusY);
			gestureScale = 1.0F;
			zoomAround(level, mapX, mapY, gestureFocusX, gestureFocusY);
			// zoomAround returns without redrawing when the clamped level is unchanged, so this
			// redraw is what clears the pinch scaling in that case.
			invalidate();
		}
	}
}
