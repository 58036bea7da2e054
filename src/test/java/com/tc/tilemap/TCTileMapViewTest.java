/*
 * Drives TCTileMapView through measure, layout, the paused main looper and synthetic touches, and
 * records each listener callback as a string in calls. newMap builds a view over a temporary
 * folder that holds empty tile files for the first levels; the tests show that these files cap the
 * widest zoom level. The tests cover when onMapLoaded fires, how the widest level is chosen, how
 * map and screen coordinates convert at a level, and how a tap is routed among overlay items and
 * the map.
 */
package com.tc.tilemap;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View.MeasureSpec;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TCTileMapViewTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Records the listener's calls, one line each. */
	private final ArrayList<String> calls = new ArrayList<String>();

	/**
	 * Creates empty files metro_0_0_0.png up to metro_(tileLevels-1)_0_0.png, leaving the folder
	 * empty when tileLevels is 0; the listener is set after init, so only later callbacks are
	 * recorded.
	 */
	private TCTileMapView newMap(int mapWidth, int mapHeight, int tileLevels) throws Exception {
		File root = tmp.newFolder();
		for (int level = 0; level < tileLevels; level++)
			new File(root, "metro_" + level + "_0_0.png").createNewFile();
		TCTileMapView map = new TCTileMapView(RuntimeEnvironment.getApplication());
		map.init(mapWidth, mapHeight, "metro", root.getPath() + "/", false, false, 0xFFEFEFEF);
		map.setTCTileMapViewListener(new TCTileMapView.TCTileMapViewListener() {
			public void onClick(int x, int y) { calls.add("click " + x + "," + y); }
			public void onDoubleClick(int x, int y) { calls.add("double " + x + "," + y); }
			public void onZoom() { calls.add("zoom"); }
			public void onSingleTouchDown(int x, int y) { calls.add("down " + x + "," + y); }
			public void onMapLoaded() { calls.add("loaded"); }
			public void onMapMove() { }
		});
		return map;
	}

	/**
	 * Measures with EXACTLY specs and lays out at the origin, giving the view the size a parent
	 * would.
	 */
	private static void layout(TCTileMapView map, int w, int h) {
		map.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
		map.layout(0, 0, w, h);
	}

	/**
	 * Moves the paused main looper's clock ahead by ms and runs every task due in that time,
	 * delayed ones included.
	 */
	private static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/**
	 * DOWN then UP 50 ms later at one point, then 500 ms of idling so tasks the view posts with a
	 * delay for the tap run before the next check or tap.
	 */
	private void tap(TCTileMapView map, int x, int y) {
		long t = SystemClock.uptimeMillis();
		map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		idle(500);
	}

	@Test
	public void onMapLoadedOnlyAfterTheFirstLayoutAndOnce() throws Exception {
		TCTileMapView map = newMap(4096, 3072, 0);
		idle(10);
		assertEquals(0, calls.size());
		layout(map, 480, 800);
		// Still nothing straight after layout, so the load callback is posted to the main looper
		// rather than called inside layout.
		assertEquals(0, calls.size());
		idle(10);
		assertEquals("[loaded]", calls.toString());
		// A second layout at a new size must not report loading again.
		layout(map, 480, 400);
		idle(10);
		assertEquals("[loaded]", calls.toString());
	}

	@Test
	public void theWidestLevelIsTheFirstThatFitsOrTheLastTile() throws Exception {
		// Without tiles: the first level at which 4096x3072 fits 480x800 is 4 (256x192); the map opens there.
		TCTileMapView map = newMap(4096, 3072, 0);
		// Each level halves the size: level 3 gives 512x384, and 512 is wider than 480, while
		// level 4 gives 256x192, which fits.
		layout(map, 480, 800);
		assertEquals(4, map.getMaxZoomLevel());
		assertEquals(4, map.getCurrentZoomLevel());
		// Tiles of levels 0..2 only cap the widest level at 2.
		map = newMap(4096, 3072, 3);
		layout(map, 480, 800);
		// With tile files for levels 0 to 2 only, the widest level is 2, below the fitting level
		// of 4.
		assertEquals(2, map.getMaxZoomLevel());
		// A map that fits at level 0 still has level 1.
		map = newMap(300, 300, 0);
		layout(map, 480, 800);
		assertEquals(1, map.getMaxZoomLevel());
	}

	@Test
	public void mapAndScreenCoordinatesFollowTheLevel() throws Exception {
		TCTileMapView map = newMap(4096, 3072, 0);
		layout(map, 480, 800);
		map.zoomTo(1);
		map.setCenter(2048, 1536, false);
		// At level 1 one pixel is two map units. The centre 2048,1536 lands on the screen centre
		// 240,400, and 2248,1436 is 200 units right and 100 up, so it lands at 240+100, 400-50 =
		// 340,350; 200 units are 100 px.
		assertEquals(new Point(240, 400), map.map2Screen(2048, 1536));
		assertEquals(new Point(340, 350), map.map2Screen(2248, 1436));
		assertEquals(100, map.mapDistance2Screen(200));
		// A double tap zooms in around the tapped point, which stays where it was on screen.
		map.zoomIn(2248, 1436);
		assertEquals(0, map.getCurrentZoomLevel());
		assertEquals(new Point(340, 350), map.map2Screen(2248, 1436));
		// At level 0 one pixel is one unit, so 2348,1386, 100 right and 50 up of the fixed point,
		// lands at 440,300.
		assertEquals(new Point(440, 300), map.map2Screen(2348, 1386));
		// An animated move ends on the point.
		map.setCenter(1000, 1000, true);
		// The animated move is expected to finish within one second of looper time.
		idle(1000);
		assertEquals(new Point(240, 400), map.map2Screen(1000, 1000));
	}

	@Test
	public void aTapGoesToTheTopmostItemOrElseToOnClickInMapUnits() throws Exception {
		TCTileMapView map = newMap(4096, 3072, 0);
		layout(map, 480, 800);
		// Lets onMapLoaded run now, so it is cleared along with the other calls.
		idle(10);
		// At level 0 with centre 2000,2000, screen = map - 2000 + (240,400), so the item at
		// 2000,2000 is drawn centred at 240,400.
		map.zoomTo(0);
		map.setCenter(2000, 2000, false);
		calls.clear();
		final ArrayList<String> taps = new ArrayList<String>();
		// Plain items: a tap on them falls through to the map.
		TCTileMapItemizedOverlay<Item> pins = new TCTileMapItemizedOverlay<Item>(null);
		map.addTCTileMapOverlay(pins);
		// Centred at screen 340,400, so its box is x 320..360, y 380..420.
		pins.addTCTileMapOverlayItem(new Item(2100, 2000));
		TCTileMapItemizedOverlay<Item> business = new TCTileMapItemizedOverlay<Item>(null) {
			@Override
			protected void onItemTap(int index) {
				taps.add("item " + index);
			}
		};
		map.addTCTileMapOverlay(business);
		ArrayList<Item> items = new ArrayList<Item>();
		items.add(new Item(2000, 2000));
		items.add(new Item(2010, 2000));
		Item hidden = new Item(2020, 2000);
		// Its box, x 240..280, contains the tap at 245,400, yet item 1 gets that tap, so hidden
		// items are passed over.
		hidden.setVisible(false);
		items.add(hidden);
		business.addTCTileMapOverlayItems(items);
		// The overlay must still report 3 items after the caller's list is cleared.
		items.clear();
		assertEquals(3, business.size());

		// Items are 40x40 px centred on their points: (245,400) is in items 0 and 1; 1 is on top.
		tap(map, 245, 400);
		assertEquals("[item 1]", taps.toString());
		tap(map, 225, 400);
		assertEquals("[item 1, item 0]", taps.toString());
		// Each tap also reports the touch-down in map units, for example 245 - 240 + 2000 = 2005,
		// even when an item takes the tap; only onClick is withheld.
		assertEquals("[down 2005,2000, down 1985,2000]", calls.toString());
		calls.clear();
		// 340,410 falls in the plain pin's box, but that pin does not take taps, so onClick gets
		// 2100,2010. 10,20 hits nothing and maps to 2000-230, 2000-380 = 1770,1620.
		tap(map, 340, 410);
		tap(map, 10, 20);
		assertEquals("[down 2100,2010, click 2100,2010, down 1770,1620, click 1770,1620]",
				calls.toString());
		assertEquals(2, taps.size());
	}

	/** A 40x40 bitmap centred on its point, built by initDrawer since it has no cache key. */
	static class Item extends TCTileMapOverlayItem {
		Item(int x, int y) {
			super(new Point(x, y));
			// Offsets of -20 put the 40 px bitmap's top-left 20 px up and left of the point, which
			// centres it.
			setOffsetX(-20);
			setOffsetY(-20);
		}

		@Override
		protected void initOffset() {
		}

		@Override
		protected Bitmap initDrawer() {
			return Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
		}
	}
}
