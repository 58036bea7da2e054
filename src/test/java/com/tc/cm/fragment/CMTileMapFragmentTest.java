/*
 * Runs route searches of the tile map fragment and checks each result through a one-line summary
 * of lines, transfer stations, minutes and station count. Setup installs the sample city, makes
 * CMService unbindable and opens the map screen. It then digs the tile map fragment and its
 * TCTileMapView out of the fragment managers. search clears the previous route, sets the ends and
 * mode on the application, triggers the fragment and waits for the route screen to start before
 * returning the fragment's route. One test rewrites node ids in the city database and reloads the
 * metro before searching.
 */
package com.tc.cm.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Point;
import android.os.Looper;
import android.view.ViewGroup;

import com.tc.cm.CMApplication;
import com.tc.cm.CMData;
import com.tc.cm.CMService;
import com.tc.cm.TestCity;
import com.tc.cm.activity.CMMainMapActivity;
import com.tc.cm.activity.CMRouteActivity;
import com.tc.cm.hk.R;
import com.tc.tilemap.TCTileMapView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The route search of CMTileMapFragment on the sample city, in the map screen that CMMainMapFragment builds. */
@RunWith(RobolectricTestRunner.class)
public class CMTileMapFragmentTest {

	private CMApplication app;
	private CMData.Metro metro;
	private CMMainMapActivity activity;
	private CMTileMapFragment tmf;
	private TCTileMapView map;

	@Before
	public void openTheMap() {
		metro = TestCity.install();
		app = (CMApplication) RuntimeEnvironment.getApplication();
		// Robolectric then fails any bind to the service, so the map screen runs without it.
		shadowOf(app).declareComponentUnbindable(new ComponentName(app, CMService.class));
		open();
	}

	private void open() {
		// The activity is made visible so the map gets a size. The drawing test checks station
		// points against that size.
		activity = Robolectric.buildActivity(CMMainMapActivity.class, new Intent(app, CMMainMapActivity.class)).setup().visible().get();
		idle();
		CMMainMapFragment mmf = (CMMainMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.tc_slide_fragment_above_container);
		tmf = (CMTileMapFragment) mmf.getChildFragmentManager().findFragmentById(R.id.mainmap_fragment_container);
		// The map view is the first child of the fragment's root view.
		map = (TCTileMapView) ((ViewGroup) tmf.getView()).getChildAt(0);
		// searching on the map, as the route screen sets it
		tmf.setIsDoDjisktra(true);
	}

	@Test
	public void aSearchFromTheFirstStopOfASkippedChainIsFound() throws Exception {
		// the 观塘线's stops under city 1's own node numbers: 九龙塘 33, 太子 32, 旺角 34
		SQLiteDatabase db = SQLiteDatabase.openDatabase(metro.getMetroRoot() + "Metro.sqlite", null, SQLiteDatabase.OPEN_READWRITE);
		// Every column that holds a node id is rewritten, so nodes, edges and destination rows
		// keep pointing at each other.
		for (String[] c : new String[][] { { "NODES", "nodeId" }, { "EDGES", "startNodeId" }, { "EDGES", "endNodeId" },
				{ "LINESTATIONDEST", "nodeId" }, { "LINESTATIONDEST", "nextNodeId" } })
			for (int[] id : new int[][] { { 304, 33 }, { 303, 32 }, { 302, 34 } })
				db.execSQL("UPDATE " + c[0] + " SET " + c[1] + " = " + id[1] + " WHERE " + c[1] + " = " + id[0]);
		db.close();
		// Clearing the cached metro makes getMetro read the edited database again. open() is
		// repeated so the fragment uses the new metro.
		ReflectionHelpers.setField(CMData.getInstance(), "metro", null);
		metro = CMData.getInstance().getMetro();
		open();
		// Fewest-exchange search from 11 to 5 on the renumbered stops: one line, no transfer, 5
		// minutes, 3 stations.
		assertEquals("观塘线 | | 5 | 3", describe(search(11, 5, false)));
	}

	private static void idle() {
		// Advances the main looper's clock by 600 ms and runs what falls due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
	}

	/** Sets both ends as the pickers do and lets the map search; the map screen then opens the route screen. */
	private CMTileMapFragment.Route search(int fromStationId, int toStationId, boolean fastest) throws Exception {
		// The previous search's route is cleared first, so the result returned is this search's.
		tmf.clearRoute();
		app.djisktraModeMoreEffectOrLessExchange = fastest;
		app.startStation = metro.stations.get(fromStationId);
		app.endStation = metro.stations.get(toStationId);
		tmf.checkCurrentStatus();
		Intent next = null;
		// Up to 500 rounds of a 10 ms real sleep plus looper time give work outside the main
		// looper time to finish. The loop stops at the first activity started.
		for (int i = 0; i < 500 && next == null; i++) {
			Thread.sleep(10);
			idle();
			next = shadowOf(activity).getNextStartedActivity();
		}
		assertEquals(CMRouteActivity.class.getName(), next.getComponent().getClassName());
		return tmf.route;
	}

	/** "lines | transfer stations | minutes | stations" */
	private String describe(CMTileMapFragment.Route route) {
		StringBuilder s = new StringBuilder();
		// Lines are joined by '>' and transfer stations by spaces. With no transfer the middle
		// section is empty, as in "观塘线 | | 7 | 4".
		for (CMTileMapFragment.Route.RouteLine line : route.routeLines)
			s.append(s.length() == 0 ? "" : ">").append(metro.lines.get(line.lineId).lineName);
		s.append(" |");
		for (CMTileMapFragment.Route.RouteExchage exchange : route.routeExchages)
			s.append(' ').append(metro.stations.get(metro.nodes.get(exchange.startNodeId).stationId).stationName);
		return s.append(" | ").append(route.during).append(" | ").append(route.stationCount).toString();
	}

	@Test
	public void routesOnBothModesAreSearchedAndDrawn() throws Exception {
		// From 8 to 12 both modes find the same route. From 4 to 11 they differ: fewest exchanges
		// keeps to one line for 7 minutes, while the fastest search changes at 太子 and takes 6.
		assertEquals("港岛线>荃湾线>观塘线 | 金钟 太子 | 28 | 9", describe(search(8, 12, true)));
		assertEquals("港岛线>荃湾线>观塘线 | 金钟 太子 | 28 | 9", describe(search(8, 12, false)));
		assertEquals("观塘线 | | 7 | 4", describe(search(4, 11, false)));
		assertEquals("荃湾线>观塘线 | 太子 | 6 | 4", describe(search(4, 11, true)));
		// drawn: the map dims under the route and fits its span, closer than the whole map
		assertTrue(map.isMapHighlightOverlays());
		assertTrue(map.getCurrentZoomLevel() < map.getMaxZoomLevel());
		for (CMData.Metro.Node node : tmf.route.routeNodes) {
			CMData.Metro.Station s = metro.stations.get(node.stationId);
			Point p = map.map2Screen((int) s.dotX, (int) s.dotY);
			// Every station of the route must map to a point inside the view's bounds.
			assertTrue(p.x >= 0 && p.x <= map.getWidth() && p.y >= 0 && p.y <= map.getHeight());
		}
	}
}
