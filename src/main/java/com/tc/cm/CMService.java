/*
 * Runs a background service that tracks which metro station the phone is near by matching serving
 * cell ids against per-edge cell ids, and also records cell readings while a line is being
 * surveyed. initAutoNotice, called from onCreate, must run first: it creates the lists, the timer
 * handler and the phone state listener that the other methods use. setAutoNoticeRoute builds the
 * route edges, the transfer and end indices and the overshoot edges. Each cell change then goes
 * through getCellInfo and processCell, which moves currentNodeId and calls noticeNode to alert
 * listeners, post a notification and play voice. markStation and recordCell write readings to a
 * SQLite file under getCurrentMarkingRoot, which cancelMarkingLine renames when the survey ends.
 */
package com.tc.cm;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.telephony.CellLocation;
import android.telephony.NeighboringCellInfo;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.text.Html;
import android.widget.Toast;

import com.tc.TCService;
import com.tc.TCUtil;
import com.tc.cm.CMData.Metro;
import com.tc.cm.activity.CMCellNoticeDialogActivity;
import com.tc.cm.activity.CMCoverActivity;
import com.tc.cm.fragment.CMTileMapFragment;
import com.tc.cm.hk.R;
import com.tc.net.TCNetUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class CMService extends TCService {
	/**
	 * One cell reading. networkId holds the LAC for GSM or the network id for CDMA, as getCellInfo
	 * fills it. rssi is 0 for the serving cell. The neighbour list is null when there are no
	 * neighbours.
	 */
	private class CellInfo {
		private int cellId;
		private int networkId;
		private int rssi;

		private ArrayList<CellInfo> neighboringCellInfos;

		public CellInfo(int baseStationId, int networkId, int rssi,
				ArrayList<CellInfo> neighboringCellInfos) {
			cellId = baseStationId;
			this.networkId = networkId;
			this.rssi = rssi;
			this.neighboringCellInfos = neighboringCellInfos;
		}

		public int getCellId() {
			return cellId;
		}

		public int getNetworkId() {
			return networkId;
		}

		public int getRssi() {
			return rssi;
		}

		public ArrayList<CellInfo> getNeighboringCellInfos() {
			return neighboringCellInfos;
		}

		/**
		 * Rejects -1 and 65535 as a cell id and -1 or 0 as a network id. processCell does not
		 * check this, so the networkId-0 reading built in getCellFromNet is still matched.
		 */
		public boolean isAvailable() {
			return cellId != -1 && networkId != -1 && cellId != 65535
					&& networkId != 0;
		}

		@Override
		public String toString() {
			// For example, cellId 1234 and networkId 5 give "cellId_1234_networkId_5".
			return isAvailable() ? String.format("cellId_%1$d_networkId_%2$d",
					cellId, networkId) : "This cell is unavailable";
		}
	}

	/**
	 * Callbacks fired from noticeNode and processCell. Each passes the node ids involved and the
	 * same text just stored in noticeMsg.
	 */
	public interface CMCellNoticeListener {
		void onNormalStationArraving(int currentNodeId, int nextNodeId,
				String msg);

		void onExchangeOrDestinationArraving(int nodeId, String msg);

		void onOvergoStation(int nodeId, String msg);
	}

	/**
	 * Keys for three boolean switches, all kept in the CELL_FUNCTION_INFO preferences file.
	 */
	private static final String IS_AUTO_NOTICE = "IS_AUTO_NOTICE";
	private static final String IS_NOTICE_VOICE = "IS_NOTICE_VOICE";
	private static final String IS_CELL_FROM_NET = "IS_CELL_FROM_NET";

	private static final String CELL_FUNCTION_INFO = "CELL_FUNCTION_INFO";

	/**
	 * commit writes the value synchronously before this returns.
	 */
	public static void setCellAutoNoticeEnable(Context context, boolean enable) {
		context.getSharedPreferences(CELL_FUNCTION_INFO, Context.MODE_PRIVATE)
				.edit().putBoolean(IS_AUTO_NOTICE, enable).commit();
	}

	/**
	 * Defaults to true when the switch was never set.
	 */
	public static boolean isCellAutoNoticeEnable(Context context) {
		return context.getSharedPreferences(CELL_FUNCTION_INFO,
				Context.MODE_PRIVATE).getBoolean(IS_AUTO_NOTICE, true);
	}

	public static void setCellNoticeWithVoice(Context context, boolean enable) {
		context.getSharedPreferences(CELL_FUNCTION_INFO, Context.MODE_PRIVATE)
				.edit().putBoolean(IS_NOTICE_VOICE, enable).commit();
	}

	/**
	 * Defaults to true, so voice plays unless it has been turned off.
	 */
	public static boolean isCellNoticeWithVoice(Context context) {
		return context.getSharedPreferences(CELL_FUNCTION_INFO,
				Context.MODE_PRIVATE).getBoolean(IS_NOTICE_VOICE, true);
	}

	public static void setCellFromNet(Context context, boolean enable) {
		context.getSharedPreferences(CELL_FUNCTION_INFO, Context.MODE_PRIVATE)
				.edit().putBoolean(IS_CELL_FROM_NET, enable).commit();
	}

	/**
	 * Unlike the other two switches, this one defaults to false.
	 */
	public static boolean isCellFromNet(Context context) {
		return context.getSharedPreferences(CELL_FUNCTION_INFO,
				Context.MODE_PRIVATE).getBoolean(IS_CELL_FROM_NET, false);
	}

	public static final boolean IS_CELL_TEST_ENABLE = false;

	private static final String TEST_AUTO_NOTICE_URL = "https://service.metro-notice.example/static/uploads/tmp/mockLocation";

	/**
	 * The repeating alarm sends a start intent to this service about once a second while a route
	 * is active.
	 */
	private AlarmManager alarmManager;
	private PendingIntent pendingIntent;
	public CMTileMapFragment.Route autoNoticeRoute;
	/**
	 * Route nodes in travel order. An empty list means auto notice is off, and every listener
	 * callback checks this first.
	 */
	private ArrayList<CMData.Metro.Node> autoNoticeNodes;
	/**
	 * Edge i joins node i to node i+1, so edge and node indices line up in noticeNode.
	 */
	private ArrayList<CMData.Metro.Edge> autoNoticeEdges;
	/**
	 * Edges that leave a transfer node or the end node and continue along the same line. Reaching
	 * one means the rider went past.
	 */
	private ArrayList<CMData.Metro.Edge> overgoEdges;
	private ArrayList<CMCellNoticeListener> cellNoticeListeners;
	/**
	 * Ascending node indices where a transfer edge starts, with the last node index always added
	 * at the end.
	 */
	private ArrayList<Integer> exchangeOrEndIndex;
	/**
	 * Node last noticed. 0 means none, and noticeNode does nothing unless it is above 0.
	 */
	public int currentNodeId;
	/**
	 * Node the timer moves to when it fires if no cell match has come first.
	 */
	private int nextNodeIdByTimer;
	/**
	 * One fixed id, so each notification replaces the one before it.
	 */
	private int notificationId = 7;
	private NotificationManager notificationManager;

	private TelephonyManager telephonyManager;
	private PhoneStateListener phoneStateListener;
	/**
	 * In auto-notice mode, message 0 is the timer that advances to nextNodeIdByTimer.
	 */
	private Handler cellHandler;
	private SQLiteDatabase dbCell;
	/**
	 * Nonzero while a line is being surveyed, and the recording listeners check it.
	 */
	public int currentLineId;
	public boolean direction;
	private MediaRecorder mediaRecorder;
	/**
	 * Guards stopRecordAudio so stop and release run only on a started recorder.
	 */
	private boolean isRecordindAudio;
	private Handler audioRecordHandler;
	private Handler netCellHandler;
	/**
	 * Asset file names read by showNotification through getAssets().openFd.
	 */
	private static final String VOICE_EXCHANGE_ARRIVING = "exchange_arriving.mp3";
	private static final String VOICE_EXCHANGE_MIDSSED = "exchange_midssed.mp3";
	private static final String VOICE_DESTINATION_ARRIVING = "destination_arriving.mp3";
	private static final String VOICE_DESTINATION_MISSED = "destination_missed.mp3";
	private AudioManager audioManager;
	private MediaPlayer mediaPlayer;

	public Metro.Station startStation;
	public Metro.Station endStation;

	public String startName;
	public String endName;

	public String startCategory;
	public String endCategory;

	public int startPoiId;
	public int endPoiId;

	public double startLatitude;
	public double startLongitude;
	public double endLatitude;
	public double endLongitude;
	public boolean djisktraModeMoreEffectOrLessExchange;

	/**
	 * Text and resolved color of the latest notice, kept for UI code to read.
	 */
	public String noticeMsg;
	public int noticeBgColor;

	@Override
	public void onCreate() {
		super.onCreate();
		// Starts with no known node. initAutoNotice then sets up the state the route methods need.
		currentNodeId = 0;
		initAutoNotice();
	}

	/**
	 * Survey setup: every cell, service or data-state change, plus a 10-second poll, records a
	 * reading while currentLineId is nonzero.
	 */
	private void initMarkCell() {
		telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		telephonyManager.listen(new PhoneStateListener() {
			@Override
			public void onCellLocationChanged(CellLocation location) {
				super.onCellLocationChanged(location);
				if (currentLineId != 0) {
					CellInfo cellInfo = getCellInfo(location);
					recordCell(cellInfo);
				}
			}

			@Override
			public void onServiceStateChanged(ServiceState serviceState) {
				super.onServiceStateChanged(serviceState);
				if (currentLineId != 0) {
					CellInfo cellInfo = getCellInfo(telephonyManager
							.getCellLocation());
					recordCell(cellInfo);
				}
			}

			@Override
			public void onDataConnectionStateChanged(int state) {
				super.onDataConnectionStateChanged(state);
				if (currentLineId != 0) {
					CellInfo cellInfo = getCellInfo(telephonyManager
							.getCellLocation());
					recordCell(cellInfo);
				}
			}
		}, PhoneStateListener.LISTEN_SERVICE_STATE
				| PhoneStateListener.LISTEN_CELL_LOCATION
				| PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);

		cellHandler = new Handler() {
			@Override
			public void handleMessage(Message arg0) {
				if (currentLineId != 0) {
					CellInfo cellInfo = getCellInfo(telephonyManager
							.getCellLocation());
					recordCell(cellInfo);
				}
				// Re-posts itself every 10 seconds, so once started the poll keeps running and
				// records only while a line is set.
				this.sendEmptyMessageDelayed(0, 10000);
			}
		};
		// Sends the first poll at once instead of waiting 10 seconds.
		cellHandler.sendEmptyMessage(0);

		isRecordindAudio = false;
		// Receives the delayed message from startRecordAudio and ends the clip after 10 seconds.
		audioRecordHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				stopRecordAudio();
			}
		};
	}

	private static final int CELL_FROM_NET_PROVIDER_INDEX = 0;

	public static final String[] NET_PROVIDER_NAMES = { "中国移动", "中国联通", "中国电信",
			"非天朝让人家心里有些小激动呢" };

	// Maps the SIM operator code (MCC+MNC) to an index into NET_PROVIDER_NAMES.
	public int getNetProviderIndex() {
		// Works from getSimOperator's MCC+MNC string. Three codes give 0, one gives 1, one gives
		// 2, and anything else gives 3. For example, "46001" gives 1.
		String simOperator = telephonyManager.getSimOperator();
		return (simOperator.equals("46000") || simOperator.equals("46002") || simOperator
				.equals("46007")) ? 0
				: (simOperator.equals("46001") ? 1
						: (simOperator.equals("46003") ? 2 : 3));
	}

	/**
	 * A nonzero lineId turns on recording in the survey listeners. direction only picks the label
	 * used in the file name.
	 */
	public void setMarkingLine(int lineId, boolean direction) {
		this.currentLineId = lineId;
		this.direction = direction;
	}

	public void cancelMarkingLine() {
		if (currentLineId != 0) {
			// Built before currentLineId is reset because it looks up the line name. It joins the
			// provider name, line name, direction label and time in milliseconds.
			String fileName = NET_PROVIDER_NAMES[getNetProviderIndex()]
					+ "_"
					+ CMData.getInstance().getMetro().lines
							.get(currentLineId).lineName + "_"
					+ (direction ? "上行" : "下行") + "_"
					+ System.currentTimeMillis() + "_cell.sqlite";
			currentLineId = 0;
			// The database is closed before the rename so the file is not held open, and nulling
			// it lets recordCell open a fresh file for the next line.
			if (dbCell != null) {
				dbCell.close();
				dbCell = null;
			}
			TCUtil.renameFile(getCurrentMarkingRoot() + "cellSqlite",
					getCurrentMarkingRoot() + fileName);
			// Removes the journal left by the closed database so it does not sit beside the
			// renamed file.
			TCUtil.deleteFile(getCurrentMarkingRoot() + "cellSqlite-journal");
		}
		// Runs even when no line was being marked, so it also clears the auto-notice node.
		currentNodeId = 0;
	}

	/**
	 * The list is created in initAutoNotice. Nothing stops duplicates, so one listener added twice
	 * is called twice.
	 */
	public void addCMCellNoticeListener(CMCellNoticeListener cellNoticeListener) {
		cellNoticeListeners.add(cellNoticeListener);
	}

	public void removeCMCellNoticeListener(
			CMCellNoticeListener cellNoticeListener) {
		cellNoticeListeners.remove(cellNoticeListener);
	}

	/**
	 * Folder for the current metro app id. It ends in a slash so callers append a file name
	 * directly.
	 */
	public static String getCurrentMarkingRoot() {
		return CMData.CM_ROOT
				+ CMData.getInstance().getMetro().metroAppId
				+ "/cellMarkingSqlites/";
	}

	private void initAutoNotice() {
		// The listener below may be called back at once with the current state, so its list exists first.
		autoNoticeNodes = new ArrayList<>();
		telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// The listener is kept in phoneStateListener so onDestroy can unregister it.
		telephonyManager.listen(phoneStateListener = new PhoneStateListener() {
			@Override
			public void onCellLocationChanged(CellLocation location) {
				super.onCellLocationChanged(location);
				if (!autoNoticeNodes.isEmpty()) {
					CellInfo cellInfo = getCellInfo(location);
					processCell(cellInfo);
				}
			}

			@Override
			public void onServiceStateChanged(ServiceState serviceState) {
				super.onServiceStateChanged(serviceState);
				if (!autoNoticeNodes.isEmpty()) {
					CellInfo cellInfo = getCellInfo(telephonyManager
							.getCellLocation());
					processCell(cellInfo);
				}
			}

			@Override
			public void onDataConnectionStateChanged(int state) {
				super.onDataConnectionStateChanged(state);
				if (!autoNoticeNodes.isEmpty()) {
					CellInfo cellInfo = getCellInfo(telephonyManager
							.getCellLocation());
					processCell(cellInfo);
				}
			}
		}, PhoneStateListener.LISTEN_SERVICE_STATE
				| PhoneStateListener.LISTEN_CELL_LOCATION
				| PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);
		// Needed by showNotification and dismissNotification.
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Timer: when it fires and the target differs from the current node, it adopts that node
		// and calls noticeNode, which arms the timer again for the next transfer or the end.
		cellHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (nextNodeIdByTimer != currentNodeId) {
					currentNodeId = nextNodeIdByTimer;
					noticeNode(false, true);
				}
			}
		};
		cellNoticeListeners = new ArrayList<>();
		alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		// Request code 0 with no flags, so setAutoNoticeRoute and its cancel branch use this same
		// PendingIntent.
		pendingIntent = PendingIntent.getService(getApplicationContext(), 0,
				new Intent(getApplicationContext(), CMService.class), 0);
	}

	/**
	 * Fetches a cell id over HTTP on a background thread, then feeds it to processCell as if it
	 * came from the radio.
	 */
	public void getCellFromNet() {
		new AsyncTask<Void, Void, String>() {
			@Override
			protected void onPreExecute() {
				Toast.makeText(getApplicationContext(), "正在向服务器获取基站...", Toast.LENGTH_SHORT)
						.show();
			}

			@Override
			protected String doInBackground(Void... params) {
				// The current time is added as a query string so each request URL differs.
				return TCNetUtil.httpGet2String(TEST_AUTO_NOTICE_URL + "?"
						+ System.currentTimeMillis(), null, true);
			}

			@Override
			protected void onPostExecute(String result) {
				try {
					// A null or malformed response throws here and reaches the catch below.
					JSONObject jsonObject = new JSONObject(result);
					int cellId = 0;
					// Only provider indices 0 and 1 have a JSON key. Other providers keep cellId
					// 0.
					switch (getNetProviderIndex()) {
					case 0:
						cellId = jsonObject.getInt("CM2G");
						break;
					case 1:
						cellId = jsonObject.getInt("CU3G");
						break;
					default:
						break;
					}
					Toast.makeText(getApplicationContext(),
							"网络获取的cellId为" + cellId, Toast.LENGTH_SHORT).show();
					System.out.println("网络获取的cellId为" + cellId);
					// Only cellId is known, so networkId and rssi are 0 and there are no
					// neighbours.
					CellInfo cellInfo = new CellInfo(cellId, 0, 0, null);
					processCell(cellInfo);
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(getApplicationContext(), "网络获取失败鸟！！", Toast.LENGTH_SHORT)
							.show();
				}
			}
		}.execute();
	}

	/**
	 * Stores the trip details in public fields, resets all notice state, then rebuilds the route
	 * tables. A null route or an empty node list turns auto notice off.
	 */
	public void setAutoNoticeRoute(Metro.Station startStation,
			Metro.Station endStation, String startName, String endName,
			String startCategory, String endCategory, int startPoiId,
			int endPoiId, double startLatitude, double startLongitude,
			double endLatitude, double endLongitude,
			boolean djisktraModeMoreEffectOrLessExchange,
			CMTileMapFragment.Route autoNoticeRoute) {
		this.startStation = startStation;
		this.endStation = endStation;

		this.startName = startName;
		this.endName = endName;

		this.startCategory = startCategory;
		this.endCategory = endCategory;

		this.startPoiId = startPoiId;
		this.endPoiId = endPoiId;

		this.startLatitude = startLatitude;
		this.startLongitude = startLongitude;
		this.endLatitude = endLatitude;
		this.endLongitude = endLongitude;

		this.djisktraModeMoreEffectOrLessExchange = djisktraModeMoreEffectOrLessExchange;

		this.autoNoticeRoute = autoNoticeRoute;
		// Cleared first so an old route cannot leak into the new one. The route's list is copied,
		// not kept.
		autoNoticeNodes.clear();
		if (autoNoticeRoute != null) {
			autoNoticeNodes.addAll(autoNoticeRoute.routeNodes);
		}
		currentNodeId = 0;
		nextNodeIdByTimer = 0;
		// Drops a timer still pending from the previous route.
		cellHandler.removeMessages(0);
		noticeMsg = null;
		// Blue is the color for ordinary progress.
		noticeBgColor = getResources().getColor(R.color.cm_notice_blue);
		if (autoNoticeEdges == null) {
			autoNoticeEdges = new ArrayList<>();
		}
		if (exchangeOrEndIndex == null) {
			exchangeOrEndIndex = new ArrayList<>();
		}
		if (overgoEdges == null) {
			overgoEdges = new ArrayList<>();
		}
		autoNoticeEdges.clear();
		exchangeOrEndIndex.clear();
		overgoEdges.clear();
		if (!autoNoticeNodes.isEmpty()) {
			// The rider is assumed to be at the first node.
			currentNodeId = autoNoticeNodes.get(0).nodeId;
			CMData.Metro metro = CMData.getInstance().getMetro();
			for (int i = 0; i < autoNoticeNodes.size() - 1; i++) {
				// EdgeKey looks up the edge from node i to node i+1.
				CMData.Metro.Edge edge = metro.edges.get(metro.new EdgeKey(
						autoNoticeNodes.get(i).nodeId, autoNoticeNodes
								.get(i + 1).nodeId));
				autoNoticeEdges.add(edge);
				// A transfer edge starts at the node where the rider leaves the current line, so i
				// is recorded as a stop point.
				if (edge.isTransfer) {
					CMData.Metro.Node preNode = autoNoticeNodes.get(i - 1);
					Metro.Node exchangNode = autoNoticeNodes.get(i);
					exchangeOrEndIndex.add(i);
					// The edge that continues past the transfer station on the
					// same line; reaching it means the transfer was missed.
					int overgoNodeIndex = exchangNode.indexPosition
							+ exchangNode.indexPosition - preNode.indexPosition;
					for (Map.Entry<Integer, CMData.Metro.Node> entry : metro.nodes
							.entrySet()) {
						if (entry.getValue().lineId == exchangNode.lineId
								&& entry.getValue().indexPosition == overgoNodeIndex) {
							overgoEdges.add(metro.edges.get(metro.new EdgeKey(
									exchangNode.nodeId, entry.getValue().nodeId)));
							break;
						}
					}
				}
			}
			// The last node is always a stop point, so every node before it has a later index for
			// noticeNode to aim at.
			exchangeOrEndIndex.add(autoNoticeNodes.size() - 1);
			CMData.Metro.Node preNode = autoNoticeNodes
					.get(autoNoticeNodes.size() - 2);
			Metro.Node exchangNode = autoNoticeNodes
					.get(autoNoticeNodes.size() - 1);
			// Same step past the destination. For example, indices 11 then 12 look for 13 on the
			// final line.
			int overgoNodeIndex = exchangNode.indexPosition
					+ exchangNode.indexPosition - preNode.indexPosition;
			for (Map.Entry<Integer, CMData.Metro.Node> entry : metro.nodes
					.entrySet()) {
				if (entry.getValue().lineId == exchangNode.lineId
						&& entry.getValue().indexPosition == overgoNodeIndex) {
					overgoEdges.add(metro.edges.get(metro.new EdgeKey(
							exchangNode.nodeId, entry.getValue().nodeId)));
					break;
				}
			}
			// Gives the first notice without arming the timer.
			noticeNode(false, false);
			// RTC_WAKEUP starts the alarm now. The one-second interval is inexact, so the system
			// may batch deliveries.
			alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP,
					System.currentTimeMillis(), 1000, pendingIntent);
		} else {
			if (alarmManager != null) {
				alarmManager.cancel(pendingIntent);
			}
		}
	}

	/**
	 * Passing a null route clears the node list, which turns off auto notice and cancels the
	 * alarm.
	 */
	public void cancelAutoNotice() {
		setAutoNoticeRoute(null, null, null, null, null, null, 0, 0, 0, 0, 0,
				0, false, null);
	}

	/**
	 * Returns null when no route is active.
	 */
	public Metro.Node getAutoNoticeEndNode() {
		if (autoNoticeNodes.isEmpty()) {
			return null;
		} else {
			return autoNoticeNodes.get(autoNoticeNodes.size() - 1);
		}
	}

	/**
	 * Route edges are checked before overshoot edges, so a cell id found in both counts as normal
	 * progress. The first edge that matches decides, and a repeat of the same cell changes
	 * nothing.
	 */
	private void processCell(CellInfo cellInfo) {
		if (cellInfo == null) {
			return;
		}
		// The provider index picks which entry of each edge's cellIds to compare. The bound check
		// uses the first edge's array length.
		int cellIdIndex = getNetProviderIndex();
		if (cellIdIndex < autoNoticeEdges.get(0).cellIds.length) {
			for (CMData.Metro.Edge edge : autoNoticeEdges) {
				if (edge.cellIds[cellIdIndex] == cellInfo.cellId) {
					if (currentNodeId != edge.endNodeId) {
						currentNodeId = edge.endNodeId;
						// A cell match is treated as reaching the edge's end node.
						noticeNode(true, true);
					}
					return;
				}
			}
			for (CMData.Metro.Edge edge : overgoEdges) {
				if (edge.cellIds[cellIdIndex] == cellInfo.cellId) {
					// Only the first entry onto an overshoot edge alerts, so a repeated cell does
					// not alert again.
					if (currentNodeId != edge.endNodeId) {
						currentNodeId = edge.endNodeId;
						// Stops the timer so it cannot later show progress from a node already
						// passed.
						cellHandler.removeMessages(0);
						StringBuilder stringBuilder = new StringBuilder();
						String voice;
						// An overshoot edge that starts at the last node means the destination was
						// missed. Any other means a transfer was missed.
						if (edge.startNodeId == autoNoticeNodes.get(
								autoNoticeNodes.size() - 1).nodeId) {
							stringBuilder.append(getString(R.string.cm_auto_notice_txt0_5) + '\n');
							voice = VOICE_DESTINATION_MISSED;
						} else {
							stringBuilder.append(getString(R.string.cm_auto_notice_txt0_4) + '\n');
							voice = VOICE_EXCHANGE_MIDSSED;
						}
						CMData.Metro metro = CMData.getInstance().getMetro();
						// Names the station the rider passed, which is the overshoot edge's start.
						stringBuilder.append(metro.stations.get(metro.nodes.get(edge.startNodeId).stationId).stationName + '\n');
						stringBuilder.append(getString(R.string.cm_auto_notice_txt2_2));
						noticeMsg = stringBuilder.toString();
						showNotification(noticeMsg, voice);
						// Red marks a missed stop. It is set after showNotification, which does
						// not read it.
						noticeBgColor = getResources().getColor(R.color.cm_notice_red);
						for (CMCellNoticeListener cellNoticeListener : cellNoticeListeners) {
							cellNoticeListener.onOvergoStation(edge.startNodeId, noticeMsg);
						}
					}
					return;
				}
			}
		}
	}

	/**
	 * Handles three cases: the current node is the end, a transfer, or an ordinary station. Only
	 * the first two post a notification and voice. byCellOrTimer is not read.
	 */
	private void noticeNode(boolean byCellOrTimer, boolean timerEnable) {
		// Clears any pending timer first, so at most one timer is ever waiting.
		cellHandler.removeMessages(0);
		if (currentNodeId > 0) {
			CMData.Metro metro = CMData.getInstance().getMetro();
			CMData.Metro.Station station = metro.stations.get(metro.nodes.get(currentNodeId).stationId);
			StringBuilder stringBuilder = new StringBuilder();
			if (autoNoticeNodes.get(autoNoticeNodes.size() - 1).nodeId == currentNodeId) {
				// Pointing the timer target at the current node makes a later timer message do
				// nothing.
				nextNodeIdByTimer = currentNodeId;
				stringBuilder.append(getString(R.string.cm_auto_notice_txt0_3) + '\n');
				stringBuilder.append(station.stationName + '\n');
				stringBuilder.append(getString(R.string.cm_auto_notice_txt2_1));
				String voice = VOICE_DESTINATION_ARRIVING;
				noticeMsg = stringBuilder.toString();
				showNotification(noticeMsg, voice);
				noticeBgColor = getResources().getColor(R.color.cm_notice_green);
				for (CMCellNoticeListener cellNoticeListener : cellNoticeListeners) {
					cellNoticeListener.onExchangeOrDestinationArraving(currentNodeId, noticeMsg);
				}
			} else {
				// Finds the current node's index. A node not on the route, such as an overshoot
				// end, falls through with no notice.
				for (int i = 0; i < autoNoticeNodes.size(); i++) {
					if (autoNoticeNodes.get(i).nodeId == currentNodeId) {
						for (int nextExchangIndex : exchangeOrEndIndex) {
							// exchangeOrEndIndex is ascending, so the first larger index is the
							// next transfer or the end.
							if (nextExchangIndex > i) {
								int time = 0;
								for (int j = i; j < nextExchangIndex; j++) {
									// getRealTime is summed in minutes. For example, i=2, next=5
									// and edge times 2, 3 and 2 give 7 minutes, so the timer waits
									// 420000 ms.
									time += autoNoticeEdges.get(j).getRealTime();
								}
								nextNodeIdByTimer = autoNoticeNodes
										.get(nextExchangIndex).nodeId;
								if (timerEnable) {
									cellHandler.sendEmptyMessageDelayed(0, time
											* 60 * 1000);
								}
								// A current node that is itself a transfer start gets the
								// transfer-arrival alert. The timer was still armed above toward
								// the following stop.
								if (exchangeOrEndIndex.contains(i)) {
									stringBuilder.append(getString(R.string.cm_auto_notice_txt0_2) + '\n');
									stringBuilder.append(station.stationName + '\n');
									stringBuilder.append(getString(R.string.cm_auto_notice_txt2_1));
									String voice = VOICE_EXCHANGE_ARRIVING;
									noticeMsg = stringBuilder.toString();
									showNotification(noticeMsg, voice);
									noticeBgColor = getResources().getColor(R.color.cm_notice_green);
									for (CMCellNoticeListener cellNoticeListener : cellNoticeListeners) {
										cellNoticeListener.onExchangeOrDestinationArraving(currentNodeId, noticeMsg);
									}
								} else {
									if (nextNodeIdByTimer == autoNoticeNodes.get(autoNoticeNodes.size() - 1).nodeId) {
										stringBuilder.append(getString(R.string.cm_auto_notice_txt0_1) + '\n');
									} else {
										stringBuilder.append(getString(R.string.cm_auto_notice_txt0_0) + '\n');
									}
									stringBuilder.append(metro.stations.get(metro.nodes.get(nextNodeIdByTimer).stationId).stationName + '\n');
									// Formats the stop count and minutes. In the example above,
									// that is 3 stops and 7 minutes.
									stringBuilder.append(getString(R.string.cm_auto_notice_txt2_0, nextExchangIndex - i, time));
									noticeMsg = stringBuilder.toString();
									noticeBgColor = getResources().getColor(R.color.cm_notice_blue);
									for (CMCellNoticeListener cellNoticeListener : cellNoticeListeners) {
										cellNoticeListener.onNormalStationArraving(currentNodeId, nextNodeIdByTimer, noticeMsg);
									}
								}
								return;
							}
						}
						return;
					}
				}
			}
		}
	}

	@Override
	public void onDestroy() {
		// Stops radio callbacks first so none arrive while state is being torn down.
		telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
		// Clearing the route also cancels the repeating alarm.
		cancelAutoNotice();
		// Closes and renames any survey file still open.
		cancelMarkingLine();
		if (cellNoticeListeners != null) {
			cellNoticeListeners.clear();
		}
		if (cellHandler != null) {
			cellHandler.removeMessages(0);
		}
		if (netCellHandler != null) {
			netCellHandler.removeMessages(0);
		}
		if (audioRecordHandler != null) {
			stopRecordAudio();
		}
		if (dbCell != null) {
			dbCell.close();
		}
		super.onDestroy();
	}

	public void markStation(Metro.Station station) {
		// The reading is taken before currentNodeId is updated. If the station has no node on
		// currentLineId, the previous node id is stored with it.
		CellInfo cellInfo = getCellInfo(telephonyManager.getCellLocation());
		for (Metro.Node node : station.getAllNodes()) {
			if (node.lineId == currentLineId) {
				currentNodeId = node.nodeId;
				break;
			}
		}
		// The row's time in milliseconds also names the audio clip, which links the two.
		long time = recordCell(cellInfo);
		startRecordAudio(time);
	}

	/**
	 * MediaRecorder needs this order: source, format, encoder, output, then prepare and start. If
	 * prepare or start throws, the flag stays false, so the recorder is released here, as
	 * stopRecordAudio does nothing.
	 */
	private void startRecordAudio(long time) {
		// Ends any earlier clip first so only one recorder is active.
		stopRecordAudio();
		mediaRecorder = new MediaRecorder();
		mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
		mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
		mediaRecorder.setOutputFile(getCurrentMarkingRoot() + time + ".amr");
		try {
			mediaRecorder.prepare();
			mediaRecorder.start();
			isRecordindAudio = true;
			// The handler from initMarkCell stops the clip 10 seconds later.
			audioRecordHandler.sendEmptyMessageDelayed(0, 10000);
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (!isRecordindAudio) {
				mediaRecorder.release();
				mediaRecorder = null;
			}
		}
	}

	private void stopRecordAudio() {
		if (isRecordindAudio) {
			mediaRecorder.stop();
			mediaRecorder.release();
			mediaRecorder = null;
			isRecordindAudio = false;
			// Removes the pending auto-stop so it cannot end a later clip early.
			audioRecordHandler.removeMessages(0);
		}
	}

	/**
	 * cellMain is keyed by the time in milliseconds, and cellNeighbor by time plus neighbour cell.
	 * SQLiteDatabase.insert returns -1 on a key conflict instead of throwing.
	 */
	private static final String CREATE_TABLE_IF_NOT_EXITS_CELL_MAIN = "CREATE TABLE IF NOT EXISTS cellMain (nodeId INTEGER, time LONG PRIMARY KEY, cellId INTEGER, networkId INTEGER)";
	private static final String CREATE_TABLE_IF_NOT_EXITS_CELL_NEIGHBOR = "CREATE TABLE IF NOT EXISTS cellNeighbor (time LONG, neighborCellId INTEGER, neighborNetworkId INTEGER, neighborRssi INTEGER, PRIMARY KEY(time, neighborCellId))";

	/**
	 * Opens the database on first use and makes sure both tables exist on every call, then stores
	 * one main row and one row per neighbour. It returns the shared timestamp.
	 */
	private long recordCell(CellInfo cellInfo) {
		if (dbCell == null) {
			dbCell = openOrCreateDatabase(getCurrentMarkingRoot()
					+ "cellSqlite", Context.MODE_PRIVATE, null);
		}
		dbCell.execSQL(CREATE_TABLE_IF_NOT_EXITS_CELL_MAIN);
		dbCell.execSQL(CREATE_TABLE_IF_NOT_EXITS_CELL_NEIGHBOR);

		ContentValues contentValues = new ContentValues();
		long time = System.currentTimeMillis();

		contentValues.put("nodeId", currentNodeId);
		contentValues.put("time", time);

		if (cellInfo == null) {
			// A missing reading is still logged as cell 0 on network 0, so the node and time are
			// kept.
			contentValues.put("cellId", 0);
			contentValues.put("networkId", 0);
		} else {
			contentValues.put("cellId", cellInfo.getCellId());
			contentValues.put("networkId", cellInfo.getNetworkId());
		}

		dbCell.insert("cellMain", null, contentValues);

		if (cellInfo != null && cellInfo.getNeighboringCellInfos() != null) {
			for (CellInfo neighboring : cellInfo.getNeighboringCellInfos()) {
				contentValues.clear();

				contentValues.put("time", time);
				contentValues.put("neighborCellId", neighboring.getCellId());
				contentValues.put("neighborNetworkId",
						neighboring.getNetworkId());
				contentValues.put("neighborRssi", neighboring.getRssi());

				dbCell.insert("cellNeighbor", null, contentValues);
			}
		}
		return time;
	}

	/**
	 * A null location or a non-GSM type makes the GSM branch throw, and the CDMA cast is tried
	 * next. If that also fails, null is returned. For example, a null location throws in both
	 * branches, so the result is null.
	 */
	private CellInfo getCellInfo(CellLocation cellLocation) {
		try {
			GsmCellLocation gsmCellLocation = (GsmCellLocation) cellLocation;
			return new CellInfo(gsmCellLocation.getCid(),
					gsmCellLocation.getLac(), 0,
					getNeighboringCellInfos(telephonyManager));
		} catch (Exception e) {
			try {
				CdmaCellLocation cdmaCellLocation = (CdmaCellLocation) cellLocation;
				return new CellInfo(cdmaCellLocation.getBaseStationId(),
						cdmaCellLocation.getNetworkId(), 0,
						getNeighboringCellInfos(telephonyManager));
			} catch (Exception e1) {
				System.err.println("neither GSM nor CDMA??!!!!!");
			}
		}
		return null;
	}

	/**
	 * Returns null rather than an empty list when there are no neighbours. Readings that fail
	 * isAvailable are dropped, but their RSSI is kept.
	 */
	private ArrayList<CellInfo> getNeighboringCellInfos(
			TelephonyManager telephonyManager) {
		ArrayList<CellInfo> neighboringCellInfos;
		List<NeighboringCellInfo> neighboringCellInfof = telephonyManager
				.getNeighboringCellInfo();
		if (neighboringCellInfof == null || neighboringCellInfof.isEmpty()) {
			neighboringCellInfos = null;
		} else {
			neighboringCellInfos = new ArrayList<>();
			for (NeighboringCellInfo neighboringCellInfo : neighboringCellInfof) {
				CellInfo neighboringCell = new CellInfo(neighboringCellInfo
						.getCid(), neighboringCellInfo.getLac(),
						neighboringCellInfo.getRssi(), null);
				if (neighboringCell.isAvailable()) {
					neighboringCellInfos.add(neighboringCell);
				}
			}
		}
		return neighboringCellInfos;
	}

	public void dismissNotification() {
		notificationManager.cancel(notificationId);
	}

	/**
	 * Wakes the screen, replaces the single notification, which opens CMCoverActivity when tapped,
	 * optionally plays a voice asset, and then opens the notice dialog.
	 */
	public void showNotification(String msg, String voice) {
		TCUtil.lightScreenAndUnlock(getApplicationContext());

		Intent coverIntent = new Intent(Intent.ACTION_MAIN);
		coverIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		coverIntent.setClass(getApplicationContext(), CMCoverActivity.class);
		notificationManager.notify(
				notificationId,
				new NotificationCompat.Builder(getApplicationContext())
						.setAutoCancel(true)
						.setDefaults(Notification.DEFAULT_ALL)
						.setContentTitle("地铁通报站")
						.setContentText(Html.fromHtml(msg))
						.setSmallIcon(R.drawable.cm_icon)
						.setContentIntent(
								PendingIntent.getActivity(
										getApplicationContext(), 0, coverIntent,
										0)).build());

		if (isCellNoticeWithVoice(this)) {
			if (mediaPlayer == null) {
				mediaPlayer = new MediaPlayer();
				audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
				// Created once. Audio focus is released when each clip finishes.
				mediaPlayer
						.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
							@Override
							public void onCompletion(MediaPlayer mp) {
								audioManager.abandonAudioFocus(null);
							}
						});
			} else {
				if (mediaPlayer.isPlaying()) {
					mediaPlayer.stop();
				}
			}
			// reset returns the player to idle, which setDataSource requires.
			mediaPlayer.reset();
			try {
				AssetFileDescriptor assetFileDescriptor = getAssets().openFd(
						voice);
				mediaPlayer.setDataSource(
						assetFileDescriptor.getFileDescriptor(),
						assetFileDescriptor.getStartOffset(),
						assetFileDescriptor.getLength());
				// The player has what it needs from the descriptor, so it is closed right away.
				assetFileDescriptor.close();
				// Asks for transient focus so other audio can pause or duck during the clip.
				audioManager.requestAudioFocus(null,
						AudioManager.STREAM_MUSIC,
						AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);

				mediaPlayer.prepare();
				mediaPlayer.start();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		Intent dialogIntent = new Intent(getApplicationContext(),
				CMCellNoticeDialogActivity.class);
		// NEW_TASK is needed to start an activity from a service context.
		startActivity(dialogIntent.addFlags(
				Intent.FLAG_ACTIVITY_NEW_TASK)
				.putExtra(CMCellNoticeDialogActivity.KEY_CONTENT, msg));
	}

	/**
	 * Stops only a clip that is playing, and then releases focus because onCompletion will not
	 * run.
	 */
	public void stopVoice() {
		if (mediaPlayer != null && mediaPlayer.isPlaying()) {
			mediaPlayer.stop();
			audioManager.abandonAudioFocus(null);
		}
	}
}
