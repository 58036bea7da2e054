/*
 * Shows the user's favourite and history lists of metro stations, routes and main-page details in
 * one list with two tabs, and owns the SQLite tables behind them. The static helpers need only a
 * Context. Each one opens the private user database, creates the history or favourite table from a
 * shared statement if it is missing, runs its queries or writes for the current metro, and closes
 * the database again. The fragment's adapter loads one table on a background task whenever a tab
 * is chosen or the fragment resumes. It marks history rows that equal a favourite by value and
 * drops rows whose stations are missing from the current metro's station map. Item clicks open a
 * station, route, POI or main-page detail screen, and long clicks and the clear button delete rows
 * after a confirmation.
 */
package com.tc.cm.fragment;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.tc.TCFragment;
import com.tc.TCTrackAgent;
import com.tc.TCUtil;
import com.tc.TCWebViewActivity;
import com.tc.cm.CMApplication;
import com.tc.cm.CMData;
import com.tc.cm.CMFragmentActivity;
import com.tc.cm.GoogleAnalyticsAgent;
import com.tc.cm.activity.CMRouteActivity;
import com.tc.cm.activity.CMStationActivity;
import com.tc.cm.activity.CMWebAppActivity;
import com.tc.cm.hk.R;
import com.tc.view.TCImageView;

import java.util.ArrayList;

public class CMRightFragment extends TCFragment implements View.OnClickListener {
	/**
	 * Both tables are created from the same statement resource with only the table name formatted
	 * in, so they share one column layout and CMFavHisDBData can read a row from either.
	 */
	private static final String TABLE_HISTORY = "history";
	private static final String TABLE_FAVORITE = "favorite";

	private View cm_right_favorite;
	private View cm_right_history;
	private TextView cm_right_clear;
	private ListView cm_right_listview;
	private ImageView cm_right_empty;

	/**
	 * Cast once in onCreateView; the helpers, dialogs, intents and background tasks below all use
	 * it as their Context.
	 */
	private CMFragmentActivity hostActivity;
	/**
	 * Its isFavOrHis flag decides which tab is active, and its currentFavHisDBDatas is the list
	 * the click handlers index by position.
	 */
	private RightAdapter rightAdapter;
	/**
	 * Captured when the view is created; station ids stored in rows are looked up in its stations
	 * map, both for rendering and when opening a route.
	 */
	private CMData.Metro metro;

	// Adds the category and POI columns to tables created without them
	public static void checkCategory(Context context) {
		// Each table is first created if missing, then probed with a LIMIT 0 query, which returns
		// no rows but still reports the column count. A table reporting fewer than 16 columns gets
		// all four added columns, so one reporting 12 ends at 16 and a later call adds nothing.
		// The test is on the count only, not on which columns exist.
		SQLiteDatabase sqLiteDatabase = context.openOrCreateDatabase(
				CMData.CM_USER_DB_ROOT, Context.MODE_PRIVATE, null);
		sqLiteDatabase.execSQL(context.getString(
				R.string.cm_db_right_table_create_if_not_exists, TABLE_HISTORY));
		Cursor cursor = sqLiteDatabase.rawQuery("SELECT * FROM "
				+ TABLE_HISTORY + " LIMIT 0", null);
		if (cursor.getColumnCount() < 16) {
			sqLiteDatabase
					.execSQL(String
							.format("ALTER TABLE %1$s ADD COLUMN station0Category VARCHAR(50) DEFAULT ''",
									TABLE_HISTORY));
			sqLiteDatabase
					.execSQL(String
							.format("ALTER TABLE %1$s ADD COLUMN station1Category VARCHAR(50) DEFAULT ''",
									TABLE_HISTORY));
			sqLiteDatabase
					.execSQL(String.format(
							"ALTER TABLE %1$s ADD COLUMN poi0Id INTEGER DEFAULT 0",
							TABLE_HISTORY));
			sqLiteDatabase
					.execSQL(String.format(
							"ALTER TABLE %1$s ADD COLUMN poi1Id INTEGER DEFAULT 0",
							TABLE_HISTORY));
		}
		cursor.close();
		sqLiteDatabase.execSQL(context.getString(
				R.string.cm_db_right_table_create_if_not_exists,
				TABLE_FAVORITE));
		// Same probe and column additions for the favourite table, on the same open database.
		cursor = sqLiteDatabase.rawQuery("SELECT * FROM " + TABLE_FAVORITE
				+ " LIMIT 0", null);
		if (cursor.getColumnCount() < 16) {
			sqLiteDatabase
					.execSQL(String
							.format("ALTER TABLE %1$s ADD COLUMN station0Category VARCHAR(50) DEFAULT ''",
									TABLE_FAVORITE));
			sqLiteDatabase
					.execSQL(String
							.format("ALTER TABLE %1$s ADD COLUMN station1Category VARCHAR(50) DEFAULT ''",
									TABLE_FAVORITE));
			sqLiteDatabase
					.execSQL(String.format(
							"ALTER TABLE %1$s ADD COLUMN poi0Id INTEGER DEFAULT 0",
							TABLE_FAVORITE));
			sqLiteDatabase
					.execSQL(String.format(
							"ALTER TABLE %1$s ADD COLUMN poi1Id INTEGER DEFAULT 0",
							TABLE_FAVORITE));
		}
		cursor.close();
		sqLiteDatabase.close();
	}

	/**
	 * Returns the id of the first favourite row that the station query matches for the current
	 * metro, or 0 when nothing matches, so a caller can read 0 as "not a favourite". The name and
	 * category pass through TCUtil.getString4Save, as they do on insert, so the lookup formats the
	 * same values that were stored.
	 */
	public static int getStationFavoriteId(Context context, String stationName,
			int stationId, String category, int poiId) {
		SQLiteDatabase sqLiteDatabase = context.openOrCreateDatabase(
				CMData.CM_USER_DB_ROOT, Context.MODE_PRIVATE, null);
		sqLiteDatabase.execSQL(context.getString(
				R.string.cm_db_right_table_create_if_not_exists,
				TABLE_FAVORITE));
		Cursor cursor = sqLiteDatabase.rawQuery(context.getString(
				R.string.cm_db_right_table_select_id_by_station, TABLE_FAVORITE,
				CMData.getInstance().getMetro().metroAppId, stationId,
				TCUtil.getString4Save(stationName),
				TCUtil.getString4Save(category), poiId), null);
		// moveToFirst on an empty result leaves the cursor after the last row, so the isAfterLast
		// check keeps favId at 0 for no match.
		cursor.moveToFirst();
		int favId = 0;
		if (!cursor.isAfterLast()) {
			favId = cursor.getInt(cursor.getColumnIndex("id"));
		}
		cursor.close();
		sqLiteDatabase.close();

		return favId;
	}

	/**
	 * Looks a plain station up by its id alone, with a null name and category and POI id 0.
	 */
	public static int getStationFavoriteId(Context context, int stationId) {
		return getStationFavoriteId(context, null, stationId, null, 0);
	}

	/**
	 * Inserts a station favourite with isStationOrRoute 1 and does not look for an existing row
	 * first. Station1 and route-type columns are left out of the insert and take the column
	 * defaults.
	 */
	public static void setStationFav(Context context, String stationName,
			int stationId, String category, double latitude, double longitude,
			int poiId) {
		SQLiteDatabase sqLiteDatabase = context.openOrCreateDatabase(
				CMData.CM_USER_DB_ROOT, Context.MODE_PRIVATE, null);
		sqLiteDatabase.execSQL(context.getString(
				R.string.cm_db_right_table_create_if_not_exists,
				TABLE_FAVORITE));
		ContentValues contentValues = new ContentValues();
		contentValues.put("isStationOrRoute", 1);
		contentValues.put("metroId", CMData.getInstance().getMetro().metroAppId);
		contentValues.put("station0Id", stationId);
		contentValues.put("station0Latitude", latitude);
		contentValues.put("station0Longitude", longitude);
		contentValues.put("station0Name", TCUtil.getString4Save(stationName));
		contentValues.put("station0Category", TCUtil.getString4Save(category));
		contentValues.put("poi0Id", poiId);
		sqLiteDatabase.insert(TABLE_FAVORITE, null, contentValues);
		sqLiteDatabase.close();
	}

	public static void setStationFav(Context context, int stationId) {
		setStationFav(context, null, stationId, null, 0, 0, 0);
	}

	/**
	 * Records a station visit. Every history row the station query matches is deleted by its id
	 * first and then a new row is inserted, so repeated visits leave one row for that station.
	 */
	public static void insertStationIntoHis(Context context, String stationName,
			int stationId, String category, double latitude, double longitude,
			int poiId) {
		SQLiteDatabase sqLiteDatabase = context.openOrCreateDatabase(
				CMData.CM_USER_DB_ROOT, Context.MODE_PRIVATE, null);
		sqLiteDatabase.execSQL(context.getString(
				R.string.cm_db_right_table_create_if_not_exists, TABLE_HISTORY));
		Cursor cursor = sqLiteDatabase.rawQuery(context.getString(
				R.string.cm_db_right_table_select_id_by_station, TABLE_HISTORY,
				CMData.getInstance().getMetro().metroAppId, stationId,
				TCUtil.getString4Save(stationName),
				TCUtil.getString4Save(category), poiId), null);
		while (cursor.moveToNext()) {
			sqLiteDatabase.execSQL(context.getString(
					R.string.tc_db_delete_item_by_id, TABLE_HISTORY, cursor
							.getInt(cursor.getColumnIndex("id"))));
		}
		cursor.close();
		ContentValues contentValues = new ContentValues();
		contentValues.put("isStationOrRoute", 1);
		contentValues.put("metroId", CMData.getInstance().getMetro().metroAppId);
		contentValues.put("station0Id", stationId);
		contentValues.put("station0Latitude", latitude);
		contentValues.put("station0Longitude", longitude);
		contentValues.put("station0Name", TCUtil.getString4Save(stationName));
		contentValues.put("station0Category", TCUtil.getString4Save(category));
		contentValues.put("poi0Id", poiId);
		sqLiteDatabase.insert(TABLE_HISTORY, null, contentValues);
		sqLiteDatabase.close();
	}

	public static void insertStationIntoHis(Context context, int stationId) {
		insertStationIntoHis(context, null, stationId, null, 0, 0, 0);
	}

	/**
	 * Same first-row-or-0 lookup as for stations, but through the route query. That query receives
	 * the route-type flag as 1 or 0 plus both endpoints' ids, names, categories and POI ids.
	 */
	public static int getRouteFavoriteId(Context context,
			boolean isMoreEffectOrLessExchange, int station0Id, int station1Id,
			String station0Name, String station1Name, String station0Category,
			String station1Category, int poi0Id, int poi1Id) {
		SQLiteDatabase sqLiteDatabase = context.openOrCreateDatabase(
				CMData.CM_USER_DB_ROOT, Context.MODE_PRIVATE, null);
		sqLiteDatabase.execSQL(context.getString(
				R.string.cm_db_right_table_create_if_not_exists,
				TABLE_FAVORITE));
		Cursor cursor = sqLiteDatabase
				.rawQuery(
						context.getString(
								R.string.cm_db_right_table_select_id_by_route,
								TABLE_FAVORITE,
								CMData.getInstance().getMetro().metroAppId,
								isMoreEffectOrLessExchange ? 1 : 0,
								station0Id,
								station1Id,
								TCUtil.getString4Save(station0Name),
								TCUtil.getString4Save(station1Name),
								TCUtil.getString4Save(station0Category),
								TCUtil.getString4Save(station1Category), poi0Id,
								poi1Id), null);
		cursor.moveToFirst();
		int favId = 0;
		if (!cursor.isAfterLast()) {
			favId = cursor.getInt(cursor.getColumnIndex("id"));
		}
		cursor.close();
		sqLiteDatabase.close();
		return favId;
	}

	/**
	 * Inserts a route favourite with isStationOrRoute 0. The boolean is stored as 1 or 0 because
	 * CMFavHisDBData reads it back with getInt() == 1.
	 */
	public static void setRouteFav(Context context,
			boolean isMoreEffectOrLessExchange, int station0Id, int station1Id,
			double station0Latitude, double station0Longitude,
			double station1Latitude, double station1Longitude,
			String station0Name, String station1Name, String station0Category,
			String station1Category, int poi0Id, int poi1Id) {
		SQLiteDatabase sqLiteDatabase = context.openOrCreateDatabase(
				CMData.CM_USER_DB_ROOT, Context.MODE_PRIVATE, null);
		sqLiteDatabase.execSQL(context.getString(
				R.string.cm_db_right_table_create_if_not_exists,
				TABLE_FAVORITE));
		ContentValues contentValues = new ContentValues();
		contentValues.put("isStationOrRoute", 0);
		contentValues.put("isMoreEffectOrLessExchange",
				isMoreEffectOrLessExchange ? 1 : 0);
		contentValues.put("metroId", CMData.getInstance().getMetro().metroAppId);
		contentValues.put("station0Id", station0Id);
		contentValues.put("station1Id", station1Id);
		contentValues.put("station0Latitude", station0Latitude);
		contentValues.put("station0Longitude", station0Longitude);
		contentValues.put("station1Latitude", station1Latitude);
		contentValues.put("station1Longitude", station1Longitude);
		contentValues.put("station0Name", TCUtil.getString4Save(station0Name));
		contentValues.put("station1Name", TCUtil.getString4Save(station1Name));
		contentValues.put("station0Category",
				TCUtil.getString4Save(station0Category));
		contentValues.put("station1Category",
				TCUtil.getString4Save(station1Category));
		contentValues.put("poi0Id", poi0Id);
		contentValues.put("poi1Id", poi1Id);
		sqLiteDatabase.insert(TABLE_FAVORITE, null, contentValues);
		sqLiteDatabase.close();
	}

	/**
	 * Same delete-matches-then-insert pattern as insertStationIntoHis, keyed on the whole route
	 * description, so one history row remains per distinct route.
	 */
	public static void insertRouteIntoHis(Context context,
			boolean isMoreEffectOrLessExchange, int station0Id, int station1Id,
			double station0Latitude, double station0Longitude,
			double station1Latitude, double station1Longitude,
			String station0Name, String station1Name, String station0Category,
			String station1Category, int poi0Id, int poi1Id) {
		SQLiteDatabase sqLiteDatabase = context.openOrCreateDatabase(
				CMData.CM_USER_DB_ROOT, Context.MODE_PRIVATE, null);
		sqLiteDatabase.execSQL(context.getString(
				R.string.cm_db_right_table_create_if_not_exists, TABLE_HISTORY));
		Cursor cursor = sqLiteDatabase
				.rawQuery(
						context.getString(
								R.string.cm_db_right_table_select_id_by_route,
								TABLE_HISTORY,
								CMData.getInstance().getMetro().metroAppId,
								isMoreEffectOrLessExchange ? 1 : 0,
								station0Id,
								station1Id,
								TCUtil.getString4Save(station0Name),
								TCUtil.getString4Save(station1Name),
								TCUtil.getString4Save(station0Category),
								TCUtil.getString4Save(station1Category), poi0Id,
								poi1Id), null);
		while (cursor.moveToNext()) {
			sqLiteDatabase.execSQL(context.getString(
					R.string.tc_db_delete_item_by_id, TABLE_HISTORY, cursor
							.getInt(cursor.getColumnIndex("id"))));
		}
		cursor.close();
		ContentValues contentValues = new ContentValues();
		contentValues.put("isStationOrRoute", 0);
		contentValues.put("isMoreEffectOrLessExchange",
				isMoreEffectOrLessExchange ? 1 : 0);
		contentValues.put("metroId", CMData.getInstance().getMetro().metroAppId);
		contentValues.put("station0Id", station0Id);
		contentValues.put("station1Id", station1Id);
		contentValues.put("station0Latitude", station0Latitude);
		contentValues.put("station0Longitude", station0Longitude);
		contentValues.put("station1Latitude", station1Latitude);
		contentValues.put("station1Longitude", station1Longitude);
		contentValues.put("station0Name", TCUtil.getString4Save(station0Name));
		contentValues.put("station1Name", TCUtil.getString4Save(station1Name));
		contentValues.put("station0Category",
				TCUtil.getString4Save(station0Category));
		contentValues.put("station1Category",
				TCUtil.getString4Save(station1Category));
		contentValues.put("poi0Id", poi0Id);
		contentValues.put("poi1Id", poi1Id);
		sqLiteDatabase.insert(TABLE_HISTORY, null, contentValues);
		sqLiteDatabase.close();
	}

	/**
	 * Unpacks a loaded row into the field-by-field overload. The row's id is not passed on, so the
	 * favourite is found by its content.
	 */
	public static void setNotFav(Context context,
			CMFavHisDBData cmFavHisDBData) {
		setNotFav(context, cmFavHisDBData.isMoreEffectOrLessExchange,
				cmFavHisDBData.station0Id, cmFavHisDBData.station1Id,
				cmFavHisDBData.station0Name, cmFavHisDBData.station1Name,
				cmFavHisDBData.station0Category,
				cmFavHisDBData.station1Category, cmFavHisDBData.poi0Id,
				cmFavHisDBData.poi1Id);
	}

	/**
	 * Removes favourites by content, not by id. A nonzero station1Id selects the route delete, and
	 * a zero one selects the station delete, which receives only the station0 values. For example
	 * a route from station 5 to station 9 takes the first branch. A row that isMainPageDetail
	 * accepts always has station1Id 0 and takes the second.
	 */
	public static void setNotFav(Context context,
			boolean isMoreEffectOrLessExchange, int station0Id, int station1Id,
			String station0Name, String station1Name, String station0Category,
			String station1Category, int poi0Id, int poi1Id) {
		SQLiteDatabase sqLiteDatabase = context.openOrCreateDatabase(
				CMData.CM_USER_DB_ROOT, Context.MODE_PRIVATE, null);
		sqLiteDatabase.execSQL(context.getString(
				R.string.cm_db_right_table_create_if_not_exists,
				TABLE_FAVORITE));
		if (station1Id != 0) {
			sqLiteDatabase
					.execSQL(context.getString(
							R.string.cm_db_right_table_delete_fav_by_route,
							CMData.getInstance().getMetro().metroAppId,
							isMoreEffectOrLessExchange ? 1 : 0, station0Id,
							station1Id, TCUtil.getString4Save(station0Name),
							TCUtil.getString4Save(station1Name),
							TCUtil.getString4Save(station0Category),
							TCUtil.getString4Save(station1Category), poi0Id,
							poi1Id));
		} else {
			sqLiteDatabase.execSQL(context.getString(
					R.string.cm_db_right_table_delete_fav_by_station, CMData
							.getInstance().getMetro().metroAppId, station0Id,
					TCUtil.getString4Save(station0Name),
					TCUtil.getString4Save(station0Category), poi0Id));
		}
		sqLiteDatabase.close();
	}

	/**
	 * Deletes one history row by its primary id; the long-click delete and getView's pruning of
	 * history rows use it.
	 */
	public static void deleteHisById(Context context, int id) {
		SQLiteDatabase sqLiteDatabase = context.openOrCreateDatabase(
				CMData.CM_USER_DB_ROOT, Context.MODE_PRIVATE, null);
		sqLiteDatabase.execSQL(context.getString(
				R.string.cm_db_right_table_create_if_not_exists, TABLE_HISTORY));
		sqLiteDatabase.execSQL(context.getString(
				R.string.tc_db_delete_item_by_id, TABLE_HISTORY, id));
		sqLiteDatabase.close();
	}

	/**
	 * Deletes every history row of one metro and leaves other metros' rows in place; the int is
	 * concatenated straight into the SQL.
	 */
	public static void deleteHisByMetroId(Context context, int metroId) {
		SQLiteDatabase sqLiteDatabase = context.openOrCreateDatabase(
				CMData.CM_USER_DB_ROOT, Context.MODE_PRIVATE, null);
		sqLiteDatabase.execSQL(context.getString(
				R.string.cm_db_right_table_create_if_not_exists, TABLE_HISTORY));
		sqLiteDatabase.execSQL("DELETE FROM " + TABLE_HISTORY
				+ " WHERE metroId = " + metroId);
		sqLiteDatabase.close();
	}

	/**
	 * History rows of the current metro, as read by the select_all_station query.
	 */
	public static ArrayList<CMFavHisDBData> getHisStaion(Context context) {
		return getAllStaion(context, true);
	}

	public static ArrayList<CMFavHisDBData> getFavStaion(Context context) {
		return getAllStaion(context, false);
	}

	/**
	 * hisOrFav true reads the history table and false the favourite table. Both tables are created
	 * first either way, and only the current metro's id is formatted into the query.
	 */
	private static ArrayList<CMFavHisDBData> getAllStaion(Context context,
			boolean hisOrFav) {
		SQLiteDatabase sqLiteDatabase = context.openOrCreateDatabase(
				CMData.CM_USER_DB_ROOT, Context.MODE_PRIVATE, null);
		sqLiteDatabase.execSQL(context.getString(
				R.string.cm_db_right_table_create_if_not_exists, TABLE_HISTORY));
		sqLiteDatabase.execSQL(context.getString(
				R.string.cm_db_right_table_create_if_not_exists,
				TABLE_FAVORITE));
		Cursor cursor = sqLiteDatabase.rawQuery(context.getString(
				R.string.cm_db_right_table_select_all_station,
				hisOrFav ? TABLE_HISTORY : TABLE_FAVORITE, CMData
						.getInstance().getMetro().metroAppId), null);
		ArrayList<CMFavHisDBData> allStations = new ArrayList<CMFavHisDBData>();
		while (cursor.moveToNext()) {
			allStations.add(new CMFavHisDBData(cursor));
		}
		cursor.close();
		sqLiteDatabase.close();

		return allStations;
	}

	/**
	 * Stores a main-page detail as a station-shaped favourite: station0Id 0, the detail id in
	 * poi0Id, "S" or "L" in station0Category for slide or list, and the title in station0Name.
	 * These are the values isMainPageDetail tests, and the item click reads "S" back to rebuild
	 * the request. The title is stored as given, without getString4Save.
	 */
	public static void setMainPageDetailFav(Context context, int id,
			boolean isSlideOrList, String title) {
		SQLiteDatabase sqLiteDatabase = context.openOrCreateDatabase(
				CMData.CM_USER_DB_ROOT, Context.MODE_PRIVATE, null);
		sqLiteDatabase.execSQL(context.getString(
				R.string.cm_db_right_table_create_if_not_exists,
				TABLE_FAVORITE));
		ContentValues contentValues = new ContentValues();
		contentValues.put("isStationOrRoute", 1);
		contentValues.put("metroId", CMData.getInstance().getMetro().metroAppId);
		contentValues.put("station0Id", 0);
		contentValues.put("poi0Id", id);
		contentValues.put("station0Category", isSlideOrList ? "S" : "L");
		contentValues.put("station0Name", title);
		sqLiteDatabase.insert(TABLE_FAVORITE, null, contentValues);
		sqLiteDatabase.close();
	}

	/**
	 * Deletes the detail favourite selected by metro, "S"/"L" marker and detail id, the same
	 * triple that setMainPageDetailFav writes.
	 */
	public static void setMainPageDetailNotFav(Context context, int id,
			boolean isSlideOrList) {
		SQLiteDatabase sqLiteDatabase = context.openOrCreateDatabase(
				CMData.CM_USER_DB_ROOT, Context.MODE_PRIVATE, null);
		sqLiteDatabase.execSQL(context.getString(
				R.string.cm_db_right_table_create_if_not_exists,
				TABLE_FAVORITE));
		sqLiteDatabase
				.execSQL(context.getString(
						R.string.cm_db_right_table_delete_main_page_data_by_detail_id,
						CMData.getInstance().getMetro().metroAppId,
						isSlideOrList ? "S" : "L", id));
		sqLiteDatabase.close();
	}

	/**
	 * True when the detail query returns a first row whose poi0Id is nonzero. Only the metro id
	 * and the detail id are formatted into this query, not the slide or list marker.
	 */
	public static boolean isMainPageDetailFavorite(Context context, int id) {
		SQLiteDatabase sqLiteDatabase = context.openOrCreateDatabase(
				CMData.CM_USER_DB_ROOT, Context.MODE_PRIVATE, null);
		sqLiteDatabase.execSQL(context.getString(
				R.string.cm_db_right_table_create_if_not_exists,
				TABLE_FAVORITE));
		Cursor cursor = sqLiteDatabase
				.rawQuery(context.getString(
						R.string.cm_db_right_table_select_main_page_data_by_detail_id,
						CMData.getInstance().getMetro().metroAppId, id), null);
		cursor.moveToFirst();
		int detailId = 0;
		if (!cursor.isAfterLast()) {
			detailId = cursor.getInt(cursor
					.getColumnIndex("poi0Id"));
		}
		cursor.close();
		sqLiteDatabase.close();

		return detailId == 0 ? false : true;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated without a parent; the fragment framework attaches the returned view.
		View view = inflater.inflate(R.layout.fragment_right, null);
		cm_right_favorite = view.findViewById(R.id.cm_right_favorite);
		cm_right_favorite.setOnClickListener(this);
		cm_right_history = view.findViewById(R.id.cm_right_history);
		cm_right_history.setOnClickListener(this);
		cm_right_clear = (TextView) view.findViewById(R.id.cm_right_clear);
		cm_right_clear.setOnClickListener(this);
		cm_right_listview = (ListView) view
				.findViewById(R.id.cm_right_listview);
		cm_right_empty = (ImageView) view.findViewById(R.id.cm_right_empty);
		metro = CMData.getInstance().getMetro();
		// Cast to CMFragmentActivity because the background tasks and the item click use its
		// getCMProgressDialog().
		hostActivity = (CMFragmentActivity) getHostActivty();
		// The adapter starts in favourite mode with no list loaded. Rows first appear when
		// onResume calls setFavourite.
		rightAdapter = new RightAdapter();
		cm_right_listview.setAdapter(rightAdapter);
		cm_right_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Rows are taken from the adapter's current list by position, because getItem
				// always returns null.
				final CMFavHisDBData data = rightAdapter.currentFavHisDBDatas
						.get(position);
				final GoogleAnalyticsAgent gaAgent = new GoogleAnalyticsAgent(
						(CMApplication) getActivity().getApplication());
				// Station-shaped rows (including POIs and main-page details) go one way and routes
				// the other.
				if (data.isStationOrRoute) {
					// A nonzero poi0Id marks a POI or a main-page detail rather than a plain
					// station.
					if (data.poi0Id != 0) {
						if (data.isMainPageDetail()) {
							// The detail's action is fetched off the main thread while the host's
							// progress dialog is shown; the dialog is dismissed in onPostExecute
							// whatever the outcome.
							new AsyncTask<Void, Void, String>() {
								boolean isSlideOrList;

								@Override
								protected void onPreExecute() {
									super.onPreExecute();
									hostActivity.getCMProgressDialog().show();
								}

								@Override
								protected String doInBackground(Void... params) {
									// "S" in station0Category means slide, as written by
									// setMainPageDetailFav. The flag is kept in a field so
									// onPostExecute can build the intent with the same value.
									isSlideOrList = "S"
											.equals(data.station0Category);
									return CMMainFragment.getMainPageActionById(isSlideOrList,
											data.poi0Id);
								}

								@Override
								protected void onPostExecute(String result) {
									super.onPostExecute(result);
									gaAgent.onEvent("收藏页面", "收藏列表", "特价点击");
									hostActivity.getCMProgressDialog()
											.dismiss();
									// Either a null action or a null intent falls through to the
									// failure toast; only a built intent returns early.
									if (result != null) {
										Intent intent = CMMainFragment.getMainPageActionIntent(
												hostActivity, data.poi0Id,
												result, isSlideOrList);
										if (intent != null) {
											startActivity(intent);
											return;
										}
									}
									Toast.makeText(hostActivity, "获取收藏信息失败", Toast.LENGTH_SHORT)
											.show();
								}
							}.execute();
						} else {
							// Opens the web detail page. The URL is derived from the stored
							// category, and the POI id is passed as a string extra.
							startActivity(new Intent(hostActivity,
									CMWebAppActivity.class)
									.putExtra(CMWebAppActivity.KEY_IS_POI_DETAIL, true)
									.putExtra(
											TCWebViewActivity.INTENT_KEY_URL,
											CMWebAppActivity
													.getDetailURL(data.station0Category))
									.putExtra(CMWebAppActivity.KEY_POI_DETAIL_ID,
											String.valueOf(data.poi0Id)));
							gaAgent.onEvent("收藏页面", "收藏列表", "POI点击");
						}
					} else {
						// Plain station: only its id and the from-history flag go in the intent.
						startActivity(new Intent(hostActivity,
								CMStationActivity.class).putExtra(
								CMStationActivity.KEY_STATION_ID, data.station0Id).putExtra(
								CMStationActivity.KEY_IS_COMING_FROM_HIS, true));
						TCTrackAgent.onEvent("StationDetailPage", "source", "Bookmark");
						gaAgent.onEvent("收藏页面", "收藏列表", "站点点击");
					}
				} else {
					// Route rows put the whole route on the application object before starting
					// CMRouteActivity, since the intent carries only the from-history flag. The
					// endpoints' stations are looked up by id in the current metro.
					CMApplication cmApplication = (CMApplication) hostActivity
							.getApplication();
					cmApplication.setRoute(
							metro.stations.get(data.station0Id),
							data.station0Name, data.station0Category,
							data.poi0Id, data.station0Latitude,
							data.station0Longitude,
							metro.stations.get(data.station1Id),
							data.station1Name, data.station1Category,
							data.poi1Id, data.station1Latitude,
							data.station1Longitude,
							data.isMoreEffectOrLessExchange);
					startActivity(new Intent(hostActivity,
							CMRouteActivity.class).putExtra(
							CMRouteActivity.KEY_IS_COMING_FROM_HIS, true));
					gaAgent.onEvent("收藏页面", "收藏列表", "线路点击");
				}
				// A second tracking event names the tab the click came from, after whichever
				// screen was started.
				if(rightAdapter.isFavOrHis){
					TCTrackAgent.onEvent("BookmarkList");
				} else{
					TCTrackAgent.onEvent("BookmarkHistoryList");
				}
			}
		});
		cm_right_listview
				.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
					@Override
					public boolean onItemLongClick(
							AdapterView<?> parent, View view,
							int position, long id) {
						// Captured before the dialog opens, so the confirm handler deletes the row
						// that was pressed even if the list changes in between.
						final CMFavHisDBData data = rightAdapter.currentFavHisDBDatas
								.get(position);
						new AlertDialog.Builder(hostActivity)
								.setMessage("您确定要删除该条记录吗？")
								.setNegativeButton(android.R.string.cancel, null)
								.setPositiveButton(android.R.string.ok,
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												// remove(Object) relies on CMFavHisDBData.equals,
												// which also compares by value, so the first row
												// with the same content is removed from the list.
												rightAdapter.currentFavHisDBDatas
														.remove(data);
												if (rightAdapter.isFavOrHis) {
													setNotFav(hostActivity,
															data);
												} else {
													deleteHisById(hostActivity,
															data.id);
												}
												// When the last row goes, the active tab is reloaded
												// from the database so the empty-state image is
												// shown; otherwise a plain refresh is enough.
												if (rightAdapter.currentFavHisDBDatas
														.isEmpty()) {
													if (rightAdapter.isFavOrHis) {
														rightAdapter
																.setFavourite();
													} else {
														rightAdapter
																.setHistory();
													}
												} else {
													rightAdapter
															.notifyDataSetChanged();
												}
											}
										}).show();
						// Returning true consumes the long press, so no item click follows it.
						return true;
					}
				});
		// Syncs the tab highlight with the adapter's starting mode, which is favourites.
		cm_right_favorite.setSelected(rightAdapter.isFavOrHis);
		cm_right_history.setSelected(!rightAdapter.isFavOrHis);

		return view;
	}

	@Override
	public void onClick(View v) {
		// Tab clicks set both highlights before loading, so only one tab is shown selected.
		GoogleAnalyticsAgent gaAgent = new GoogleAnalyticsAgent(
				(CMApplication) getActivity().getApplication());
		switch (v.getId()) {
		case R.id.cm_right_favorite:
			cm_right_favorite.setSelected(true);
			cm_right_history.setSelected(false);
			rightAdapter.setFavourite();
			gaAgent.onEvent("收藏页面", "收藏");
			break;
		case R.id.cm_right_history:
			cm_right_favorite.setSelected(false);
			cm_right_history.setSelected(true);
			rightAdapter.setHistory();
			gaAgent.onEvent("收藏页面", "历史");
			TCTrackAgent.onEvent("BookmarkHistoryTab");
			break;
		case R.id.cm_right_clear:
			// Clearing affects only the current metro's history, then reloads the history tab,
			// which then shows the empty image and hides the clear button.
			new AlertDialog.Builder(hostActivity)
					.setMessage("确认清空历史记录？")
					.setNegativeButton(android.R.string.cancel, null)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									deleteHisByMetroId(hostActivity,
											metro.metroAppId);
									// The shown list is emptied at once; setHistory then reads the
									// cleared table again.
									rightAdapter.hisDatas.clear();
									rightAdapter.setHistory();
								}
							}).show();
			gaAgent.onEvent("收藏页面", "清空");
			TCTrackAgent.onEvent("BookmarkHistoryEmpty");
			break;
		default:
			break;
		}
	}

	/**
	 * One row of either table. Station-shaped rows use only the station0 and poi0 fields; routes
	 * use both endpoints.
	 */
	public static class CMFavHisDBData {
		public boolean isStationOrRoute;
		public boolean isMoreEffectOrLessExchange;
		public int station0Id;
		public int station1Id;
		public double station0Latitude;
		public double station0Longitude;
		public double station1Latitude;
		public double station1Longitude;
		public String station0Name;
		public String station1Name;
		public String station0Category;
		public String station1Category;
		public int poi0Id;
		public int poi1Id;
		public int id;
		/**
		 * Not a database column. setHistory sets it for history rows and the star button toggles
		 * it; it stays false for favourite rows.
		 */
		public boolean isFav;

		/**
		 * Columns are read by name, so the order of columns in the table does not matter. Booleans
		 * are stored as integers where 1 means true.
		 */
		public CMFavHisDBData(Cursor cursor) {
			this.id = cursor
					.getInt(cursor.getColumnIndex("id"));
			this.isStationOrRoute = cursor.getInt(cursor
					.getColumnIndex("isStationOrRoute")) == 1;
			this.isMoreEffectOrLessExchange = cursor
					.getInt(cursor
							.getColumnIndex("isMoreEffectOrLessExchange")) == 1;
			this.station0Id = cursor.getInt(cursor
					.getColumnIndex("station0Id"));
			this.station1Id = cursor.getInt(cursor
					.getColumnIndex("station1Id"));
			this.station0Latitude = cursor.getDouble(cursor
					.getColumnIndex("station0Latitude"));
			this.station0Longitude = cursor.getDouble(cursor
					.getColumnIndex("station0Longitude"));
			this.station1Latitude = cursor.getDouble(cursor
					.getColumnIndex("station1Latitude"));
			this.station1Longitude = cursor.getDouble(cursor
					.getColumnIndex("station1Longitude"));
			this.station0Name = cursor.getString(cursor
					.getColumnIndex("station0Name"));
			this.station1Name = cursor.getString(cursor
					.getColumnIndex("station1Name"));
			this.station0Category = cursor.getString(cursor
					.getColumnIndex("station0Category"));
			this.station1Category = cursor.getString(cursor
					.getColumnIndex("station1Category"));
			this.poi0Id = cursor.getInt(cursor
					.getColumnIndex("poi0Id"));
			this.poi1Id = cursor.getInt(cursor
					.getColumnIndex("poi1Id"));
		}

		/**
		 * Recognises rows written by setMainPageDetailFav. For example a row with station0Id 0,
		 * name "X", category "L" and poi0Id 42 passes. A POI row with a real station id fails, and
		 * so does any row with a second endpoint.
		 */
		public boolean isMainPageDetail() {
			return station0Id == 0 && station1Id == 0
					&& !TextUtils.isEmpty(station0Name)
					&& TextUtils.isEmpty(station1Name)
					&& !TextUtils.isEmpty(station0Category)
					&& TextUtils.isEmpty(station1Category) && poi0Id != 0
					&& poi1Id == 0;
		}

		@Override
		public boolean equals(Object o) {
			// Compares every stored value except id and isFav. This lets a history row equal the
			// favourite row with the same content, which setHistory uses to mark stars and
			// setNotFav relies on when deleting by content.
			boolean isValueEqual = false;
			if (o != null && o instanceof CMFavHisDBData) {
				CMFavHisDBData oData = (CMFavHisDBData) o;
				isValueEqual = isStationOrRoute == oData.isStationOrRoute
						&& isMoreEffectOrLessExchange == oData.isMoreEffectOrLessExchange
						&& station0Id == oData.station0Id
						&& station1Id == oData.station1Id
						&& station0Latitude == oData.station0Latitude
						&& station0Longitude == oData.station0Longitude
						&& station1Latitude == oData.station1Latitude
						&& station1Longitude == oData.station1Longitude
						&& station0Name.equals(oData.station0Name)
						&& station1Name.equals(oData.station1Name)
						&& station0Category.equals(oData.station0Category)
						&& station1Category.equals(oData.station1Category)
						&& poi0Id == oData.poi0Id
					&& poi1Id == oData.poi1Id;
			}
			// The identity check from Object comes first, so an instance always equals itself.
			return super.equals(o) || isValueEqual;
		}
	}

	/**
	 * Holds both tabs' lists and switches the list view between them. Loads run on AsyncTasks and
	 * swap currentFavHisDBDatas only in onPostExecute, on the main thread.
	 */
	private class RightAdapter extends BaseAdapter {
		/**
		 * Loaded by selectFav; in history mode it is used to mark which history rows are
		 * favourites.
		 */
		private ArrayList<CMFavHisDBData> favDatas;
		/**
		 * Null until the history tab is first loaded.
		 */
		private ArrayList<CMFavHisDBData> hisDatas;
		/**
		 * Points to either favDatas or hisDatas, never a copy, so removing from it removes from
		 * that tab's list.
		 */
		private ArrayList<CMFavHisDBData> currentFavHisDBDatas;
		/**
		 * True for the favourite tab, false for history.
		 */
		private boolean isFavOrHis;

		/**
		 * Starts on favourites with an empty list; getCount reports 0 until a load completes.
		 */
		public RightAdapter() {
			isFavOrHis = true;
			favDatas = new ArrayList<CMFavHisDBData>();
		}

		/**
		 * Hides the clear button, which only applies to history, and shows the progress dialog
		 * until the background read finishes.
		 */
		public void setFavourite() {
			isFavOrHis = true;
			cm_right_clear.setVisibility(View.INVISIBLE);
			((CMFragmentActivity) getActivity()).getCMProgressDialog().show();
			// Empties the list that may still be on screen; selectFav then replaces the field with
			// a new list.
			favDatas.clear();
			new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					SQLiteDatabase sqLiteDatabase = hostActivity
							.openOrCreateDatabase(CMData.CM_USER_DB_ROOT,
									Context.MODE_PRIVATE, null);
					selectFav(sqLiteDatabase);
					sqLiteDatabase.close();
					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					((CMFragmentActivity) getActivity()).getCMProgressDialog()
							.dismiss();
					// The list is swapped only after the read, then the view is scrolled to the
					// top and the empty image or the list is shown.
					currentFavHisDBDatas = favDatas;
					notifyDataSetChanged();
					cm_right_listview.setSelection(0);
					if (currentFavHisDBDatas.isEmpty()) {
						cm_right_empty
								.setImageResource(R.drawable.cm_right_no_favorite);
						cm_right_empty.setVisibility(View.VISIBLE);
						cm_right_listview.setVisibility(View.GONE);
					} else {
						cm_right_empty.setVisibility(View.GONE);
						cm_right_listview.setVisibility(View.VISIBLE);
					}
				}
			}.execute();
		}

		/**
		 * Runs on the worker thread with the caller's open database and leaves closing it to the
		 * caller.
		 */
		private void selectFav(SQLiteDatabase sqLiteDatabase) {
			sqLiteDatabase.execSQL(getString(
					R.string.cm_db_right_table_create_if_not_exists,
					TABLE_FAVORITE));
			Cursor cursor = sqLiteDatabase.rawQuery(getString(
					R.string.cm_db_right_table_select_all, TABLE_FAVORITE,
					CMData.getInstance().getMetro().metroAppId), null);
			// A new list rather than clearing the old one, so a list still referenced elsewhere is
			// not changed.
			favDatas = new ArrayList<CMFavHisDBData>();
			while (cursor.moveToNext()) {
				favDatas.add(new CMFavHisDBData(cursor));
			}
			cursor.close();
		}

		/**
		 * Loads history and, when needed, favourites in one background pass. Each history row's
		 * isFav is then set from the favourites.
		 */
		public void setHistory() {
			isFavOrHis = false;
			((CMFragmentActivity) getActivity()).getCMProgressDialog().show();
			new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					SQLiteDatabase sqLiteDatabase = hostActivity
							.openOrCreateDatabase(CMData.CM_USER_DB_ROOT,
									Context.MODE_PRIVATE, null);
					sqLiteDatabase.execSQL(getString(
							R.string.cm_db_right_table_create_if_not_exists,
							TABLE_HISTORY));
					// Favourites already in memory are reused; a null or empty list triggers a
					// fresh read, which onResume forces by clearing it.
					if (favDatas == null || favDatas.isEmpty()) {
						selectFav(sqLiteDatabase);
					}
					// History is read from the database on every load into a fresh list, so
					// stations and routes added since, and a "clear", always show.
					Cursor cursor = sqLiteDatabase.rawQuery(getString(
							R.string.cm_db_right_table_select_all,
							TABLE_HISTORY, CMData.getInstance()
									.getMetro().metroAppId), null);
					hisDatas = new ArrayList<CMFavHisDBData>();
					while (cursor.moveToNext()) {
						hisDatas.add(new CMFavHisDBData(cursor));
					}
					cursor.close();
					sqLiteDatabase.close();
					// contains() uses the value-based equals, so a history route whose stored
					// values all match a favourite's is shown starred.
					for (CMFavHisDBData hisDBData : hisDatas) {
						hisDBData.isFav = favDatas.contains(hisDBData);
					}

					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					((CMFragmentActivity) getActivity()).getCMProgressDialog()
							.dismiss();
					// The clear button becomes visible only when there is history to clear.
					currentFavHisDBDatas = hisDatas;
					notifyDataSetChanged();
					cm_right_listview.setSelection(0);
					if (currentFavHisDBDatas.isEmpty()) {
						cm_right_empty
								.setImageResource(R.drawable.cm_right_no_history);
						cm_right_empty.setVisibility(View.VISIBLE);
						cm_right_listview.setVisibility(View.GONE);
						cm_right_clear.setVisibility(View.INVISIBLE);
					} else {
						cm_right_empty.setVisibility(View.GONE);
						cm_right_listview.setVisibility(View.VISIBLE);
						cm_right_clear.setVisibility(View.VISIBLE);
					}
				}
			}.execute();
		}

		@Override
		public int getCount() {
			// Null-safe, because no list is assigned until the first load completes.
			return currentFavHisDBDatas == null ? 0 : currentFavHisDBDatas
					.size();
		}

		@Override
		public Object getItem(int position) {
			// Always null; the click handlers read currentFavHisDBDatas directly instead.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		/**
		 * One listener is shared by every row's star. The row is found from the position stored in
		 * the view's tag by getView.
		 */
		private View.OnClickListener favTagOnClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int position = (Integer) v.getTag();
				CMFavHisDBData data = currentFavHisDBDatas.get(position);
				// A starred row is removed by content; an unstarred one is inserted as a station
				// or route favourite according to its type. Only the row's flag and the database
				// change here.
				if (data.isFav) {
					setNotFav(hostActivity, data);
					data.isFav = false;
				} else {
					if (data.isStationOrRoute) {
						setStationFav(hostActivity, data.station0Name,
								data.station0Id, data.station0Category,
								data.station0Latitude, data.station0Longitude,
								data.poi0Id);
					} else {
						setRouteFav(hostActivity,
								data.isMoreEffectOrLessExchange,
								data.station0Id, data.station1Id,
								data.station0Latitude, data.station0Longitude,
								data.station1Latitude, data.station1Longitude,
								data.station0Name, data.station1Name,
								data.station0Category, data.station1Category,
								data.poi0Id, data.poi1Id);
					}
					data.isFav = true;
				}
				v.setSelected(data.isFav);
			}
		};

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled row views reuse their ViewHolder from the tag; a new view builds one, which
			// also attaches the star listener.
			ViewHolder viewHolder = null;
			if (convertView == null) {
				convertView = LayoutInflater.from(hostActivity).inflate(
						R.layout.layout_right_fragment_item, null);
				viewHolder = new ViewHolder(convertView);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			CMFavHisDBData favHisDBData = currentFavHisDBDatas.get(position);
			// The star is hidden on the favourite tab. On the history tab it shows the row's isFav
			// and records the current position for the shared listener.
			if (isFavOrHis) {
				viewHolder.right_item_fav_tag.setVisibility(View.GONE);
			} else {
				viewHolder.right_item_fav_tag.setVisibility(View.VISIBLE);
				viewHolder.right_item_fav_tag.setSelected(favHisDBData.isFav);
				viewHolder.right_item_fav_tag.setTag(position);
			}
			if (favHisDBData.isStationOrRoute) {
				viewHolder.right_item_route_layout.setVisibility(View.INVISIBLE);
				viewHolder.right_item_station_layout.setVisibility(View.VISIBLE);
				// Recycled views still hold the previous row's icons, so the icon row is emptied
				// before new ones are added.
				viewHolder.right_item_station_layout_lines.removeAllViews();
				CMData.Metro.Station station = metro.stations
						.get(favHisDBData.station0Id);
				// A station id missing from the current metro either is a main-page detail, shown
				// by its title with the sale icon, or is removed.
				if (station == null) {
					if (favHisDBData.isMainPageDetail()) {
						viewHolder.right_item_station_layout_name
								.setText(favHisDBData.station0Name);
						ImageView imageView = new ImageView(hostActivity);
						imageView.setImageResource(R.drawable.favourite_sale);
						viewHolder.right_item_station_layout_lines
								.addView(imageView);
					} else {
						// The row is deleted from its table and from the list while being drawn,
						// and the refresh redraws the remaining rows.
						if (isFavOrHis) {
							setNotFav(hostActivity, favHisDBData);
						} else {
							deleteHisById(hostActivity, favHisDBData.id);
						}
						currentFavHisDBDatas.remove(position);
						notifyDataSetChanged();
					}
				} else {
					// Without a category, one small icon per line serving the station is shown,
					// taken from each of the station's nodes.
					if (TextUtils.isEmpty(favHisDBData.station0Category)) {
						ArrayList<CMData.Metro.Node> allNodes = station
								.getAllNodes();
						for (CMData.Metro.Node node : allNodes) {
							TCImageView imageView = new TCImageView(hostActivity);
							imageView.setImageBitmap(metro
									.getLineSmallIcon(node.lineId));
							imageView
									.setPadding(
											0,
											0,
											getHostActivty().tcActivityAbstractClass
													.dp2px(5.0F), 0);
							viewHolder.right_item_station_layout_lines
									.addView(imageView);
							TCUtil.measureView(imageView);
							// Measured first so the corner radius can be half the measured height,
							// which makes the icon's ends fully round.
							imageView.setCornerRadius(imageView
									.getMeasuredHeight() / 2);
						}
					} else {
						// With a category, the icon is the drawable named "favourite_" plus the
						// category, looked up by name at run time, so category X needs a drawable
						// favourite_X.
						ImageView imageView = new ImageView(hostActivity);
						imageView.setImageResource(getResources()
								.getIdentifier("favourite_"
										+ favHisDBData.station0Category,
										"drawable",
										getHostActivty().getPackageName()));
						viewHolder.right_item_station_layout_lines
								.addView(imageView);
					}
					// The stored name wins; an empty one falls back to the metro's own station
					// name.
					if (TextUtils.isEmpty(favHisDBData.station0Name)) {
						viewHolder.right_item_station_layout_name
								.setText(station.stationName);
					} else {
						viewHolder.right_item_station_layout_name
								.setText(favHisDBData.station0Name);
					}
				}
			} else {
				viewHolder.right_item_route_layout.setVisibility(View.VISIBLE);
				viewHolder.right_item_station_layout.setVisibility(View.INVISIBLE);
				CMData.Metro.Station station0 = metro.stations
						.get(favHisDBData.station0Id);
				CMData.Metro.Station station1 = metro.stations
						.get(favHisDBData.station1Id);
				// A route needs both endpoints in the current metro; otherwise it is removed just
				// like an unknown station.
				if (station0 == null || station1 == null) {
					if (isFavOrHis) {
						setNotFav(hostActivity, favHisDBData);
					} else {
						deleteHisById(hostActivity, favHisDBData.id);
					}
					currentFavHisDBDatas.remove(position);
					notifyDataSetChanged();
				} else {
					if (TextUtils.isEmpty(favHisDBData.station0Name)) {
						viewHolder.right_item_route_layout_start
								.setText(station0.stationName);
					} else {
						viewHolder.right_item_route_layout_start
								.setText(favHisDBData.station0Name);
					}
					if (TextUtils.isEmpty(favHisDBData.station1Name)) {
						viewHolder.right_item_route_layout_end
								.setText(station1.stationName);
					} else {
						viewHolder.right_item_route_layout_end
								.setText(favHisDBData.station1Name);
					}
					// The tag icon shows which route option was saved, chosen by the stored
					// boolean.
					viewHolder.right_item_route_layout_tag
							.setImageResource(favHisDBData.isMoreEffectOrLessExchange ? R.drawable.cm_right_more_effect
									: R.drawable.cm_right_less_exchange);
				}
			}

			return convertView;
		}

		/**
		 * Looks up each subview once per inflated row and stores itself as the view's tag so
		 * getView can reuse it.
		 */
		private class ViewHolder {
			View right_item_fav_tag;
			View right_item_station_layout;
			TextView right_item_station_layout_name;
			LinearLayout right_item_station_layout_lines;
			View right_item_route_layout;
			TextView right_item_route_layout_start;
			TextView right_item_route_layout_end;
			ImageView right_item_route_layout_tag;

			public ViewHolder(View convertView) {
				right_item_fav_tag = convertView
						.findViewById(R.id.right_item_fav_tag);
				// The star listener is attached here, once per inflated view. Which row it acts on
				// comes from the tag getView sets.
				right_item_fav_tag.setOnClickListener(favTagOnClickListener);
				right_item_station_layout = convertView
						.findViewById(R.id.right_item_station_layout);
				right_item_station_layout_name = (TextView) convertView
						.findViewById(R.id.right_item_station_layout_name);
				right_item_station_layout_lines = (LinearLayout) convertView
						.findViewById(R.id.right_item_station_layout_lines);
				right_item_route_layout = convertView
						.findViewById(R.id.right_item_route_layout);
				right_item_route_layout_start = (TextView) convertView
						.findViewById(R.id.right_item_route_layout_start);
				right_item_route_layout_end = (TextView) convertView
						.findViewById(R.id.right_item_route_layout_end);
				right_item_route_layout_tag = (ImageView) convertView
						.findViewById(R.id.right_item_route_layout_tag);
				convertView.setTag(this);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Both tabs reload on every resume, and this is also where the first load happens, since
		// onCreateView loads nothing.
		if(rightAdapter.isFavOrHis){
			rightAdapter.setFavourite(); 
		} else{
			// Clearing the favourites makes setHistory reread them, so the star marks reflect
			// favourites changed on other screens. setHistory rereads the history too.
			if(rightAdapter.favDatas!=null)
				rightAdapter.favDatas.clear();
			rightAdapter.setHistory(); 
		}
	}
}
