/*
 * Exercises the arrival notice end to end. noticeOnRoute installs the test city, binds a real
 * CMService, sets the SIM operator and routes media through a recorder, then switches the notice
 * on from the route screen. The tests move the phone between cells with cell(). They then check
 * the service's fields, the notification with id 7, the last voice played and the dialog activity
 * the service started. noticeOnRoute must run first, because it sets the service and telephony
 * fields that cell() uses.
 */
package com.tc.cm.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tc.cm.CMApplication;
import com.tc.cm.CMData;
import com.tc.cm.CMService;
import com.tc.cm.TestCity;
import com.tc.cm.hk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** 到站提醒: a notice set on the route screen follows the phone's cells to the transfer and the end. */
@RunWith(RobolectricTestRunner.class)
public class CMCellNoticeDialogActivityTest {
	private final CMApplication app = (CMApplication) RuntimeEnvironment.getApplication();
	/**
	 * Every source the media player is asked to play, in order; the last entry is the most recent
	 * voice.
	 */
	private final List<DataSource> played = new ArrayList<>();
	private CMService service;
	private TelephonyManager telephony;

	/** The phone moves into the cell of China Mobile id {@code cid}; the telephony service tells its listeners. */
	private void cell(int cid) {
		GsmCellLocation location = new GsmCellLocation();
		// The LAC is always 1; only the cid changes between steps.
		location.setLacAndCid(1, cid);
		shadowOf(telephony).setCellLocation(location);
		// Idling delivers the location change to the service's listener before the test looks at
		// the service.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private DataSource voice(String asset) throws IOException {
		try (AssetFileDescriptor fd = app.getAssets().openFd(asset)) {
			// This matches the descriptor transform set in noticeOnRoute, so an asset equals a
			// played source exactly when their offsets match.
			return DataSource.toDataSource("asset@" + fd.getStartOffset());
		}
	}

	private Notification notification() {
		// A null result means no notification with id 7 has been posted.
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(7);
	}

	/** The dialog the service opened, started, with its three lines checked. */
	private ActivityController<CMCellNoticeDialogActivity> dialog(String... lines) {
		// Each call consumes one started intent, so consecutive calls check consecutive dialog
		// starts.
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(CMCellNoticeDialogActivity.class.getName(), intent.getComponent().getClassName());
		ActivityController<CMCellNoticeDialogActivity> controller = Robolectric.buildActivity(
				CMCellNoticeDialogActivity.class, intent).setup();
		// Idling runs the work that fills the three text lines before they are read.
		shadowOf(Looper.getMainLooper()).idle();
		View root = controller.get().findViewById(android.R.id.content);
		int[] ids = { R.id.layout_cell_notice_txt0, R.id.layout_cell_notice_txt1, R.id.layout_cell_notice_txt2 };
		for (int i = 0; i < 3; i++) {
			assertEquals(lines[i], ((TextView) root.findViewById(ids[i])).getText().toString());
		}
		return controller;
	}

	private static void pressOk(ActivityController<CMCellNoticeDialogActivity> controller) {
		ViewGroup box = (ViewGroup) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
		// The OK button is taken as the last child of the content's first child; the text check
		// fails if the layout order changes.
		TextView ok = (TextView) box.getChildAt(box.getChildCount() - 1);
		assertEquals("知道了", ok.getText().toString());
		ok.performClick();
	}

	/** Sets the notice on the route 尖沙咀 → 湾仔 from the route screen: 荃湾线 one stop to 金钟 (3 min), transfer (2), 港岛线 one stop (2). */
	private CMRouteActivity noticeOnRoute() {
		CMData.Metro metro = TestCity.install();
		service = Robolectric.setupService(CMService.class);
		// Binding by component hands out this service's binder, so the route screen talks to the
		// same instance the tests inspect.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CMService.class),
				service.onBind(null));
		telephony = (TelephonyManager) service.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(telephony).setSimOperator("46000"); // China Mobile: EDGES.CM2G
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		// Each source is recorded and reported as 1000 ms long with no preparation delay, so
		// playback completes as the looper idles.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			played.add(source);
			return new ShadowMediaPlayer.MediaInfo(1000, 0);
		});

		// Stations 3 and 9 of the test city are the 尖沙咀 and 湾仔 ends named above.
		app.setRoute(metro.stations.get(3), null, null, 0, 0, 0, metro.stations.get(9), null, null, 0, 0, 0, true);
		CMRouteActivity route = Robolectric.buildActivity(CMRouteActivity.class).setup().get();
		// waitForRoute returns once the route is computed, so the notice button has a route to
		// offer.
		CMRouteActivityTest.waitForRoute(route, null);
		route.findViewById(R.id.activity_route_notice).performClick();
		// The notice button first asks; the positive button starts the notice.
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return route;
	}

	@Test
	public void noticeAtTransferAndEndThenStops() throws IOException {
		CMRouteActivity route = noticeOnRoute();
		assertEquals(View.VISIBLE, route.findViewById(R.id.activity_route_notice_board).getVisibility());
		// Before any cell change the message counts from the start: one stop to the transfer,
		// about 3 minutes.
		assertEquals("距离换乘站\n金钟\n还有1站，约3分钟", service.noticeMsg);
		// Nothing is posted until an arrival.
		assertNull(notification());

		// on the train to 金钟: the cell of the edge 尖沙咀→金钟 means arriving at the transfer
		cell(4102);
		// The cid 4102 moves the service to node 102.
		assertEquals(102, service.currentNodeId);
		assertTrue(notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("金钟"));
		assertEquals(CMCoverActivity.class.getName(),
				shadowOf(notification().contentIntent).getSavedIntent().getComponent().getClassName());
		// The arrival takes a wake lock that stays held.
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertEquals(voice("exchange_arriving.mp3"), played.get(played.size() - 1));
		assertEquals(app.getResources().getColor(R.color.cm_notice_green), service.noticeBgColor);
		assertEquals("即将到达换乘站", ((TextView) route.findViewById(R.id.layout_cell_notice_txt0)).getText().toString());
		pressOk(dialog("即将到达换乘站", "金钟", "请准备下车"));
		assertTrue(service.autoNoticeRoute != null); // a transfer does not end the notice

		// 港岛线 has no cell ids: the end comes when its 4 minutes are up
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(239));
		// The timer covers the 2-minute transfer plus the 2-minute stop, 240 s in all. At 239 s
		// the node is still 102, and one more second moves it to 204.
		assertEquals(102, service.currentNodeId);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(204, service.currentNodeId);
		assertEquals(voice("destination_arriving.mp3"), played.get(played.size() - 1));
		ActivityController<CMCellNoticeDialogActivity> end = dialog("即将到达目的地", "湾仔", "请准备下车");
		assertTrue(ShadowLog.getLogsForTag("Flurry=====>").stream().anyMatch(log -> "AlarmAlerts".equals(log.msg))); // tracked
		// leaving the dialog at the end cancels the notice; its button afterwards only closes it
		end.pause().resume();
		// Pausing and resuming the end dialog clears the running notice before its button is
		// pressed.
		assertNull(service.autoNoticeRoute);
		pressOk(end);
		assertTrue(end.get().isFinishing());

		// cancelled: cells change, nothing more is said
		int count = played.size();
		cell(4103);
		// After the cancel, a new cell resets the node to 0, starts no dialog and plays no sound.
		assertEquals(0, service.currentNodeId);
		assertNull(shadowOf(app).getNextStartedActivity());
		assertEquals(count, played.size());
	}

	/** Staying on past the transfer: the next cell on the same line says so, and the timer to the end is dropped. */
	@Test
	public void missedTransfer() throws IOException {
		noticeOnRoute();
		cell(4102);
		// Consumes the transfer dialog's intent, so the later dialog() call sees the
		// missed-transfer one.
		shadowOf(app).getNextStartedActivity();
		cell(4101); // 金钟 → 中环 on 荃湾线
		assertEquals("您已坐过换乘站\n金钟\n请下车换乘反方向列车", service.noticeMsg);
		assertEquals(app.getResources().getColor(R.color.cm_notice_red), service.noticeBgColor);
		assertEquals(voice("exchange_midssed.mp3"), played.get(played.size() - 1));
		dialog("您已坐过换乘站", "金钟", "请下车换乘反方向列车");
		// Ten minutes is well past the 4-minute timer, yet the node stays 101, which shows the
		// timer was dropped.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
		assertEquals(101, service.currentNodeId);
	}
}
