/*
 * Shows one metro station's details from CMData (line icons, first and last train times per
 * direction, toilet guide text, and exits with their points of interest) and builds a plain-text
 * share message while it fills the views. onCreate sets the share fields shareTitle, shareContent
 * and sharePic, which the click handlers read later; if the intent's station id finds no station,
 * the activity finishes at once. Clicks can pick the station as route start or end and return to
 * the map, toggle the favourite, open the exit map or the report screen, or share. Weibo sharing
 * runs through doWeiboShare, either directly when already authorised or after the bind activity
 * returns RESULT_OK to onActivityResult.
 */
package com.tc.cm.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tc.TCStatusListener;
import com.tc.TCTrackAgent;
import com.tc.TCUtil;
import com.tc.cm.CMActivity;
import com.tc.cm.CMApplication;
import com.tc.cm.CMData;
import com.tc.cm.fragment.CMRightFragment;
import com.tc.cm.hk.R;
import com.tc.view.TCImageView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Serves as the single click listener for every button wired in onCreate, and onClick dispatches
 * on the view id.
 */
public class CMStationActivity extends CMActivity implements View.OnClickListener {
	/**
	 * Intent extra key of the station id
	 */
	public static final String KEY_STATION_ID = "KEY_STATION_ID";
	/**
	 * Whether this activity was opened from the history list.<br>
	 * If true, the station is not inserted into the history again when it is chosen as start or end.
	 */
	public static final String KEY_IS_COMING_FROM_HIS = "KEY_IS_COMING_FROM_HIS";
	/**
	 * Result extra set by onClick: true when the station was picked as the start and false when it
	 * was picked as the end.
	 */
	public static final String KEY_IS_START_OR_END = "KEY_IS_START_OR_END";

	/**
	 * Cache path format for the station share image
	 */
	public static final String STATION_CACHE_FORMAT = "%1$s%2$d_%3$d_%4$d.png";

	/**
	 * Request codes for the bind activity, also passed to doWeiboShare to pick the service; their
	 * values differ so onActivityResult can tell the two flows apart.
	 */
	private static final int CALL_BIND_SINA = 7;
	private static final int CALL_BIND_TENCENT = 17;

	/**
	 * Taken from the CMData singleton in onCreate; it supplies stations, lines, destinations and
	 * icons.
	 */
	private CMData.Metro metro;

	/**
	 * Null when the intent id matches no station, in which case onCreate finishes before any
	 * listener is set.
	 */
	private CMData.Metro.Station station;

	/**
	 * Used only as the mail subject in onMail.
	 */
	private String shareTitle;
	/**
	 * Filled in onCreate in this order: a header, one segment per line with its destinations'
	 * times, then the download text and URL; every share path reads it with toString.
	 */
	private StringBuilder shareContent;
	/**
	 * Created on the first share click and kept, so later clicks reuse the same dialog and
	 * listener.
	 */
	private Dialog recommendDialog;
	/**
	 * Its selected state mirrors whether the station is a favourite, and the favourite click reads
	 * it to decide which way to toggle.
	 */
	private View activity_station_fav;
	/**
	 * Cache file path built from STATION_CACHE_FORMAT; getShareBitmap rewrites it on each image
	 * share.
	 */
	private String sharePic;

	/**
	 * Read once from the intent, default false; when true, picking start or end skips the history
	 * insert.
	 */
	private boolean isFromHis;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		cmApplication.getGoogleAnalyticsAgent().onScreen("车站详情");
		setContentView(R.layout.activity_station);

		isFromHis = getIntent().getBooleanExtra(KEY_IS_COMING_FROM_HIS, false);
		metro = CMData.getInstance().getMetro();

		// A missing extra gives -1, and the null check below handles any id the map does not
		// contain.
		station = metro.stations.get(getIntent().getIntExtra(KEY_STATION_ID, -1));
		if (station != null) {
			TextView station_name = (TextView) findViewById(R.id.station_name);
			station_name.setText(station.stationName);
			LinearLayout station_line_icons = (LinearLayout) findViewById(R.id.station_line_icons);
			ArrayList<CMData.Metro.Node> allNodes = station.getAllNodes();
			// A transfer station shows an icon for every node, and any other station shows only
			// the first node's line icon.
			if (station.isTransfer()) {
				for (CMData.Metro.Node node : allNodes) {
					TCImageView imageView = new TCImageView(this);
					imageView.setImageBitmap(metro.getLineIcon(node.lineId));
					imageView.setPadding(0, 0, tcActivityAbstractClass.dp2px(5), 0);
					station_line_icons.addView(imageView);
					// The view is not laid out yet, so it is measured by hand; a radius of half
					// the measured height gives fully rounded ends.
					TCUtil.measureView(imageView);
					imageView.setCornerRadius(imageView.getMeasuredHeight() / 2);

				}
				// The title uses a fixed transfer label here, while the else branch uses the
				// single line's name.
				shareTitle = getString(R.string.cm_station_share_title_format, station.stationName, "换乘站");

			} else {
				TCImageView imageView = new TCImageView(this);
				imageView.setImageBitmap(metro.getLineIcon(allNodes.get(0).lineId));
				imageView.setPadding(0, 0, tcActivityAbstractClass.dp2px(5), 0);
				station_line_icons.addView(imageView);
				TCUtil.measureView(imageView);
				imageView.setCornerRadius(imageView.getMeasuredHeight() / 2);

				shareTitle = getString(R.string.cm_station_share_title_format, station.stationName,
						metro.lines.get(allNodes.get(0).lineId).lineName);
			}

			shareContent = new StringBuilder();
			shareContent.append(station.stationName + "站首末车：\n");

			findViewById(R.id.station_start).setOnClickListener(this);
			findViewById(R.id.station_end).setOnClickListener(this);
			findViewById(R.id.station_exit_map).setOnClickListener(this);

			LinearLayout content_time_layout = (LinearLayout) findViewById(R.id.content_time_layout);
			// lineId starts at 0 as a "no line yet" marker, so the first entry opens a new line
			// segment as long as real line ids are non-zero.
			if (!station.stationLineStationDests.isEmpty()) {
				int lineId = 0;
				for (CMData.Metro.LineStationDest lineStationDest : station.stationLineStationDests) {
					View view = getLayoutInflater().inflate(R.layout.layout_station_time_item, null);
					TCImageView icon = (TCImageView) view.findViewById(R.id.icon);
					icon.setImageBitmap(metro.getLineSmallIcon(lineStationDest.lineId));
					TextView text = (TextView) view.findViewById(R.id.text);
					text.setText(getString(R.string.cm_station_direction_format,
							metro.destinations.get(lineStationDest.destId)));
					TextView time = (TextView) view.findViewById(R.id.time);
					// Shown as "first/ last", for example "06:00/ 23:30".
					time.setText(lineStationDest.firstMetroTime + "/ " + lineStationDest.lastMetroTime);
					content_time_layout.addView(view);

					TCUtil.measureView(icon);
					icon.setCornerRadius(icon.getMeasuredHeight() / 2);

					if (lineStationDest.lineId != lineId) {
						shareContent.append("\n" + metro.lines.get(lineStationDest.lineId).lineName + "-");
						lineId = lineStationDest.lineId;
					} else {
						shareContent.append('/');
					}

					shareContent.append(getString(R.string.cm_station_share_time_format,
							metro.destinations.get(lineStationDest.destId), lineStationDest.firstMetroTime,
							lineStationDest.lastMetroTime));
				}
				// Keeps the download text that follows on its own line.
				shareContent.append('\n');
			}

			ArrayList<CMData.Metro.Station.StationGuide> stationGuides = station.getStationGuides();
			LinearLayout content_toilet_layout = (LinearLayout) findViewById(R.id.content_toilet_layout);
			// If guides exist but none is of type toilet, the row still shows the icon next to
			// empty text.
			if (!stationGuides.isEmpty()) {
				LinearLayout linearLayout = new LinearLayout(this);
				ImageView imageView = new ImageView(this);
				imageView.setImageResource(R.drawable.cm_toilet);
				linearLayout.addView(imageView);
				imageView.setPadding(tcActivityAbstractClass.dp2px(10), 0, 0, 0);

				StringBuilder stringBuilder = new StringBuilder();
				for (CMData.Metro.Station.StationGuide stationGuide : stationGuides) {
					if ("toilet".equals(stationGuide.type)) {
						stringBuilder.append(stationGuide.info + "\n");
					}
				}
				TextView textView = new TextView(this);
				// trim drops the newline appended after the last toilet entry.
				textView.setText(stringBuilder.toString().trim());
				textView.setTextColor(Color.BLACK);
				textView.setPadding(tcActivityAbstractClass.dp2px(10), 0, 0, 0);
				textView.setTextSize(16f);
				linearLayout.addView(textView);
				content_toilet_layout.addView(linearLayout);
			} else {
				content_toilet_layout.setVisibility(View.GONE);
			}

			LinearLayout content_exits_layout = (LinearLayout) findViewById(R.id.content_exits_layout);
			// Each exit adds a bold name row and a grey row listing its points of interest.
			for (CMData.Metro.Station.Exit exit : station.exits) {
				LinearLayout linearLayout = new LinearLayout(this);
				linearLayout.setOrientation(LinearLayout.VERTICAL);
				TextView nameTextView = new TextView(this);
				nameTextView.getPaint().setFakeBoldText(true);
				nameTextView.setTextColor(Color.BLACK);
				nameTextView.setTextSize(16f);
				nameTextView.setText(exit.exitName + "出口");
				linearLayout.addView(nameTextView);

				TextView poisTextView = new TextView(this);
				poisTextView.setTextColor(Color.parseColor("#76756E"));
				poisTextView.setTextSize(16f);

				StringBuilder stringBuilder = new StringBuilder();
				for (CMData.Metro.Poi poi : exit.pois) {
					stringBuilder.append(poi.poiName + "、");
				}
				// Removes the separator left after the last POI; an exit with no POIs keeps an
				// empty string.
				if (stringBuilder.length() > 0) {
					stringBuilder.deleteCharAt(stringBuilder.length() - 1);
				}

				poisTextView.setText(stringBuilder.toString());
				linearLayout.addView(poisTextView);
				content_exits_layout.addView(linearLayout);
				linearLayout.setPadding(tcActivityAbstractClass.dp2px(15), tcActivityAbstractClass.dp2px(10), 0, 0);
			}

			// Appended last, so every shared text ends with the download line.
			shareContent.append(CMApplication.cm_share_download + getString(R.string.cm_share_url));
			activity_station_fav = findViewById(R.id.activity_station_fav);

			findViewById(R.id.activity_station_fav_area).setOnClickListener(this);
			findViewById(R.id.activity_station_share).setOnClickListener(this);
			findViewById(R.id.activity_station_report).setOnClickListener(this);

			// A stored favourite id of 0 means the station is not a favourite.
			activity_station_fav.setSelected(CMRightFragment.getStationFavoriteId(getApplicationContext(),
					station.stationId) != 0);

			// Leaves space below the last exit equal to the bottom bar's measured height plus
			// 10dp.
			View activity_station_bottom = findViewById(R.id.activity_station_bottom);
			TCUtil.measureView(activity_station_bottom);
			content_exits_layout.setPadding(0, 0, 0,
					activity_station_bottom.getMeasuredHeight() + tcActivityAbstractClass.dp2px(10));

			// For example, cache root "/c/", app id 3, station 12 and package version 5 give
			// "/c/3_12_5.png", so a new data package writes a different file.
			sharePic = String.format(STATION_CACHE_FORMAT, tcApplicationAbstractClass.getAppCacheRoot(), metro.metroAppId,
					station.stationId, metro.packageVersion);
		} else {
			// unknown station id
			finish();
		}
	}

	@Override
	protected void onInitActionBar() {
		// The action bar gets only a back button.
		tcActivityAbstractClass.setLeftJustBack();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		// Returns the choice to the caller, records history, sets the app's start station,
		// broadcasts event 7, logs analytics, then opens the map and closes this screen.
		case R.id.station_start: {
			Intent intent = new Intent();
			intent.putExtra(KEY_IS_START_OR_END, true);
			intent.putExtra(KEY_STATION_ID, station.stationId);
			setResult(RESULT_OK, intent);

			if (!isFromHis) {
				CMRightFragment.insertStationIntoHis(getApplicationContext(), station.stationId);
			}

			// Only the station is given; the other arguments are null or zero.
			cmApplication.setStartStation(station, null, null, 0, 0.0, 0.0);
			// Event 7 on the app broadcast filter tells receivers that the route endpoints
			// changed; the end branch sends the same event.
			sendBroadcast(new Intent(CMApplication.BROAD_CAST_FILTER).putExtra("BROAD_CAST_EVENT_KEY", 7));

			Map<String, String> map = new HashMap<String, String>();
			map.put("source", "station");
			map.put("stationName", station.stationName);
			TCTrackAgent.onEvent("StartInputBox", map);
			startActivity(new Intent(this, CMMainMapActivity.class));
			finish();
		}
			break;
		case R.id.station_end: {
			Intent intent = new Intent();
			// Same flow as the start case, but it marks the end and calls setEndStation.
			intent.putExtra(KEY_IS_START_OR_END, false);
			intent.putExtra(KEY_STATION_ID, station.stationId);
			setResult(RESULT_OK, intent);

			if (!isFromHis) {
				CMRightFragment.insertStationIntoHis(getApplicationContext(), station.stationId);
			}

			cmApplication.setEndStation(station, null, null, 0, 0.0, 0.0);
			sendBroadcast(new Intent(CMApplication.BROAD_CAST_FILTER).putExtra("BROAD_CAST_EVENT_KEY", 7));

			Map<String, String> map = new HashMap<String, String>();
			map.put("source", "station");
			map.put("stationName", station.stationName);
			TCTrackAgent.onEvent("EndInputBox", map);
			startActivity(new Intent(this, CMMainMapActivity.class));
			finish();
		}
			break;
		case R.id.station_exit_map:
			// The exit map opens only when the image <CM_ROOT><metroAppId>/exits/<stationId>.jpg
			// exists, and a notice dialog appears otherwise; the event at the end is tracked
			// either way.
			if (TCUtil.isFileExist(CMData.CM_ROOT + metro.metroAppId + "/exits/" + station.stationId + ".jpg")) {
				startActivity(new Intent(getApplicationContext(), CMStationExitActivity.class).putExtra(
						KEY_STATION_ID, station.stationId));
			} else {
				new AlertDialog.Builder(this).setTitle("提示").setMessage("工程师正在努力开发这个功能，即将上线啦")
						.setPositiveButton(android.R.string.ok, null).show();
			}

			TCTrackAgent.onEvent("StationInfoMap");
			break;
		case R.id.activity_station_fav_area:
			// The toggle direction comes from the view's selected state, not from a fresh storage
			// lookup.
			if (activity_station_fav.isSelected()) {
				CMRightFragment.setNotFav(cmApplication, false, station.stationId, 0, null, null, null, null, 0, 0);
				activity_station_fav.setSelected(false);
				Toast.makeText(cmApplication, "取消收藏", Toast.LENGTH_SHORT).show();
			} else {
				CMRightFragment.setStationFav(getApplicationContext(), station.stationId);
				activity_station_fav.setSelected(true);
				Toast.makeText(cmApplication, "成功收藏", Toast.LENGTH_SHORT).show();
				TCTrackAgent.onEvent("StationInfoBookmark");
			}
			break;
		case R.id.activity_station_share:
			if (recommendDialog == null) {
				// The three true flags are passed unchanged to the dialog builder, and the
				// anonymous listener keeps reading this activity's share fields.
				recommendDialog = tcActivityAbstractClass.getRecommendDialog(true, true, true, new TCUtil.TCRecommendListener() {
					@Override
					public void onWeixinTimeline() {
						// The timeline shares an image, so the screenshot is written first, and
						// nothing is sent if that write fails.
						if (tcApplicationAbstractClass.getTCWeiXin().isTimeLineSupport(cmApplication, true)) {
							if (getShareBitmap()) {
								tcApplicationAbstractClass.getTCWeiXin().shareImg2WeiXin(sharePic, false);
							}
						}
					}

					@Override
					public void onWeixin() {
						if (tcApplicationAbstractClass.getTCWeiXin().isWeiXinInstalledOrSupport(cmApplication, true)) {
							// This target sends text only, so no screenshot is taken.
							tcApplicationAbstractClass.getTCWeiXin().shareText2WeiXin(shareContent.toString(), true);
						}
					}

					@Override
					public void onTencentWeibo() {
						// When authorised, the post goes out now; otherwise the bind screen opens
						// and onActivityResult posts after a successful bind.
						if (tcApplicationAbstractClass.getTCTencentWeibo().isAuthorised()) {
							doWeiboShare(CALL_BIND_TENCENT);
						} else {
							startActivityForResult(new Intent(cmApplication, CMBindActivity.class).putExtra(
									CMBindActivity.BIND_TYPE, "TENCENT"), CALL_BIND_TENCENT);
						}
					}

					@Override
					public void onSinaWeibo() {
						if (tcApplicationAbstractClass.getTCSinaWeibo().isAuthorised()) {
							doWeiboShare(CALL_BIND_SINA);
						} else {
							startActivityForResult(
									new Intent(cmApplication, CMBindActivity.class).putExtra(CMBindActivity.BIND_TYPE, "SINA"),
									CALL_BIND_SINA);
						}

					}

					@Override
					public void onSMS() {
						tcActivityAbstractClass.sendSMS(shareContent.toString(), null);
					}

					@Override
					public void onMail() {
						// The screenshot is attached only when it was written, and the mail is
						// sent as text alone otherwise.
						tcActivityAbstractClass.sendEmail(shareTitle, shareContent.toString(), getShareBitmap() ? sharePic : null,
								true, null);
					}
				});
			}
			recommendDialog.show();

			TCTrackAgent.onEvent("StationInfoShare");
			break;
		case R.id.activity_station_report:
			startActivity(new Intent(getApplicationContext(), CMStationReportActivity.class).putExtra(KEY_STATION_ID,
					station.stationId));
			break;
		default:
			break;
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// A cancelled or failed bind, or any other request code, does nothing.
		if (((requestCode == CALL_BIND_SINA) || (requestCode == CALL_BIND_TENCENT)) && (resultCode == RESULT_OK)) {
			doWeiboShare(requestCode);
		}
	}

	/**
	 * Captures station_all and writes it as PNG to sharePic, overwriting any earlier file. Returns
	 * true only when the file was written. It returns false when no bitmap is captured or the file
	 * cannot be opened or written.
	 */
	private boolean getShareBitmap() {
		boolean shared = false;
		View station_all = findViewById(R.id.station_all);
		// Captures the whole station_all view, so the image matches what the screen currently
		// shows.
		Bitmap bitmap = TCUtil.takeViewShot(station_all);
		if (bitmap != null) {
			try {
				// Opening the stream truncates any earlier image at the same path.
				FileOutputStream outputStream = new FileOutputStream(sharePic);
				try {
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
				} finally {
					outputStream.close();
				}
				// Recycling happens only after a successful write, and the bitmap is not used
				// again here.
				bitmap.recycle();
				shared = true;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return shared;
	}

	/**
	 * callBindType selects the service: CALL_BIND_SINA or CALL_BIND_TENCENT.
	 */
	private void doWeiboShare(int callBindType) {
		String noPicture = null;
		// The sending notification appears before the screenshot and upload start, and the
		// listener replaces it with a success or failure notification.
		tcApplicationAbstractClass.showSendingNotification();

		if (callBindType == CALL_BIND_SINA) {
			tcApplicationAbstractClass.getTCSinaWeibo().sendWeibo(shareContent.toString(), false, 0, 0,
					getShareBitmap() ? sharePic : noPicture, new TCStatusListener() {
						@Override
						public void onTCStatus(boolean success, Object extra) {
							if (success) {
								tcApplicationAbstractClass.showSendSuccessNotification();
							} else {
								tcApplicationAbstractClass.showSendFailedNotification(false);
							}
						}
					});
		} else if (callBindType == CALL_BIND_TENCENT) {
			tcApplicationAbstractClass.getTCTencentWeibo().sendWeibo(shareContent.toString(), false, 0, 0,
					getShareBitmap() ? sharePic : noPicture, new TCStatusListener() {
						@Override
						public void onTCStatus(boolean success, Object extra) {
							if (success) {
								tcApplicationAbstractClass.showSendSuccessNotification();
							} else {
								tcApplicationAbstractClass.showSendFailedNotification(false);
							}
						}
					});
		}
	}

}
