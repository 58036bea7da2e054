/*
 * Drives each report screen in Robolectric and checks what reaches StubServer after a send. setUp
 * starts the server, installs the test city and registers MediaScanner under the media-store
 * authority before any activity is built. Every screen is first put through sendEmptyIsRefused,
 * which clicks send on an empty form and expects a dialog with no new request at the URL. Then the
 * fields are filled and send clicks again, idles until the screen finishes, and returns the single
 * new request. The incident case also plays the camera by writing a PNG itself, then waits for the
 * later picture upload to delete that file.
 */
package com.tc.cm.activity;

import static com.tc.cm.activity.CMOperationsNoticeActivityTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.tc.TCStatusListener;
import com.tc.cm.CMOperationsNotice;
import com.tc.cm.TestCity;
import com.tc.cm.hk.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

import stubs.server.StubServer;

/** The report screens: each send reaches the server with its fields; an empty report is refused on the screen. */
@RunWith(RobolectricTestRunner.class)
public class CMReportActivitiesTest {
	/**
	 * The URLs whose requests StubServer.received lists; notice corrections and incident reports
	 * post to INFO_REPORT, route and station corrections to ISSUE, and the incident photo goes to
	 * INFO_REPORT plus "/pic".
	 */
	private static final String INFO_REPORT = "https://service.metroapp.example/restsvcs/infoReport";
	private static final String ISSUE = "https://service.metroapp.example/commentsvcs/issue";

	@Before
	public void setUp() {
		StubServer.start();
		TestCity.install();
		// Registering MediaScanner under MediaStore.AUTHORITY means a resolver call on the media
		// store from the report screen resolves to it.
		Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
	}

	/** The device's media store: Android hands it the camera's file:// output of an app that targets
	 *  SDK 19 to scan; this one answers with the file itself. */
	public static class MediaScanner extends ContentProvider {
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}

		/**
		 * The other provider operations are not used by these tests and answer with null or zero
		 * rows.
		 */
		public boolean onCreate() { return true; }
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String selection, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	/** the right action-bar button (send); an empty report is refused with a dialog and nothing is sent */
	private static void sendEmptyIsRefused(Activity activity, String url) {
		// Counted before the click so the check below is relative to it; other tests or earlier
		// sends may already have recorded requests at this URL.
		int before = StubServer.received(url).size();
		activity.findViewById(R.id.tc_action_bar_right_btn).performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("内容为空", shadowOf(dialog).getTitle().toString());
		dialog.dismiss();
		// Idling briefly after the dismiss gives any request the click might have queued time to
		// arrive before the counts are compared.
		idle(50);
		assertEquals(before, StubServer.received(url).size());
		// The screen must still be open: send treats finishing as the sign that the server
		// accepted a report.
		assertFalse(activity.isFinishing());
	}

	/** sends and waits for the screen to close on the server's OK; returns what the server got */
	private static Map<String, String> send(Activity activity, String url) {
		int before = StubServer.received(url).size();
		activity.findViewById(R.id.tc_action_bar_right_btn).performClick();
		// Polls up to 500 times with 10 ms idles, roughly five seconds, and stops as soon as the
		// activity is finishing; the assert below fails if the server's reply never closed it.
		for (int i = 0; i < 500 && !activity.isFinishing(); i++) {
			idle(10);
		}
		assertTrue(activity.isFinishing());
		List<Map<String, String>> received = StubServer.received(url);
		assertEquals(before + 1, received.size());
		// received keeps arrival order, so the request at index before is the one this click made;
		// with one earlier request, before is 1 and received.get(1) is returned.
		return received.get(before);
	}

	@Test
	public void noticeCorrectionAndIncidentReportReachTheServer() throws IOException {
		// A one-element array, because the anonymous listener may only capture effectively final
		// locals but still has to set a flag this method reads.
		final boolean[] refreshed = new boolean[1];
		// The correction below asserts notice 2's title and metroId "1", so the singleton is
		// pointed at metro 1 and refreshed before the activity is built; the loop waits up to
		// about five seconds for the callback, whatever its status.
		CMOperationsNotice.getInstance().setCurrentMetroId(1);
		CMOperationsNotice.getInstance().refresh(new TCStatusListener() {
			@Override
			public void onTCStatus(boolean status, Object object) {
				refreshed[0] = true;
			}
		});
		for (int i = 0; i < 500 && !refreshed[0]; i++) {
			idle(10);
		}

		// correction of notice 2
		Activity correction = Robolectric.buildActivity(CMOperationsNoticeItemReportActivity.class,
				new Intent().putExtra("KEY_CM_BROADCAST_ID", 2)).setup().get();
		assertEquals("原文标题：“金钟至中环暂停服务”", ((TextView) correction.findViewById(R.id.broadcast_item_report_title)).getText().toString());
		((EditText) correction.findViewById(R.id.broadcast_item_report_content)).setText("   ");
		sendEmptyIsRefused(correction, INFO_REPORT);
		((EditText) correction.findViewById(R.id.broadcast_item_report_content)).setText(" 应为 02:00 恢复 ");
		((EditText) correction.findViewById(R.id.broadcast_item_report_contact)).setText("9123 4567");
		Map<String, String> sent = send(correction, INFO_REPORT);
		assertEquals("2", sent.get("noticeId"));
		assertEquals("0", sent.get("type"));
		assertEquals("1", sent.get("metroId"));
		assertEquals("9123 4567", sent.get("contact"));
		assertEquals("false", sent.get("hasPic"));
		// The sent content holds the notice's original title and ends with the typed text without
		// its surrounding spaces, so the screen trims the input.
		assertTrue(sent.get("content"), sent.get("content").contains("金钟至中环暂停服务") && sent.get("content").endsWith("应为 02:00 恢复"));

		// incident report: line, station, type and a photo from the camera
		CMOperationsNoticeReportActivity report = Robolectric.buildActivity(CMOperationsNoticeReportActivity.class).setup().get();
		// Idling lets the screen fill its spinners before selections are made on them.
		idle(50);
		sendEmptyIsRefused(report, INFO_REPORT);
		((Spinner) report.findViewById(R.id.broadcast_report_spinner_line)).setSelection(1); // 港岛线
		// Idle after each selection because the station choices follow the chosen line; line
		// position 1 and station position 4 are what produce lineId "2" and stationId "10" in the
		// request below.
		idle(50);
		((Spinner) report.findViewById(R.id.broadcast_report_spinner_station)).setSelection(4); // 铜锣湾
		idle(50);
		((RadioButton) report.findViewById(R.id.broadcast_report_radio3)).setChecked(true);
		// The picture button opens a choice dialog; item 0 starts the camera for a result.
		report.findViewById(R.id.broadcast_report_pic).performClick();
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0); // 拍照
		Intent camera = shadowOf(report).getNextStartedActivityForResult().intent;
		// The camera intent names the file for the shot in EXTRA_OUTPUT; the test writes a 40 by
		// 30 PNG there itself.
		Uri shot = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		File photo = new File(shot.getPath());
		OutputStream out = new FileOutputStream(photo); // the camera writes its shot
		Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		// The result carries no data intent, as with a camera that writes to EXTRA_OUTPUT; the
		// button label changing to the upload-screenshot string shows the photo was taken up.
		shadowOf(report).receiveResult(camera, Activity.RESULT_OK, null);
		assertEquals(report.getString(R.string.cm_manage_upload_screenshot), ((TextView) report.findViewById(R.id.broadcast_report_pic)).getText().toString());
		((EditText) report.findViewById(R.id.broadcast_report_content)).setText("扶手电梯停了");
		// Baseline for the picture endpoint, read before the send because the upload only follows
		// the report.
		int pics = StubServer.received(INFO_REPORT + "/pic").size();
		sent = send(report, INFO_REPORT);
		// noticeId is "0" here since the incident is not tied to a notice, and content gets a
		// fixed prefix before the typed text.
		assertEquals("6004", sent.get("type"));
		assertEquals("2", sent.get("lineId"));
		assertEquals("10", sent.get("stationId"));
		assertEquals("0", sent.get("noticeId"));
		assertEquals("事件报告：扶手电梯停了", sent.get("content"));
		assertEquals("true", sent.get("hasPic"));
		// picName is the photo file's name, the value that ties the report to the picture upload
		// that follows.
		assertEquals(photo.getName(), sent.get("picName"));
		// then the photo goes up and is deleted
		for (int i = 0; i < 500 && photo.exists(); i++) {
			idle(10);
		}
		assertFalse(photo.exists());
		Map<String, String> pic = StubServer.received(INFO_REPORT + "/pic").get(pics);
		assertEquals(photo.getName(), pic.get("picName"));
		// The recorded upload must show files, so "0" under _files fails.
		assertNotEquals("0", pic.get("_files"));
	}

	@Test
	public void routeAndStationCorrectionsReachTheServer() {
		// The start and end names come only from the extras and reappear in the formatted content
		// below.
		Activity route = Robolectric.buildActivity(CMRouteReportActivity.class, new Intent()
				.putExtra(CMRouteReportActivity.KEY_START_STATION_NAME, "上环").putExtra(CMRouteReportActivity.KEY_END_STATION_NAME, "观塘")).setup().get();
		sendEmptyIsRefused(route, ISSUE);
		((RadioButton) route.findViewById(R.id.route_report_radio2)).setChecked(true);
		((EditText) route.findViewById(R.id.route_report_content)).setText("票价应为 23");
		Map<String, String> sent = send(route, ISSUE);
		assertEquals("1006", sent.get("type"));
		// Content is cm_route_report_format filled with start, end and the typed text, in that
		// order.
		assertEquals(route.getString(R.string.cm_route_report_format, "上环", "观塘", "票价应为 23"), sent.get("content"));

		// 金钟: a first train changed in the picker, an exit addition and other text
		Activity station = Robolectric.buildActivity(CMStationReportActivity.class, new Intent().putExtra("KEY_STATION_ID", 2)).setup().get();
		assertEquals("金钟", ((TextView) station.findViewById(R.id.layout_station_report_title_name)).getText().toString());
		sendEmptyIsRefused(station, ISSUE);
		// The expected content is built from the first times row's own destination and last time,
		// so the test fixes only the edited first time.
		ViewGroup firstRow = (ViewGroup) ((ViewGroup) station.findViewById(R.id.station_report_times)).getChildAt(0);
		TextView firstTime = (TextView) firstRow.findViewById(R.id.station_report_time_item_first_time);
		String lastTime = ((TextView) firstRow.findViewById(R.id.station_report_time_item_last_time)).getText().toString();
		String dest = ((TextView) firstRow.findViewById(R.id.station_report_time_item_name)).getText().toString();
		firstTime.performClick();
		// Clicking the first-time text opens a TimePickerDialog; confirming 6:30 writes "06:30",
		// zero-padded.
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateTime(6, 30);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals("06:30", firstTime.getText().toString());
		// First row of the exits list; child 1 is its EditText, and the expected "B：" shows this
		// row is exit B.
		ViewGroup exitB = (ViewGroup) ((ViewGroup) station.findViewById(R.id.station_report_exits)).getChildAt(0);
		((EditText) exitB.getChildAt(1)).setText("太古广场");
		((EditText) station.findViewById(R.id.station_report_content)).setText("电梯维修中");
		sent = send(station, ISSUE);
		assertEquals("2000", sent.get("type"));
		// The expected text joins, in order, the station line, the changed time row from
		// cm_station_report_time_format, the exit line and the other-problems line.
		assertEquals("所在站点：金钟\n" + station.getString(R.string.cm_station_report_time_format, dest, "06:30", lastTime)
				+ "B：太古广场\n其他问题：电梯维修中", sent.get("content"));
	}
}
