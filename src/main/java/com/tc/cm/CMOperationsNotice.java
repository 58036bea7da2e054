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
 * 运营通告（站内广播）：按城市从服务器增量取回，存在本地数据库，记录已读
 */
public class CMOperationsNotice {

	private static final String DB_NAME = "operations_notice";

	private static final String TABLE_NOTICE = "OPERATIONS_NOTICE";

	private static final String TABLE_NOTICE_INFO = "OPERATIONS_NOTICE_INFO";

	/**
	 * 城市id， 上次取回时服务器给的修改时间（第一次为0）
	 */
	private static final String NOTICE_URL = CMData.TC_SERVER_RESTSVCS + "infobox/cityId/%1$d/modified/%2$d";

	private static CMOperationsNotice cmOperationsNotice;

	private Context context;

	private int currentMetroId;

	private Handler uiHandler = new Handler(Looper.getMainLooper());

	/**
	 * 当前城市的通告， 最新的在前
	 */
	public List<OperationsNoticeData> operationsNoticeDatas = new ArrayList<OperationsNoticeData>();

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
		final int metroId = currentMetroId;
		new Thread() {
			@Override
			public void run() {
				final boolean fetched = context != null && fetch(metroId);
				final List<OperationsNoticeData> datas = context != null ? load(metroId)
						: new ArrayList<OperationsNoticeData>();
				uiHandler.post(new Runnable() {
					@Override
					public void run() {
						boolean isCurrent = metroId == currentMetroId;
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
				ContentValues values = new ContentValues();
				values.put("isRead", 1);
				db.update(TABLE_NOTICE, values, "metroId = ?", new String[] { String.valueOf(currentMetroId) });
				db.close();
			}
		}
	}

	/**
	 * @return 没有时为null
	 */
	public OperationsNoticeData getOperationsNoticeDataById(int id) {
		for (OperationsNoticeData operationsNoticeData : operationsNoticeDatas) {
			if (operationsNoticeData.id == id) {
				return operationsNoticeData;
			}
		}
		if (context == null) {
			return null;
		}
		List<OperationsNoticeData> datas = query("id = ?", new String[] { String.valueOf(id) });
		return datas.isEmpty() ? null : datas.get(0);
	}

	private SQLiteDatabase openDB() {
		SQLiteDatabase db = context.openOrCreateDatabase(DB_NAME, Context.MODE_PRIVATE, null);
		db.execSQL(context.getString(R.string.cm_db_table_operations_notice_create_if_not_exists));
		db.execSQL(context.getString(R.string.cm_db_table_operations_notice_info_create_if_not_exists));
		return db;
	}

	/**
	 * 取回上次之后修改过的通告存入数据库， 服务器回复 {"status":"OK","modified":..,"infoboxes":[..],"deleted":[id..]}
	 */
	private boolean fetch(int metroId) {
		int modified = 0;
		synchronized (this) {
			SQLiteDatabase db = openDB();
			Cursor cursor = db.query(TABLE_NOTICE_INFO, new String[] { "modified" }, "metroId = ?",
					new String[] { String.valueOf(metroId) }, null, null, null);
			if (cursor.moveToFirst()) {
				modified = cursor.getInt(0);
			}
			cursor.close();
			db.close();
		}
		String result = TCNetUtil.httpGet2String(String.format(NOTICE_URL, metroId, modified), null, true);
		if (result == null) {
			return false;
		}
		try {
			JSONObject jsonObject = new JSONObject(result);
			if (!"OK".equals(jsonObject.optString("status"))) {
				return false;
			}
			JSONArray infoboxes = jsonObject.getJSONArray("infoboxes");
			JSONArray deleted = jsonObject.optJSONArray("deleted");
			synchronized (this) {
				SQLiteDatabase db = openDB();
				db.beginTransaction();
				try {
					for (int i = 0; i < infoboxes.length(); i++) {
						JSONObject infobox = infoboxes.getJSONObject(i);
						String[] id = new String[] { String.valueOf(infobox.getInt("id")) };
						ContentValues values = new ContentValues();
						values.put("metroId", metroId);
						values.put("title", infobox.optString("title"));
						values.put("content", infobox.optString("content"));
						values.put("type", infobox.optInt("type"));
						values.put("important", infobox.optInt("important"));
						values.put("thumbUrl", infobox.optString("thumbUrl", null));
						values.put("publishTime", infobox.optInt("publishTime"));
						values.put("expireTime", infobox.optInt("expireTime"));
						values.put("action", infobox.optString("action"));
						values.put("source", infobox.optString("source", null));
						// 已有的通告保留已读状态
						if (db.update(TABLE_NOTICE, values, "id = ?", id) == 0) {
							values.put("id", infobox.getInt("id"));
							values.put("isRead", 0);
							db.insert(TABLE_NOTICE, null, values);
						}
					}
					for (int i = 0; deleted != null && i < deleted.length(); i++) {
						db.delete(TABLE_NOTICE, "id = ?", new String[] { String.valueOf(deleted.getInt(i)) });
					}
					ContentValues values = new ContentValues();
					values.put("metroId", metroId);
					values.put("modified", jsonObject.getInt("modified"));
					db.insertWithOnConflict(TABLE_NOTICE_INFO, null, values, SQLiteDatabase.CONFLICT_REPLACE);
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
	 * 一个城市未过期的通告， 最新的在前
	 */
	private List<OperationsNoticeData> load(int metroId) {
		return query("metroId = ? AND (expireTime = 0 OR expireTime > ?)", new String[] { String.valueOf(metroId),
				String.valueOf(System.currentTimeMillis() / 1000) });
	}

	private synchronized List<OperationsNoticeData> query(String selection, String[] selectionArgs) {
		List<OperationsNoticeData> datas = new ArrayList<OperationsNoticeData>();
		SQLiteDatabase db = openDB();
		Cursor cursor = db.query(TABLE_NOTICE, null, selection, selectionArgs, null, null, "publishTime DESC, id DESC");
		while (cursor.moveToNext()) {
			datas.add(new OperationsNoticeData(cursor.getInt(cursor.getColumnIndexOrThrow("id")),
					cursor.getInt(cursor.getColumnIndexOrThrow("metroId")),
					cursor.getString(cursor.getColumnIndexOrThrow("title")),
					cursor.getString(cursor.getColumnIndexOrThrow("content")),
					cursor.getInt(cursor.getColumnIndexOrThrow("type")),
					cursor.getInt(cursor.getColumnIndexOrThrow("important")),
					cursor.getString(cursor.getColumnIndexOrThrow("thumbUrl")),
					cursor.getInt(cursor.getColumnIndexOrThrow("publishTime")),
					cursor.getInt(cursor.getColumnIndexOrThrow("expireTime")),
					cursor.getInt(cursor.getColumnIndexOrThrow("isRead")),
					cursor.getString(cursor.getColumnIndexOrThrow("action")),
					cursor.getString(cursor.getColumnIndexOrThrow("source"))));
		}
		cursor.close();
		db.close();
		return datas;
	}

	public static class OperationsNoticeData {
		public int id;
		public int metroId;
		public String title;
		public String content;
		public int type;
		/**
		 * 1 重要
		 */
		public int important;
		public String thumbUrl;
		/**
		 * 秒
		 */
		public int publishTime;
		/**
		 * 秒， 0 不过期
		 */
		public int expireTime;
		/**
		 * 1 已读
		 */
		public int isRead;
		/**
		 * 通告页面的地址
		 */
		public String action;
		/**
		 * 发布者
		 */
		public String source;

		public OperationsNoticeData(int id, int metroId, String title, String content, int type, int important,
				String thumbUrl, int publishTime, int expireTime, int isRead, String action, String source) {
			this.id = id;
			this.metroId = metroId;
			this.title = title;
			this.content = content;
			this.type = type;
			this.important = important;
			this.thumbUrl = thumbUrl;
			this.publishTime = publishTime;
			this.expireTime = expireTime;
			this.isRead = isRead;
			this.action = action;
			this.source = source;
		}
	}
}
