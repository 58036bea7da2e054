/*
 * Keeps the operations notices of the current city in a singleton. refresh fetches only notices
 * newer than the highest stored id on a worker thread and writes them to a local SQLite database.
 * It then reloads the city's list on the UI thread and counts the unread items. Read state sits in
 * a second table joined on id, so fetching a notice again does not lose it. initContext must run
 * before anything touches the database; without a context, refresh reports failure and lookups see
 * only the in-memory list. Database access is serialised on the instance monitor, and each
 * operation opens and closes its own connection.
 */
package com.tc.cm;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;

import com.tc.TCStatusListener;
import com.tc.cm.hk.R;
import com.tc.net.TCNetUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 运营通告（站内广播）：按城市从服务器取回新的，存在本地数据库，记录已读
 */
public class CMOperationsNotice {

	private static final String DB_NAME = "operations_notice";

	/**
	 * 服务器上的通告
	 */
	private static final String TABLE_NOTICE = "OPERATIONS_NOTICE";

	/**
	 * 本地的阅读状态
	 */
	private static final String TABLE_NOTICE_INFO = "OPERATIONS_NOTICE_INFO";

	/**
	 * 城市id， 回复 {"status":"OK","notices":[{id, metroId, title, content, time, important, thumbUrl, action}]}
	 */
	private static final String NOTICE_URL = CMData.TC_SERVER_RESTSVCS + "notices?metroId=%1$d";

	/**
	 * 只要本地最新一条之后的
	 */
	private static final String NOTICE_URL_SINCE = NOTICE_URL + "&since=%2$d";

	/**
	 * Created lazily. getInstance is synchronized, so concurrent first calls share one instance.
	 */
	private static CMOperationsNotice cmOperationsNotice;

	/**
	 * Holds the application context only, so a static reference here does not keep an activity
	 * alive.
	 */
	private Context context;

	/**
	 * The city whose notices operationsNoticeDatas holds. refresh compares against it to ignore
	 * results for a city that was switched away from.
	 */
	private int currentMetroId;

	private Handler uiHandler = new Handler(Looper.getMainLooper());

	/**
	 * 当前城市的通告， 最新的在前
	 */
	public List<OperationsNoticeData> operationsNoticeDatas = new ArrayList<OperationsNoticeData>();

	/**
	 * Recomputed from isRead after each refresh of the current city, and zeroed by setAllRead and
	 * release.
	 */
	public int unReadCount;

	public static synchronized CMOperationsNotice getInstance() {
		if (cmOperationsNotice == null) {
			cmOperationsNotice = new CMOperationsNotice();
		}
		return cmOperationsNotice;
	}

	public void initContext(Context context) {
		this.context = context.getApplicationContext();
	}

	/**
	 * 新版本第一次运行时删除旧的数据库
	 */
	public void deleteOldDB() {
		context.deleteDatabase(DB_NAME);
	}

	public void setCurrentMetroId(int metroId) {
		currentMetroId = metroId;
	}

	/**
	 * 后台取回当前城市的通告， 回调在UI线程， status 为 true 时 operationsNoticeDatas 不为空
	 */
	public void refresh(final TCStatusListener tcStatusListener) {
		// The id is captured before the thread starts, so the fetch uses the city that was current
		// at call time even if it changes meanwhile.
		final int metroId = currentMetroId;
		new Thread() {
			@Override
			public void run() {
				final boolean fetched = context != null && fetch(metroId);
				uiHandler.post(new Runnable() {
					@Override
					public void run() {
						// If the city changed during the fetch, the new rows stay in the database
						// but the in-memory list and count are left alone, and the listener gets
						// false.
						boolean isCurrent = metroId == currentMetroId;
						// 在UI线程读出， 与 setAllRead 先后分明
						List<OperationsNoticeData> datas = context != null ? load(metroId)
								: new ArrayList<OperationsNoticeData>();
						if (isCurrent) {
							operationsNoticeDatas = datas;
							unReadCount = 0;
							for (OperationsNoticeData operationsNoticeData : datas) {
								if (operationsNoticeData.isRead == 0) {
									unReadCount++;
								}
							}
						}
						if (tcStatusListener != null) {
							// true needs all three conditions: the fetch succeeded, the city is
							// still current, and at least one notice is stored. A fetch that
							// brings nothing new still reports true when older notices exist.
							tcStatusListener.onTCStatus(fetched && isCurrent && !datas.isEmpty(), null);
						}
					}
				});
			}
		}.start();
	}

	/**
	 * 退出时释放内存中的通告
	 */
	public void release() {
		// A new list is assigned instead of calling clear(), so a list reference handed out
		// earlier keeps its contents.
		operationsNoticeDatas = new ArrayList<OperationsNoticeData>();
		unReadCount = 0;
	}

	public void setAllRead() {
		for (OperationsNoticeData operationsNoticeData : operationsNoticeDatas) {
			operationsNoticeData.isRead = 1;
		}
		unReadCount = 0;
		if (context != null) {
			synchronized (this) {
				SQLiteDatabase db = openDB();
				// One statement marks every stored notice of the current city as read, including
				// notices not loaded into memory.
				db.execSQL("INSERT OR REPLACE INTO " + TABLE_NOTICE_INFO + " (id, isRead) SELECT id, 1 FROM " + TABLE_NOTICE
						+ " WHERE metroId = ?", new Object[] { currentMetroId });
				db.close();
			}
		}
	}

	/**
	 * @return 没有时为null
	 */
	public OperationsNoticeData getOperationsNoticeDataById(int id) {
		// Memory is checked first. The database fallback searches by id alone, so it can also find
		// a notice of another city.
		for (OperationsNoticeData operationsNoticeData : operationsNoticeDatas) {
			if (operationsNoticeData.id == id) {
				return operationsNoticeData;
			}
		}
		if (context == null) {
			return null;
		}
		List<OperationsNoticeData> datas = query("n.id = ?", new String[] { String.valueOf(id) });
		return datas.isEmpty() ? null : datas.get(0);
	}

	private SQLiteDatabase openDB() {
		SQLiteDatabase db = context.openOrCreateDatabase(DB_NAME, Context.MODE_PRIVATE, null);
		// The tables are created if missing on every open, so no first-run step is needed. The SQL
		// lives in string resources.
		db.execSQL(context.getString(R.string.cm_db_table_operations_notice_create_if_not_exists));
		db.execSQL(context.getString(R.string.cm_db_table_operations_notice_info_create_if_not_exists));
		return db;
	}

	/**
	 * 取回本地最新一条之后的通告存入数据库
	 */
	private boolean fetch(int metroId) {
		int since = 0;
		synchronized (this) {
			SQLiteDatabase db = openDB();
			Cursor cursor = db.rawQuery("SELECT MAX(id) FROM " + TABLE_NOTICE + " WHERE metroId = ?",
					new String[] { String.valueOf(metroId) });
			// MAX over no rows still returns one row holding NULL, which getInt reads as 0, so a
			// city with no stored notices fetches everything.
			if (cursor.moveToFirst()) {
				since = cursor.getInt(0);
			}
			cursor.close();
			db.close();
		}
		// The lock is released before the network call, so UI-thread reads are not blocked while
		// waiting. For example, a stored maximum id of 42 for city 3 gives the URL with
		// metroId=3&since=42.
		String result = TCNetUtil.httpGet2String(since == 0 ? String.format(NOTICE_URL, metroId)
				: String.format(NOTICE_URL_SINCE, metroId, since), null, true);
		if (result == null) {
			return false;
		}
		try {
			JSONObject jsonObject = new JSONObject(result);
			if (!"OK".equals(jsonObject.optString("status"))) {
				return false;
			}
			// getJSONArray throws when "notices" is missing, and that is reported as a failed
			// fetch. An entry without an id throws inside the transaction, so endTransaction rolls
			// back and nothing from this reply is stored.
			JSONArray notices = jsonObject.getJSONArray("notices");
			synchronized (this) {
				SQLiteDatabase db = openDB();
				db.beginTransaction();
				try {
					for (int i = 0; i < notices.length(); i++) {
						JSONObject notice = notices.getJSONObject(i);
						ContentValues values = new ContentValues();
						values.put("id", notice.getInt("id"));
						// metroId comes from the request, not from the notice JSON.
						values.put("metroId", metroId);
						values.put("title", notice.optString("title"));
						values.put("content", notice.optString("content"));
						values.put("time", notice.optInt("time"));
						values.put("important", notice.optInt("important"));
						values.put("thumbUrl", notice.optString("thumbUrl"));
						values.put("lineId", notice.optInt("lineId"));
						values.put("stationId", notice.optInt("stationId"));
						values.put("action", notice.optString("action"));
						// CONFLICT_REPLACE overwrites a row that clashes on a unique key, so a
						// notice sent again replaces the stored copy. Its read state lives in the
						// other table and is kept.
						db.insertWithOnConflict(TABLE_NOTICE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
					}
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
					db.close();
				}
			}
			return true;
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * 一个城市的通告， 最新的在前
	 */
	private List<OperationsNoticeData> load(int metroId) {
		return query("n.metroId = ?", new String[] { String.valueOf(metroId) });
	}

	/**
	 * Synchronized on the same monitor as the blocks in fetch and setAllRead, so reads never
	 * overlap those writes. Only the fixed fragments from load and getOperationsNoticeDataById are
	 * passed as selection, and values travel as bound arguments.
	 */
	private synchronized List<OperationsNoticeData> query(String selection, String[] selectionArgs) {
		List<OperationsNoticeData> datas = new ArrayList<OperationsNoticeData>();
		SQLiteDatabase db = openDB();
		// LEFT JOIN keeps notices that have no info row; their isRead is NULL, which getInt reads
		// as 0, meaning unread. Rows are ordered newest first by time, with ties broken by the
		// higher id.
		Cursor cursor = db.rawQuery("SELECT n.*, i.isRead FROM " + TABLE_NOTICE + " n LEFT JOIN " + TABLE_NOTICE_INFO
				+ " i ON n.id = i.id WHERE " + selection + " ORDER BY n.time DESC, n.id DESC", selectionArgs);
		while (cursor.moveToNext()) {
			int time = cursor.getInt(cursor.getColumnIndexOrThrow("time"));
			// date is always null for rows built here.
			datas.add(new OperationsNoticeData(cursor.getInt(cursor.getColumnIndexOrThrow("id")),
					cursor.getInt(cursor.getColumnIndexOrThrow("metroId")),
					cursor.getString(cursor.getColumnIndexOrThrow("title")),
					cursor.getString(cursor.getColumnIndexOrThrow("content")), time,
					cursor.getInt(cursor.getColumnIndexOrThrow("important")),
					cursor.getString(cursor.getColumnIndexOrThrow("thumbUrl")),
					cursor.getInt(cursor.getColumnIndexOrThrow("isRead")),
					cursor.getInt(cursor.getColumnIndexOrThrow("lineId")),
					cursor.getInt(cursor.getColumnIndexOrThrow("stationId")),
					cursor.getString(cursor.getColumnIndexOrThrow("action")), null));
		}
		cursor.close();
		db.close();
		return datas;
	}

	/**
	 * A plain mutable record for one notice. setAllRead changes isRead in place.
	 */
	public static class OperationsNoticeData {
		public int id;
		public int metroId;
		public String title;
		public String content;
		/**
		 * 发布时间， 秒
		 */
		public int time;
		/**
		 * 1 重要
		 */
		public int important;
		public String thumbUrl;
		/**
		 * 1 已读
		 */
		public int isRead;
		/**
		 * 涉及的线路、车站， 0 为没有
		 */
		public int lineId;
		public int stationId;
		/**
		 * 通告页面的地址
		 */
		public String action;
		/**
		 * 显示用的发布时间（没有时为 null）
		 */
		public String date;

		public OperationsNoticeData(int id, int metroId, String title, String content, int time, int important,
				String thumbUrl, int isRead, int lineId, int stationId, String action, String date) {
			this.id = id;
			this.metroId = metroId;
			this.title = title;
			this.content = content;
			this.time = time;
			this.important = important;
			this.thumbUrl = thumbUrl;
			this.isRead = isRead;
			this.lineId = lineId;
			this.stationId = stationId;
			this.action = action;
			this.date = date;
		}
	}
}
