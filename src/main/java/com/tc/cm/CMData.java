/*
 * Loads one metro system's map, network and timetable data from a per-city SQLite file under
 * CM_ROOT and keeps it in a lazily created shared instance, next to a few one-time flags and the
 * selected metro id stored in shared preferences. getMetro compares the stored id with the loaded
 * Metro and rebuilds it when they differ. The Metro constructor reads the METROS row, then fills
 * nodes, stations, lines, edges and destinations in a fixed order, because later row objects look
 * up maps filled earlier. Station, Line, Edge and Node are inner classes that read the enclosing
 * Metro's maps, so they work only once those maps are filled. Fares, taxi info and station guides
 * are read on demand by reopening the same database file, and initContext must run before any
 * method that touches preferences or the database.
 */
package com.tc.cm;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.CoordinateConverter;
import com.tc.TCApplicationAbstractClass;
import com.tc.TCBitmap;
import com.tc.TCUtil;
import com.tc.cm.hk.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds the context and the loaded Metro as instance state; getInstance hands out one shared
 * object, so every caller sees the same selected metro.
 */
public class CMData {

	/**
	 * Name of the preference file that holds the first-show flags and the selected metro id.
	 */
	public static final String CM_SHARE_PREFERENCE = "CM_SHARE_PREFERENCE";
	
	/**SD卡根目录*/
	public static final String CM_ROOT = TCUtil.getTCPath() + "CM/";
	
	public static final String CM_USER_DB_ROOT = CM_ROOT + "hk_user";
	
	/**百度地图的一个POI点在多大比例尺显示*/
	public static final int BMAP_ONE_POI_LEVEL = 18;
	
	/**
	 * Base address of the web service; the three constants below append their service paths to it.
	 */
	public static final String TC_SERVER = "https://service.metroapp.example/";
	public static final String TC_SERVER_RESTSVCS = TC_SERVER + "restsvcs/";
	public static final String TC_SERVER_COMMENTSVCS = TC_SERVER + "commentsvcs/";
	public static final String TC_SERVER_BUSINESSSVCS = TC_SERVER + "businesssvcs/";
	public static final String TC_B2B_SERVER = "http://b2b.metroapp.example/";
	
	/**
	 * The app version name is appended to the key, so each new version name finds no stored value
	 * and reads the default true again.
	 */
	private static final String KEY_IS_FIRST_INSTALL = "KEY_IS_FIRST_INSTALL" + TCApplicationAbstractClass.appVersionName;
	
	/**
	 * Must be set through initContext before any preference or database method runs, since both go
	 * through it.
	 */
	private Context context;
	/**
	 * Currently loaded Metro, or null when nothing has loaded yet or the last load failed.
	 */
	private Metro metro;
	public static CMData cmData;
	
	/**
	 * Shared bitmap helper that the icon getters load through; getMetro calls release on it after
	 * switching to another metro.
	 */
	private TCBitmap tcBitmap = TCBitmap.getInstance();
	private static boolean _isUsing2X = Math.min(TCApplicationAbstractClass.screenWidth, TCApplicationAbstractClass.screenHeight) > 512;
	private static final String KEY_CURRENT_METRO_ID = "KEY_CURRENT_METRO_ID";
	
	/**
	 * Creates the instance on the first call and returns the same object after that; no context is
	 * set here.
	 */
	public static CMData getInstance() {
		
		if (cmData == null) {
			cmData = new CMData();
		}
		return cmData;
	}
	
	public void initContext(Context context) {
		this.context = context;
	}
	
	/**
	 * Reports whether this app version has not yet recorded a first install; it writes false only
	 * when autoSet is true, so later calls then return false.
	 */
	public boolean isFristInstall(boolean autoSet) {
		
		SharedPreferences sharedPreferences = context.getSharedPreferences(CM_SHARE_PREFERENCE, Context.MODE_PRIVATE);
		boolean isFristInstall = sharedPreferences.getBoolean(KEY_IS_FIRST_INSTALL, true);
		if (autoSet) {
			SharedPreferences.Editor shareEditor = sharedPreferences.edit();
			shareEditor.putBoolean(KEY_IS_FIRST_INSTALL, false);
			shareEditor.commit();
		}
		return isFristInstall;
	}
	
	private static final String KEY_IS_FIRST_SHOW_BUSINESS = "KEY_IS_FIRST_SHOW_BUSINESS" + TCApplicationAbstractClass.appVersionName;
	
	/**
	 * Read-then-clear: the first call for an app version returns true and stores false, and every
	 * later call returns false.
	 */
	public boolean isFristShowBusiness() {
		
		SharedPreferences sharedPreferences = context.getSharedPreferences(CM_SHARE_PREFERENCE, Context.MODE_PRIVATE);
		boolean isFirst = sharedPreferences.getBoolean(KEY_IS_FIRST_SHOW_BUSINESS, true);
		
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putBoolean(KEY_IS_FIRST_SHOW_BUSINESS, false);
		editor.commit();
		
		return isFirst;
	}
	
	private static final String KEY_IS_FIRST_SHOW_BUSINESS_LIST = "KEY_IS_FIRST_SHOW_BUSINESS_LIST" + TCApplicationAbstractClass.appVersionName;
	
	/**
	 * Same read-then-clear pattern as isFristShowBusiness with its own key, so the first-show
	 * flags are independent of each other.
	 */
	public boolean isFristShowBusinessList() {
		
		SharedPreferences sharedPreferences = context.getSharedPreferences(CM_SHARE_PREFERENCE, Context.MODE_PRIVATE);
		boolean isFirst = sharedPreferences.getBoolean(KEY_IS_FIRST_SHOW_BUSINESS_LIST, true);
		
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putBoolean(KEY_IS_FIRST_SHOW_BUSINESS_LIST, false);
		editor.commit();
		
		return isFirst;
	}
	
	private static final String KEY_IS_FIRST_SHOW_BUSINESS_DETAIL = "KEY_IS_FIRST_SHOW_BUSINESS_DETAIL" + TCApplicationAbstractClass.appVersionName;
	
	/**
	 * Same read-then-clear pattern, keyed separately for the detail screen flag.
	 */
	public boolean isFristShowBusinessDetail() {
		
		SharedPreferences sharedPreferences = context.getSharedPreferences(CM_SHARE_PREFERENCE, Context.MODE_PRIVATE);
		boolean isFirst = sharedPreferences.getBoolean(KEY_IS_FIRST_SHOW_BUSINESS_DETAIL, true);
		
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putBoolean(KEY_IS_FIRST_SHOW_BUSINESS_DETAIL, false);
		editor.commit();
		
		return isFirst;
	}
	
	/**
	 * Defaults to 0 when no id has been stored.
	 */
	public int getCurrentMetroId() {
		SharedPreferences sharedPreferences = context.getSharedPreferences(CM_SHARE_PREFERENCE, Context.MODE_PRIVATE);
		return sharedPreferences.getInt(KEY_CURRENT_METRO_ID, 0);
	}
	
	public void setCurrentMetroId(int currentMetroId) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(CM_SHARE_PREFERENCE, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putInt(KEY_CURRENT_METRO_ID, currentMetroId);
		editor.commit();
	}
	
	/**
	 * Reloads only when nothing is loaded or the stored id differs from the loaded metro's id;
	 * otherwise the cached Metro is returned without touching the database.
	 */
	public Metro getMetro() {

		int metroId = getCurrentMetroId();
		if (metro == null || metro.metroAppId != metroId) {
			try {
				metro = new Metro(metroId);
				// Runs only after the new Metro was built, so a failed load leaves the previous
				// bitmaps in place.
				tcBitmap.release();
			} catch (Exception e) {
				
				// On failure with a metro still loaded, the stored id is rolled back to that
				// metro's id and the application tag and operations notice are pointed back to it;
				// with no previous metro the stored id becomes 0.
				if (metro != null) {
					
					setCurrentMetroId(metro.metroAppId);
					CMApplication.setTag(context, metro.metroAppId, metroId);
					CMOperationsNotice.getInstance().setCurrentMetroId(metro.metroAppId);
					CMOperationsNotice.getInstance().refresh(null);
				} else {
					
					CMApplication.setTag(context, 0, metroId);
					setCurrentMetroId(0);
				}
				// Even after rolling back, the loaded Metro is dropped, so this call returns null
				// and the next call rebuilds from the rolled-back id.
				metro = null;
				e.printStackTrace();
			}
		}
		
		return metro;
	}
	
	/**
	 * Clears the cached Metro so getMetro rebuilds it even when the stored id is unchanged.
	 */
	public void refreshMetroData() {
	
		metro = null;
		getMetro();
	}
	
	/**
	 * Inner class: it uses the outer context and bitmap helper, and its own nested classes read
	 * its maps, so a Metro and its parts are tied to the CMData instance that built them.
	 */
	public class Metro {
		
		public final int metroAppId;
		public final String cityName;
		public final int mapWidth;
		public final int mapHeight;
		public final int nbOfLines;
		public final double googleCenterLat;
		public final double googleCenterLong;
		public final double googleSpanLat;
		public final double googleSpanLong;
		/**
		 * Start as the unconverted box corners and are overwritten with the converted corners
		 * during construction; read only by isBaiduLoactionInThisCity.
		 */
		private double minBaiduLat;
		private double minBaiduLong;
		private double maxBaiduLat;
		private double maxBaiduLong;
		public final int adId;
		public final boolean isOutsideChina;
		public final String cardName;
		public final String currency;
		public final int poiVersion;
		public final boolean isCMCellNoticeSupport;
		public final boolean isUCCellNoticeSupport;
		public final int packageVersion;
		public final boolean isTileJpgOrPng;
		
		/**
		 * Maps keyed by id, with edges keyed by start and end node pair, each filled once by its
		 * select method during construction.
		 */
		public Map<Integer, String> destinations;
		public Map<Integer, Node> nodes;
		public Map<Integer, Station> stations;
		public Map<Integer, Line> lines;
		public Map<EdgeKey, Edge> edges;
		
		/**
		 * Throws when the database file is missing, the schema lacks nextNodeId, the METROS row is
		 * absent or any required table fails to load; on failure the database is closed and the
		 * exception rethrown.
		 */
		public Metro(int metroId) throws Exception {
			
			this.metroAppId = metroId;
			SQLiteDatabase sqLiteDatabase = getMetroSQLite();
			if (sqLiteDatabase == null) {
				throw new Exception(String.format("MetroId_%1$d's database does not exist!", metroId));
			}
			
			Cursor cursor = null;
			try {
				
				// LIMIT 0 returns no rows but still exposes the column names, which is enough to
				// reject a database built without the nextNodeId column.
				cursor = sqLiteDatabase.rawQuery("SELECT * FROM LINESTATIONDEST LIMIT 0", null);
				if (cursor.getColumnIndex("nextNodeId") == -1) {
					throw new Exception(String.format("MetroId_%1$d's database is old!!Pelease update data", metroId));
				} else {
					
					cursor.close();	
					cursor = sqLiteDatabase.rawQuery("SELECT * FROM METROS WHERE metroAppId = " + metroId, null);
					// moveToFirst on an empty result leaves the cursor after the last row, which
					// is how a missing METROS row is detected.
					cursor.moveToFirst();
					
					if (cursor.isAfterLast()) {
						throw new Exception(String.format("Select metroId_%1$d's int table METROS failed!", metroId));
					}
					
					this.cityName = cursor.getString(cursor.getColumnIndexOrThrow("cityName"));
					
					// Map sizes are stored doubled, the same factor Station applies to its dot and
					// button coordinates, so hit tests and map size share one scale.
					this.mapWidth = cursor.getInt(cursor.getColumnIndexOrThrow("mapWidth")) * 2;
					this.mapHeight = cursor.getInt(cursor.getColumnIndexOrThrow("mapHeight")) * 2;
					this.nbOfLines = cursor.getInt(cursor.getColumnIndexOrThrow("nbOfLines"));
					this.googleCenterLat = cursor.getDouble(cursor.getColumnIndexOrThrow("googleCenterLat"));
					this.googleCenterLong = cursor.getDouble(cursor.getColumnIndexOrThrow("googleCenterLong"));
					this.googleSpanLat = cursor.getDouble(cursor.getColumnIndexOrThrow("googleSpanLat"));
					this.googleSpanLong = cursor.getDouble(cursor.getColumnIndexOrThrow("googleSpanLong"));
					// Bounding box from centre and span: centre latitude 22.3 with span 0.4 gives
					// 22.1 to 22.5, before conversion.
					this.minBaiduLat = this.googleCenterLat - this.googleSpanLat / 2;
					this.minBaiduLong = this.googleCenterLong - this.googleSpanLong / 2;
					this.maxBaiduLat = this.googleCenterLat + this.googleSpanLat / 2;
					this.maxBaiduLong = this.googleCenterLong + this.googleSpanLong / 2;
					
					CoordinateConverter coordinateConverter = new CoordinateConverter();
					// Converts both corners from the COMMON type into the map SDK's coordinate
					// system, so isBaiduLoactionInThisCity can compare SDK locations directly.
					coordinateConverter.from(CoordinateConverter.CoordType.COMMON);
					
					coordinateConverter.coord(new LatLng(this.minBaiduLat, this.minBaiduLong));
					LatLng minBaiduGpsPoint = coordinateConverter.convert();
					
					coordinateConverter.coord(new LatLng(this.maxBaiduLat, this.maxBaiduLong));
					LatLng maxBaiduGpsPoint = coordinateConverter.convert();
					
					this.minBaiduLat = minBaiduGpsPoint.latitude;
					this.minBaiduLong = minBaiduGpsPoint.longitude;
					this.maxBaiduLat = maxBaiduGpsPoint.latitude;
					this.maxBaiduLong = maxBaiduGpsPoint.longitude;
					
					this.adId = cursor.getInt(cursor.getColumnIndexOrThrow("adId"));
					this.isOutsideChina = cursor.getInt(cursor.getColumnIndexOrThrow("isOutsideChina")) == 1;
					this.cardName = cursor.getString(cursor.getColumnIndexOrThrow("cardName"));
					this.currency = cursor.getString(cursor.getColumnIndexOrThrow("currency"));
					this.poiVersion = cursor.getInt(cursor.getColumnIndexOrThrow("poiVersion"));
					cursor.close();
					
					// Order matters: Line reads nodes, and Edge reads both nodes and lines, so
					// nodes come first and edges after lines. Each call reassigns only its own
					// cursor parameter; the local cursor here still refers to the closed METROS
					// cursor.
					selectNodes(sqLiteDatabase, cursor);
					selectStations(sqLiteDatabase, cursor);
					selectLines(sqLiteDatabase, cursor);
					selectEdges(sqLiteDatabase, cursor);
					selectDestinations(sqLiteDatabase, cursor);
					// Closed after the bulk load; later on-demand readers reopen the file through
					// getMetroSQLite.
					sqLiteDatabase.close();
					
					// Becomes true as soon as any edge has a nonzero first cell id, read from the
					// CM2G column; no edges or all zeros give false.
					boolean isCMCellNoticeSupport = false;
					for (Map.Entry<EdgeKey, Edge> edgeEntry : this.edges.entrySet()) {
						isCMCellNoticeSupport |= edgeEntry.getValue().cellIds[0] != 0;
						if (isCMCellNoticeSupport) {
							break;
						}
					}
					
					this.isCMCellNoticeSupport = isCMCellNoticeSupport;
					
					// Same scan on the second cell id, which comes from the CU3G column.
					boolean isUCCellNoticeSupport = false;
					for (Map.Entry<EdgeKey, Edge> edgeEntry : this.edges.entrySet()) {
						isUCCellNoticeSupport |= edgeEntry.getValue().cellIds[1] != 0;
						if (isUCCellNoticeSupport) {
							break;
						}
					}
					this.isUCCellNoticeSupport = isUCCellNoticeSupport;
					
					// A null or empty timestamp result gives version 0; text that is not an
					// integer makes parseInt throw, which the catch below rethrows as a failed
					// load.
					String timestampS = TCUtil.file2String(CM_ROOT + metroId + "/timestamp");
					if (!TextUtils.isEmpty(timestampS)) {
						this.packageVersion = Integer.parseInt(timestampS.trim());
					} else {
						this.packageVersion = 0;
					}
					
					// Tiles count as JPG unless some file in the tiles folder has a PNG extension
					// (in any letter case); a missing or empty folder also gives true, and a name
					// without a dot is passed over.
					boolean isTileJPGOrPNG = true;
					String tilesRoot = this.getTilesRoot();
					File file = new File(tilesRoot);
					String[] tileNames = file.list();
					if (tileNames != null && tileNames.length > 0) {
						for (String tileName : tileNames) {
							// Only the part after the first dot is compared, so a.png.bak counts
							// as PNG while a.b.png does not.
							String[] nameParts = tileName.split("\\.");
							if (nameParts.length > 1 && "PNG".equalsIgnoreCase(nameParts[1])) {
								isTileJPGOrPNG = false;
								break;
							}
						}
					}
					
					this.isTileJpgOrPng = isTileJPGOrPNG;
				}
			} catch (Exception e) {
				
				// The cursor may already be closed by a select method, so it is closed only when
				// still open, before the database is closed and the original exception rethrown.
				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
				}
				sqLiteDatabase.close();

				e.printStackTrace();
				throw e;
			}
		}
		
		/**
		 * Returns null when Metro.sqlite is absent from this metro's folder; each caller here
		 * closes the database it gets.
		 */
		private SQLiteDatabase getMetroSQLite() {
			final String metroDB = CM_ROOT + metroAppId + "/Metro.sqlite";
			if (TCUtil.isFileExist(metroDB))
				return context.openOrCreateDatabase(metroDB, Context.MODE_PRIVATE, null);
			return null;
		}
		
		@SuppressLint("UseSparseArrays")
		private void selectNodes(SQLiteDatabase sqLiteDatabase, Cursor cursor) throws Exception {
			
			try {
				
				// The select-all statement is a string resource formatted with the table name.
				cursor = sqLiteDatabase.rawQuery(context.getString(R.string.tc_db_select_all, "NODES"), null);
				this.nodes = new HashMap<Integer, Node>();
				while (cursor.moveToNext()) {
					Node node = new Node(cursor);
					this.nodes.put(node.nodeId, node);
				}
				cursor.close();
			} catch (Exception e) {
				
				// On failure the partly filled map is discarded and a generic exception replaces
				// the original one.
				if (this.nodes != null) {
					
					this.nodes.clear();
					this.nodes = null;
				}
				throw new Exception("Select NODES failed!");
			}
		}
		
		@SuppressLint("UseSparseArrays")
		private void selectStations(SQLiteDatabase sqLiteDatabase, Cursor cursor) throws Exception {
			
			// LINESTATIONDEST rows and POIs are only staging data: each Station copies what it
			// needs into its own lists, and the shared collections are cleared afterwards.
			ArrayList<LineStationDest> lineStationDesteds = null;
			Map<Integer, Poi> pois = null;
			
			try {
				
				cursor = sqLiteDatabase.rawQuery(context.getString(R.string.tc_db_select_all, "LINESTATIONDEST"), null);
				lineStationDesteds = new ArrayList<LineStationDest>();
				while (cursor.moveToNext()) {
					
					LineStationDest lineStationDest = new LineStationDest(cursor);
					lineStationDesteds.add(lineStationDest);
				}
				cursor.close();
			} catch (Exception e) {
				
				if (lineStationDesteds != null) {
					
					lineStationDesteds.clear();
				}
				throw new Exception("Select LINESTATIONDEST failed!");
			}
			
			// A POIS failure is swallowed: pois is left null and stations still load, receiving a
			// null POI map.
			try {
				cursor = sqLiteDatabase.rawQuery(context.getString(R.string.tc_db_select_all, "POIS"), null);
				pois = new HashMap<Integer, Poi>();
				while (cursor.moveToNext()) {
					
					Poi poi = new Poi(cursor);
					pois.put(poi.poiId, poi);
				}
				cursor.close();
			} catch (Exception e) {
				
				if (pois != null) {
					
					pois.clear();
					pois = null;
				}
			}
			
			try {
				
				cursor = sqLiteDatabase.rawQuery(context.getString(R.string.tc_db_select_all, "STATIONS"), null);
				this.stations = new HashMap<Integer, Station>();
				while (cursor.moveToNext()) {
					// Each Station runs its own EXITS query, and each Exit its own EXITSPOIs
					// query, on this same open database.
					Station station = new Station(sqLiteDatabase, cursor, lineStationDesteds, pois);
					this.stations.put(station.stationId, station);
				}
				
				// Clearing these does not empty the stations' data, because each Station and Exit
				// built new lists that hold the elements themselves.
				if (pois != null) {
					
					pois.clear();
				}
				
				if (lineStationDesteds != null) {
					
					lineStationDesteds.clear();
				}
				cursor.close();
			} catch (Exception e) {
				
				// A station failure discards the stations map and the POIs and is reported as a
				// STATIONS failure.
				if (this.stations != null) {
					
					this.stations.clear();
					this.stations = null;
				}
				
				if (pois != null) {
					pois.clear();
				}
				throw new Exception("Select STATIONS failed!");
			}
		}
		
		@SuppressLint("UseSparseArrays")
		private void selectLines(SQLiteDatabase sqLiteDatabase, Cursor cursor) throws Exception {
			
			try {
				
				cursor = sqLiteDatabase.rawQuery(context.getString(R.string.tc_db_select_all, "LINES"), null);
				// Line's constructor scans this.nodes, so selectNodes must have filled it first.
				this.lines = new HashMap<Integer, Line>();
				while(cursor.moveToNext()) {
					Line line = new Line(cursor);
					this.lines.put(line.lineId, line);
				}
				cursor.close();
			} catch (Exception e) {
				
				if (this.lines != null) {
					
					this.lines.clear();
					this.lines = null;
				}
				throw new Exception("Select LINES failed!");
			}
		}
		
		private void selectEdges(SQLiteDatabase sqLiteDatabase, Cursor cursor) throws Exception {
			
			try {
				
				cursor = sqLiteDatabase.rawQuery(context.getString(R.string.tc_db_select_all, "EDGES"), null);
				// Edge's constructor looks up nodes and lines for the airport check, so both maps
				// must be loaded; an edge whose node or line is missing throws and fails the whole
				// load.
				this.edges = new HashMap<CMData.Metro.EdgeKey, Edge>();
				while (cursor.moveToNext()) {
					
					Edge edge = new Edge(cursor);
					// A later row with the same start and end node replaces the earlier edge,
					// because EdgeKey compares both ids.
					this.edges.put(edge.getEdgeKey(), edge);
				}
				cursor.close();
			} catch (Exception e) {
				
				cursor.close();
				if (this.edges != null) {
					
					this.edges.clear();
					this.edges = null;
				}
				throw new Exception("Select EDGES failed!");
			}
		}
		
		@SuppressLint("UseSparseArrays")
		private void selectDestinations(SQLiteDatabase sqLiteDatabase, Cursor cursor) throws Exception {
			
			try {
				
				cursor = sqLiteDatabase.rawQuery(context.getString(R.string.tc_db_select_all, "DESTINATIONS"), null);
				this.destinations = new HashMap<Integer, String>();
				while (cursor.moveToNext()) {
					// Maps destId to destName; a repeated destId keeps the last name read.
					this.destinations.put(cursor.getInt(cursor.getColumnIndexOrThrow("destId")), cursor.getString(cursor.getColumnIndexOrThrow("destName")));
				}
				cursor.close();
			} catch (Exception e) {
				
				if (this.destinations != null) {
					
					this.destinations.clear();
					this.destinations = null;
				}
				throw new Exception("Select DESTINATIONS failed!");
			}
		}
		
		/**
		 * Per-metro folder, e.g. metro 3 resolves to CM_ROOT plus "3/", holding Metro.sqlite,
		 * timestamp, Tiles and images.
		 */
		public String getMetroRoot() {
			return CM_ROOT + this.metroAppId + "/";
		}
		
		public String getTilesRoot() {
			return getMetroRoot() + "Tiles/";
		}
		
		public String getTilesPrefix() {
			return "metro";
		}
		
		public Bitmap getLineIcon(int lineId) {
			return tcBitmap.getBitmap(getMetroRoot() + "images/" + lineId + (_isUsing2X ? "@2x.png" : ".png"), 0, 0);
		}
		
		public Bitmap getLineSmallIcon(int lineId) {
			return tcBitmap.getBitmap(getMetroRoot() + "images/" + lineId + (_isUsing2X ? "small@2x.png" : "small.png"), 0, 0);
		}
		
		/**
		 * Same scheme with a dot prefix, e.g. images/dot4.png.
		 */
		public Bitmap getLineDot(int lineId) {
			return tcBitmap.getBitmap(getMetroRoot() + "images/dot" + lineId + (_isUsing2X ? "@2x.png" : ".png"), 0, 0);
		}
		
		public Bitmap getLinePin(int lineId) {
			return tcBitmap.getBitmap(getMetroRoot() + "images/pin" + lineId + (_isUsing2X ? "@2x.png" : ".png"), 0, 0);
		}
		
		/**
		 * Inclusive box test against the converted corners, so the point must already be in the
		 * SDK's coordinate system.
		 */
		public boolean isBaiduLoactionInThisCity(double lat, double lng) {
			return lat >= this.minBaiduLat && lat <= this.maxBaiduLat && lng >= this.minBaiduLong && lng <= this.maxBaiduLong;
		}
		
		/**
		 * isBaiduLatLng picks which station coordinates are compared, so the caller's point must
		 * be in the matching system. The first station visited is always taken, after that only a
		 * strictly smaller distance replaces it; an empty station map gives null.
		 */
		public Station getNearestStation(double myLat, double myLng, boolean isBaiduLatLng) {
			
			double minDistance = Double.MAX_VALUE;
			Station nearestStation = null;
			for (Map.Entry<Integer, Station> stationEntry : stations.entrySet()) {
				
				double distance = 0;
				if (isBaiduLatLng) {
					distance = TCUtil.getDistance(myLat, myLng, stationEntry.getValue().stationBaiduLat, stationEntry.getValue().stationBaiduLong);
				} else {
					distance = TCUtil.getDistance(myLat, myLng, stationEntry.getValue().stationLat, stationEntry.getValue().stationLong);
				}
				
				if (nearestStation == null || distance < minDistance) {
					minDistance = distance;
					nearestStation = stationEntry.getValue();
				}
			}
			return nearestStation;
		}
		
		/**
		 * Two sorts in sequence: Collections.sort is stable, so sorting by lineId first and then
		 * by priority descending leaves equal priorities in lineId order. Example: (id 1, priority
		 * 0), (id 2, priority 5), (id 3, priority 5) becomes 2, 3, 1.
		 */
		public ArrayList<Line> getLineArray() {
			
			ArrayList<Line> lineArrayList = new ArrayList<CMData.Metro.Line>();
			for (Map.Entry<Integer, Line> tempLineEntry : lines.entrySet()) {
				lineArrayList.add(tempLineEntry.getValue());
			}
			
			Collections.sort(lineArrayList, new Comparator<Line>() {
				@Override
				public int compare(Line lhs, Line rhs) {
					return lhs.lineId > rhs.lineId ? 1 : lhs.lineId < rhs.lineId ? -1 : 0;
				}
			});
			
			Collections.sort(lineArrayList, new Comparator<Line>() {
				@Override
				public int compare(Line lhs, Line rhs) {
					return lhs.priority > rhs.priority ? -1 : lhs.priority < rhs.priority ? 1 : 0;
				}
			});
			
			return lineArrayList;
		}
		
		/**
		 * Looks up the RATES row in either station order, so A to B and B to A share one row. No
		 * row or a zero rate gives null, a zero cardRate gives just {rate}, otherwise {rate,
		 * cardRate}; e.g. rate 5 and cardRate 4.5 give {5, 4.5}.
		 */
		public float[] getRates(int departureStationId, int destinationStationId) {
			
			float rate, cardRate;
			SQLiteDatabase sqLiteDatabase = getMetroSQLite();
			if (sqLiteDatabase != null) {
				
				String strSql = String.format("SELECT rate,cardRate FROM RATES WHERE (stationId1 = %1$d AND stationId2 = %2$d) OR (stationId1 = %3$d AND stationId2 = %4$d)", 
						departureStationId, destinationStationId, destinationStationId, departureStationId);
				Cursor cursor = sqLiteDatabase.rawQuery(strSql, null);
				cursor.moveToFirst();
				if (!cursor.isAfterLast()) {

					rate = cursor.getFloat(cursor.getColumnIndex("rate"));
					cardRate = cursor.getFloat(cursor.getColumnIndex("cardRate"));
					cursor.close();
					if (rate == 0) {

						sqLiteDatabase.close();
						return null;
					}
					if (cardRate == 0) {
						
						sqLiteDatabase.close();
						return new float[] { rate };
					}
					sqLiteDatabase.close();
					return new float[] { rate, cardRate };
				}
				cursor.close();
				sqLiteDatabase.close();
			}
			return null;
		}
		
		/**
		 * Same two-way RATES lookup; a missing row or a zero taxi value gives null, otherwise
		 * driveDistance divided by 1000 and the taxi value pass through TCUtil.getDecimal into an
		 * HTML string resource.
		 */
		public Spanned getTaxiInfo(int departureStationId, int destinationStationId) {
			
			float taxi ,driveDistance;
			SQLiteDatabase sqLiteDatabase = getMetroSQLite();
			if (sqLiteDatabase != null) {
				
				String strSql = String.format("SELECT taxi,driveDistance FROM RATES WHERE (stationId1 = %1$d AND stationId2 = %2$d) OR (stationId1 = %3$d AND stationId2 = %4$d)",
						departureStationId, destinationStationId, destinationStationId, departureStationId);
				Cursor cursor = sqLiteDatabase.rawQuery(strSql, null);
				cursor.moveToFirst();
				if (!cursor.isAfterLast()) {

					taxi = cursor.getFloat(cursor.getColumnIndex("taxi"));
					driveDistance = cursor.getFloat(cursor.getColumnIndex("driveDistance"));
					cursor.close();
					if (taxi == 0) {
						
						sqLiteDatabase.close();
						return null;
					} else {

						sqLiteDatabase.close();
						return Html.fromHtml(context.getString(R.string.cm_route_taxi_info_format, TCUtil.getDecimal(driveDistance / 1000), TCUtil.getDecimal(taxi)));
					}
				}
				cursor.close();
				sqLiteDatabase.close();
			}
			return null;
		}
		
		/**
		 * Map key for edges and directional: (2, 3) and (3, 2) are different keys.
		 */
		public class EdgeKey {
			
			public final int startNodeId;
			public final int endNodeId;
			
			public EdgeKey(int startNodeId, int endNodeId) {
				this.startNodeId = startNodeId;
				this.endNodeId = endNodeId;
			}

			@Override
			public boolean equals(Object o) {
			
				if (o instanceof EdgeKey) {
					
					EdgeKey oEdgeKey = (EdgeKey)o;
					return this.startNodeId == oEdgeKey.startNodeId && this.endNodeId == oEdgeKey.endNodeId;
				}
				return false;
			}

			/**
			 * Product of the two ids, so (2, 3), (3, 2) and (1, 6) all hash to 6 and equals tells
			 * them apart; any key with a zero id hashes to 0.
			 */
			@Override
			public int hashCode() {
				return this.startNodeId * this.endNodeId;
			}
		}
		
		/**
		 * Directed connection between two nodes with a travel time, flags and two cell ids; time
		 * may carry the airport penalty, and getRealTime strips it.
		 */
		public class Edge {
			
			public final int startNodeId;
			public final int endNodeId;
			
			public final int time;
			public final boolean isSpecial;
			public final boolean isTransfer;
			public final int[] cellIds;
			
			private EdgeKey edgeKey;
			
			/**
			 * Builds an edge from given values with no airport adjustment; cellIds is kept as
			 * passed.
			 */
			public Edge(int startNodeId, int endNodeId, int time, boolean isSpecial, boolean isTransfer, int[] cellIds) {
				
				this.startNodeId = startNodeId;
				this.endNodeId = endNodeId;
				
				this.time = time;
				this.isSpecial = isSpecial;
				this.isTransfer = isTransfer;
				this.cellIds = cellIds;
			}
			
			public Edge(Cursor cursor) {
				
				this.startNodeId = cursor.getInt(cursor.getColumnIndexOrThrow("startNodeId"));
				this.endNodeId = cursor.getInt(cursor.getColumnIndexOrThrow("endNodeId"));
				
				// Example: an airport-to-airport edge with time 3 stores 0xffff + 3 = 65538, any
				// other edge keeps 3.
				int realTime = cursor.getInt(cursor.getColumnIndexOrThrow("time"));
				// Airport-to-airport edges are penalised so routing prefers other lines
				if (lines.get(nodes.get(this.startNodeId).lineId).isAirport && lines.get(nodes.get(this.endNodeId).lineId).isAirport) {
					this.time = 0xffff + realTime;
				} else {
					this.time = realTime;
				}
				
				this.isSpecial = cursor.getInt(cursor.getColumnIndexOrThrow("isSpecial")) == 1;
				this.isTransfer = cursor.getInt(cursor.getColumnIndexOrThrow("isTransfer")) == 1;
				this.cellIds = new int[2];

				// Cell id columns are optional: a database without CM2G or CU3G gives 0 in that
				// slot, which the Metro constructor reads as no support.
				int columnIndex = cursor.getColumnIndex("CM2G");
				this.cellIds[0] = columnIndex == -1 ? 0 : cursor.getInt(columnIndex);
				
				columnIndex = cursor.getColumnIndex("CU3G");
				this.cellIds[1] = columnIndex == -1 ? 0 : cursor.getInt(columnIndex);
			}
			
			/**
			 * Built once and cached, so repeated calls return the same key object.
			 */
			public EdgeKey getEdgeKey() {
				if (this.edgeKey == null) {
					this.edgeKey = new EdgeKey(this.startNodeId, this.endNodeId);
				}
				return this.edgeKey;
			}
			
			/**
			 * Removes the airport penalty: 65538 gives back 3, and a time not above 0xffff is
			 * returned as is.
			 */
			public int getRealTime() {
				return this.time > 0xffff ? this.time - 0xffff : this.time;
			}
		}
		
		/**
		 * Line row plus its nodes, gathered from the already loaded node map and sorted by
		 * indexPosition ascending.
		 */
		public class Line {
			
			public final int lineId;
			public final String lineName;
			public final int nbOfStations;
			public final boolean isLoop;
			public final boolean isAirport;
			public final int priority;
			public final ArrayList<Node> lineNodes;
			
			public Line(Cursor cursor) {
				
				this.lineId = cursor.getInt(cursor.getColumnIndexOrThrow("lineId"));
				this.lineName = cursor.getString(cursor.getColumnIndexOrThrow("lineName"));
				this.nbOfStations = cursor.getInt(cursor.getColumnIndexOrThrow("nbOfStations"));
				this.isLoop = cursor.getInt(cursor.getColumnIndexOrThrow("isLoop")) == 1;
				this.isAirport = cursor.getInt(cursor.getColumnIndexOrThrow("isAirport")) == 1;
				this.priority = cursor.getInt(cursor.getColumnIndexOrThrow("priority"));
				this.lineNodes = new ArrayList<Node>();
				
				for (Map.Entry<Integer, Node> nodeEntry : nodes.entrySet()) {
					Node tmpNode = nodeEntry.getValue();
					if (tmpNode.lineId == this.lineId) this.lineNodes.add(tmpNode);
				}
				
				Collections.sort(this.lineNodes, new Comparator<Node>() {
					@Override
					public int compare(Node lhs, Node rhs) {
						return lhs.indexPosition > rhs.indexPosition ? 1 : lhs.indexPosition < rhs.indexPosition ? -1 : 0;
					}
				});
			}
			
			/**
			 * First node in indexPosition order, looked up in the stations map; the line needs at
			 * least one node, otherwise get(0) throws.
			 */
			public Station getStartStation() {
				return stations.get(lineNodes.get(0).stationId);
			}
			
			/**
			 * Last node in indexPosition order, looked up in the stations map.
			 */
			public Station getEndStation() {
				return stations.get(lineNodes.get(lineNodes.size() - 1).stationId);
			}
		}
		
		/**
		 * One LINESTATIONDEST row: a line, station and destination with first and last train times
		 * kept both as text and as minutes.
		 */
		public class LineStationDest {
			
			/**
			 * 1440 minutes (24 * 60), matching the minute counts from timeString2Int.
			 */
			public static final int ONE_DAY_MINUTES = 1440;
			
			public final int lineId;
			public final int stationId;
			public final int destId;
			public final String firstMetroTime;
			public final int firstMetroTimeInt;
			public final String lastMetroTime;
			public final int lastMetroTimeInt;
			
			public final int nodeId;
			public final int nextNodeId;
			
			/**
			 * Placeholder with zero ids and null times.
			 */
			public LineStationDest() {
				
				this.lineId = 0;
				this.stationId = 0;
				this.destId = 0;
				this.firstMetroTime = null;
				this.firstMetroTimeInt = 0;
				this.lastMetroTime = null;
				this.lastMetroTimeInt = 0;
				this.nodeId = 0;
				this.nextNodeId = 0;
			}
			
			public LineStationDest(Cursor cursor) {
				
				this.lineId = cursor.getInt(cursor.getColumnIndexOrThrow("lineId"));
				this.stationId = cursor.getInt(cursor.getColumnIndexOrThrow("stationId"));
				this.destId = cursor.getInt(cursor.getColumnIndexOrThrow("destId"));
				
				String tempFirstMetroTime = cursor.getString(cursor.getColumnIndexOrThrow("firstMetroTime"));
				// An empty or null time becomes four spaces, which timeString2Int cannot parse, so
				// such rows get the fallback minutes, 300 for a first time and 1320 for a last
				// time.
				this.firstMetroTime = TextUtils.isEmpty(tempFirstMetroTime) ? "    " : tempFirstMetroTime;
				this.firstMetroTimeInt = timeString2Int(this.firstMetroTime, false);
				
				String tempLastMetroTime = cursor.getString(cursor.getColumnIndexOrThrow("lastMetroTime"));
				this.lastMetroTime = TextUtils.isEmpty(tempLastMetroTime) ? "    " : tempLastMetroTime;
				this.lastMetroTimeInt = timeString2Int(this.lastMetroTime, true);
				
				this.nodeId = cursor.getInt(cursor.getColumnIndexOrThrow("nodeId"));
				this.nextNodeId = cursor.getInt(cursor.getColumnIndexOrThrow("nextNodeId"));
			}
			
			/**
			 * Parses H:MM into minutes since midnight, e.g. a first time of 06:15 gives 375 and a
			 * last time of 00:30 gives 30 + 1440 = 1470. Any parse failure yields 1320 for a last
			 * time or 300 for a first time.
			 */
			public int timeString2Int(String time, boolean isLastTime) {
				
				int timeInt = 0;
				try {
					
					String[] split = time.split(":");
					int hour = Integer.parseInt(split[0]);
					int mins = Integer.parseInt(split[1]);
					timeInt = hour * 60 + mins;
					
					// Last trains before noon run after midnight, so they count as the next day
					if (isLastTime && hour < 12) {
						timeInt = ONE_DAY_MINUTES + timeInt;
					}
				} catch(Exception e) {
					e.printStackTrace();
					timeInt = isLastTime ? 22 * 60 : 5 * 60;
				}
				
				return timeInt;
			}
			
			/**
			 * Inverse of timeString2Int: subtracts one day once when timeInt is at least 1440,
			 * then formats hour and minute as HH:mm, e.g. 1470 gives 00:30; the date part of the
			 * Date object is ignored by the pattern.
			 */
			public String timeInt2String(int timeInt) {
				
				timeInt = timeInt >= ONE_DAY_MINUTES ? timeInt - ONE_DAY_MINUTES : timeInt;
				
				int mins = timeInt % 60;
				int hour = (timeInt - mins) / 60;
				Date tempDate = new Date();
				tempDate.setHours(hour);
				tempDate.setMinutes(mins);
				
				return new SimpleDateFormat("HH:mm").format(tempDate);
			}
		}
		
		/**
		 * Point-of-interest record, keyed by poiId in the map selectStations builds and handed to
		 * each Exit.
		 */
		public class Poi {
			
			public final int poiId;
			public final String poiName;
			
			public Poi(Cursor cursor) {
				
				this.poiId = cursor.getInt(cursor.getColumnIndex("poiId"));
				this.poiName = cursor.getString(cursor.getColumnIndex("poiName"));
			}
		}
		
		/**
		 * Station row with map hit areas, raw and converted coordinates, exits with their POIs and
		 * its LINESTATIONDEST rows; guides and nodes are filled later on demand.
		 */
		public class Station {
			
			/**
			 * Half the side of the square hit area around the dot, in the doubled map units.
			 */
			public static final int DOT_RADIUS = 40;
			
			public final int stationId;
			public final String stationName;
			public final String PinYin;
			public final String PinYinInitial;
			public final String firstPinYinInitial;
			public final float dotX;
			public final float dotY;
			public final float btnOriginX;
			public final float btnOriginY;
			public final float btnWidth;
			public final float btnHeight;
			public final double stationLat;
			public final double stationLong;
			public final double stationBaiduLat;
			public final double stationBaiduLong;
			
			public boolean isFirstInitial;
			public ArrayList<Exit> exits;
			public ArrayList<LineStationDest> stationLineStationDests;
			
			private ArrayList<StationGuide> stationGuides;
			private ArrayList<Node> stationAllNodes;
			
			public Station(SQLiteDatabase sqLiteDatabase, Cursor cursor, ArrayList<LineStationDest> allLineStationDests,
					Map<Integer, Poi> allPois) {
				
				this.stationId = cursor.getInt(cursor.getColumnIndexOrThrow("stationId"));
				this.stationName = cursor.getString(cursor.getColumnIndexOrThrow("stationName"));
				this.PinYin = cursor.getString(cursor.getColumnIndexOrThrow("PinYin"));
				this.PinYinInitial = cursor.getString(cursor.getColumnIndexOrThrow("PinYinInitial"));
				// Upper-cased first letter of PinYinInitial; when that is empty a random letter
				// from A to Z is used instead, so the value can differ between loads.
				this.firstPinYinInitial = !TextUtils.isEmpty(this.PinYinInitial) ? String.valueOf(this.PinYinInitial.toUpperCase().charAt(0)) : String.valueOf((char)('A' + Math.random() * 26));
				
				// Stored values are doubled, matching mapWidth and mapHeight.
				this.dotX = cursor.getFloat(cursor.getColumnIndexOrThrow("dotX")) * 2;
				this.dotY = cursor.getFloat(cursor.getColumnIndexOrThrow("dotY")) * 2;
				this.btnOriginX = cursor.getFloat(cursor.getColumnIndexOrThrow("btnOriginX")) * 2;
				this.btnOriginY = cursor.getFloat(cursor.getColumnIndexOrThrow("btnOriginY")) * 2;
				this.btnWidth = cursor.getFloat(cursor.getColumnIndexOrThrow("btnWidth")) * 2;
				this.btnHeight = cursor.getFloat(cursor.getColumnIndexOrThrow("btnHeight")) * 2;
				
				this.stationLat = cursor.getDouble(cursor.getColumnIndexOrThrow("stationLat"));
				this.stationLong = cursor.getDouble(cursor.getColumnIndexOrThrow("stationLong"));
				
				CoordinateConverter coordinateConverter = new CoordinateConverter();
				coordinateConverter.from(CoordinateConverter.CoordType.COMMON);
				coordinateConverter.coord(new LatLng(this.stationLat, this.stationLong));
				LatLng baiduGpsPoint = coordinateConverter.convert();
				this.stationBaiduLat = baiduGpsPoint.latitude;
				this.stationBaiduLong = baiduGpsPoint.longitude;
				
				// Runs on the database the caller still holds open; each Exit then runs its own
				// POI query on it.
				Cursor exitsCursor = sqLiteDatabase.rawQuery("SELECT * FROM EXITS WHERE stationId = " + this.stationId, null);
				this.exits = new ArrayList<CMData.Metro.Station.Exit>();
				
				while (exitsCursor.moveToNext()) {
					this.exits.add(new Exit(sqLiteDatabase, exitsCursor, allPois));
				}
				exitsCursor.close();
				
				this.stationLineStationDests = new ArrayList<LineStationDest>();
				// Keeps this station's rows from the shared list; the stable sort by lineId keeps
				// table order among rows of the same line.
				for (LineStationDest tempLineStationDest : allLineStationDests) {
					if (tempLineStationDest.stationId == this.stationId) this.stationLineStationDests.add(tempLineStationDest);
				}
				
				Collections.sort(this.stationLineStationDests, new Comparator<LineStationDest>() {
					@Override
					public int compare(LineStationDest lhs, LineStationDest rhs) {
						return lhs.lineId > rhs.lineId ? 1 : lhs.lineId < rhs.lineId ? -1 : 0;
					}
				});
				
				// Guides load lazily on the first getStationGuides call, and nodes fill lazily in
				// getAllNodes.
				this.stationGuides = null;
				this.stationAllNodes = new ArrayList<Node>();
			}
			
			/**
			 * Hit test in doubled map units: inside the button rectangle or inside the square
			 * around the dot, borders included.
			 */
			public boolean isPointWithin(int x, int y) {
				return this.isPointWithinRectangle(x, y) || this.isPointWithinDot(x, y);
			}
			
			public boolean isPointWithinRectangle(int x, int y) {
				return x >= this.btnOriginX && x <= this.btnOriginX + this.btnWidth && y >= this.btnOriginY && y <= this.btnOriginY + this.btnHeight;
			}
			
			/**
			 * Square, not circular: a dot at (200, 300) accepts x from 160 to 240 and y from 260
			 * to 340.
			 */
			public boolean isPointWithinDot(int x, int y) {
				return x >= this.dotX - DOT_RADIUS && x <= this.dotX + DOT_RADIUS && y >= this.dotY - DOT_RADIUS && y <=  this.dotY + DOT_RADIUS;
			}
			
			/**
			 * Fills the cached list from the node map on the first call; a station with no nodes
			 * keeps an empty list and rescans on every call. Order follows HashMap iteration, not
			 * indexPosition.
			 */
			public ArrayList<Node> getAllNodes() {

				if (this.stationAllNodes.isEmpty()) {
					for (Map.Entry<Integer, Node> nodeEntry : nodes.entrySet()) {
						if (nodeEntry.getValue().stationId == this.stationId) this.stationAllNodes.add(nodeEntry.getValue());
					}
				}
				return this.stationAllNodes;
			}
			
			/**
			 * Reads STATIONGUIDES once and caches the list; when the database file is missing the
			 * field stays null, null is returned and the next call tries again.
			 */
			public ArrayList<StationGuide> getStationGuides() {
				
				if (this.stationGuides == null) {
					
					SQLiteDatabase sqLiteDatabase = getMetroSQLite();
					if (sqLiteDatabase != null) {
						
						Cursor stationGuideCursor = sqLiteDatabase.rawQuery("SELECT * FROM STATIONGUIDES WHERE stationId = " + this.stationId, null);
						this.stationGuides = new ArrayList<CMData.Metro.Station.StationGuide>();
						while (stationGuideCursor.moveToNext()) {
							this.stationGuides.add(new StationGuide(stationGuideCursor));
						}
						
						stationGuideCursor.close();
						sqLiteDatabase.close();
					}
				}
				return this.stationGuides;
			}
			
			/**
			 * Looks only at neighbouring pairs in getAllNodes order, and only in the direction i
			 * to i+1, returning true for the first such edge flagged isTransfer; fewer than two
			 * nodes gives false.
			 */
			public boolean isTransfer() {
				
				getAllNodes();
				if (this.stationAllNodes.size() > 1) {
					
					for (int i = 0; i < this.stationAllNodes.size(); i++) {
						
						if (i < this.stationAllNodes.size() - 1) {
							
							Node node0 = this.stationAllNodes.get(i);
							Node node1 = this.stationAllNodes.get(i + 1);
							Edge edge = edges.get(new EdgeKey(node0.nodeId, node1.nodeId));
							if (edge != null && edge.isTransfer) return true;
						}
					}
				} else {
					return false;
				}
				return false;
			}
			
			/**
			 * True only for a station with exactly one node whose line is marked isAirport.
			 */
			public boolean isJustAirport() {
				return this.getAllNodes().size() == 1 ? lines.get(this.stationAllNodes.get(0).lineId).isAirport : false;
			}
			
			/**
			 * Checks only the first guide's type against "toilet"; an empty guide list gives
			 * false.
			 */
			public boolean hasToilet() {
				getStationGuides();
				return !this.stationGuides.isEmpty() ? "toilet".equals(this.stationGuides.get(0).type) : false;
			}
			
			/**
			 * A strictly smaller distance wins, so among equal distances the earlier exit in the
			 * list is kept; no exits gives null.
			 */
			public Exit getNearestExit(double latitude, double longitude) {
				
				double minDistance = Double.MAX_VALUE;
				Exit mNearestExit = null;
				for (Exit exit : this.exits) {
					
					double distance = TCUtil.getDistance(latitude, longitude, exit.latitude, exit.longitude);
					if (minDistance > distance) {
						
						minDistance = distance;
						mNearestExit = exit;
					}
				}
				
				return mNearestExit;
			}
			
			/**
			 * Station exit with its coordinates and the POIs listed for it in EXITSPOIs.
			 */
			public class Exit {
				
				public int exitId;
				public String exitName;
				public double latitude;
				public double longitude;
				public ArrayList<Poi> pois;
				
				public Exit(SQLiteDatabase sqLiteDatabase, Cursor exitCursor, Map<Integer, Poi> allPois) {
					
					this.exitId = exitCursor.getInt(exitCursor.getColumnIndex("exitId"));
					this.exitName = exitCursor.getString(exitCursor.getColumnIndex("exitName"));
					this.latitude = exitCursor.getDouble(exitCursor.getColumnIndex("latitude"));
					this.longitude = exitCursor.getDouble(exitCursor.getColumnIndex("longitude"));
					
					// Each poiId is resolved through allPois; an id missing from the map adds a
					// null entry.
					Cursor poiCursor = sqLiteDatabase.rawQuery("SELECT poiId FROM EXITSPOIs WHERE EXITSPOIs.exitId = " + this.exitId, null);
					this.pois = new ArrayList<Poi>();
					while (poiCursor.moveToNext()) {
						this.pois.add(allPois.get(poiCursor.getInt(poiCursor.getColumnIndex("poiId"))));
					}
					poiCursor.close();
				}
			}
			
			/**
			 * One STATIONGUIDES row; hasToilet compares type against "toilet".
			 */
			public class StationGuide {
				
				public int id;
				public String type;
				public String info;
				
				public StationGuide(Cursor cursor) {
					
					this.id = cursor.getInt(cursor.getColumnIndex("id"));
					this.type = cursor.getString(cursor.getColumnIndex("type"));
					this.info = cursor.getString(cursor.getColumnIndex("info"));
				}
			}
		}
		
		/**
		 * Node on one line at one station; value and preNode are mutable per-search state, and
		 * compareTo orders nodes by value ascending.
		 */
		public class Node implements Comparable<Node> {
			
			public static final int VIRTUAL_START_NODE_ID = -7;
			public static final int VIRTUAL_END_NODE_ID = -77;
			
			public final int nodeId;
			public final int indexPosition;
			public final int lineId;
			public final int stationId;
			public final int specialRate;
			public final int specialNode;
			
			/**
			 * Kept on nodes shared through the Metro's map, so resetDjisktra must run on them
			 * before another search reuses them.
			 */
			public int value;
			public Node preNode;
			
			public Node(int nodeId, int indexPosition, int lineId, int stationId, int specialRate, int specialNode) {
				
				this.nodeId = nodeId;
				this.indexPosition = indexPosition;
				this.lineId = lineId;
				this.stationId = stationId;
				this.specialRate = specialRate;
				this.specialNode = specialNode;
				
				resetDjisktra();
			}
			
			public Node(Cursor cursor) {
				
				this.nodeId = cursor.getInt(cursor.getColumnIndexOrThrow("nodeId"));
				this.indexPosition = cursor.getInt(cursor.getColumnIndexOrThrow("indexPosition"));
				this.lineId = cursor.getInt(cursor.getColumnIndexOrThrow("lineId"));
				this.stationId = cursor.getInt(cursor.getColumnIndexOrThrow("stationId"));
				this.specialRate = cursor.getInt(cursor.getColumnIndexOrThrow("specialRate"));
				this.specialNode = cursor.getInt(cursor.getColumnIndexOrThrow("specialNode"));
				
				resetDjisktra();
			}

			@Override
			public int compareTo(Node another) {
				return this.value - another.value;
			}
			
			/**
			 * Sets value to Integer.MAX_VALUE and clears preNode; both constructors call it, so
			 * new nodes start in the reset state.
			 */
			public void resetDjisktra() {
				value = Integer.MAX_VALUE;
				preNode = null;
			}
		}
	}
}
