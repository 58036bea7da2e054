/*
 * Runs the city list screen against the stub server with city 1 installed. open builds the screen
 * and waits until both rows are drawn and the second reads 深圳. The tests then click rows and
 * buttons, confirm dialogs with confirm(), and poll row texts with waitFor while downloads run off
 * the main thread. service() binds to a running service so a test can reach its state directly.
 * Tests use it to point a download at a local slow server or to give CMService a running notice.
 */
package com.tc.cm.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.tc.TCService;
import com.tc.TCServiceConnection;
import com.tc.TCUtil;
import com.tc.cm.CMApplication;
import com.tc.cm.CMData;
import com.tc.cm.CMDownloadData;
import com.tc.cm.CMDownloadService;
import com.tc.cm.CMService;
import com.tc.cm.TestCity;
import com.tc.cm.hk.R;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.server.StubServer;

/** The city list: download, open, update, cancel and delete against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class CMDownloadActivityTest {
	private static final String CM_LIST = CMDownloadService.CM_LIST;
	/**
	 * Row positions in the list: 香港 first, 深圳 second.
	 */
	private static final int HK = 0, SZ = 1;
	private CMDownloadActivity activity;
	private ListView list;

	@Before
	public void setUp() {
		StubServer.start();
		TestCity.install();
	}

	/** the list screen as the app starts it; waits for the server's list */
	private void open() {
		open(new Intent());
	}

	private void open(Intent intent) {
		// The class name is set explicitly on the intent, with the package com.tc.cm.hk.
		activity = Robolectric.buildActivity(CMDownloadActivity.class, intent.setClassName("com.tc.cm.hk", CMDownloadActivity.class.getName())).setup().get();
		list = (ListView) activity.findViewById(com.tc.R.id.tc_simple_listview);
		// The row text is "深圳 " with a trailing space.
		waitFor(() -> list.getChildCount() == 2 && text(SZ, R.id.cm_download_name).equals("深圳 "));
	}

	/** a service the screen is bound to */
	private <T extends TCService> T service(Class<T> type) {
		// A list holds the bound service because the anonymous connection cannot assign a local
		// variable.
		List<T> service = new ArrayList<T>();
		activity.bindService(new Intent(activity, type), new TCServiceConnection() {
			public void onServiceConnected(ComponentName name, TCService.TCServiceBinder binder) {
				service.add(type.cast(binder.getTCService()));
			}

			public void onServiceDisconnected(ComponentName name) {
			}
		}, Context.BIND_AUTO_CREATE);
		// The connection is delivered while the looper idles, so waitFor polls until it arrives.
		waitFor(() -> !service.isEmpty());
		return service.get(0);
	}

	private String text(int row, int id) {
		return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
	}

	private static void waitFor(BooleanSupplier done) {
		// Up to 300 rounds of 100 ms of looper time, each with a 10 ms sleep; if the condition
		// still fails, the test fails with "timed out".
		for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		if (!done.getAsBoolean()) {
			fail("timed out");
		}
	}

	private static AlertDialog confirm() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Presses the positive button, then idles so the work it posts runs before the test
		// continues.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return dialog;
	}

	@Test
	public void secondCityDownloadsFromTheListAndOpens() {
		open();
		// The list request posts the held city's version in its metros field. Afterwards the old
		// list file is gone and the newer one, named by the server's timestamp, is kept.
		assertEquals("{\"1\":1405655086}", StubServer.received(CM_LIST + "1405655086").get(0).get("metros"));
		assertFalse(new File(CMData.CM_ROOT + "metrolist_1405655086").exists());
		assertTrue(new File(CMData.CM_ROOT + "metrolist_1412121600").isFile());
		assertEquals("更新", text(HK, R.id.cm_download_right_text));
		assertEquals("下载", text(SZ, R.id.cm_download_right_text));
		// The size text is the length of the server's zip, formatted by getFileSize.
		assertEquals(TCUtil.getFileSize(new File("stubs/server/data/cities/2.zip").length()), text(SZ, R.id.cm_download_size));

		list.performItemClick(list.getChildAt(SZ), SZ, 0);
		waitFor(() -> text(SZ, R.id.cm_download_right_text).equals("打开"));
		assertTrue(new File(CMData.CM_ROOT + "2/Metro.sqlite").isFile());
		// After unpacking, the temporary download file is gone.
		assertFalse(new File(CMData.CM_ROOT + "2.zip_temp").exists());

		// an arrival notice running in city 1 is ended first, after confirmation
		CMData.Metro hk = CMData.getInstance().getMetro();
		((CMApplication) activity.getApplication()).setRoute(hk.stations.get(3), null, null, 0, 0, 0, hk.stations.get(9), null, null, 0, 0, 0, true);
		CMService notice = service(CMService.class);
		notice.autoNoticeRoute = CMRouteActivityTest.waitForRoute(Robolectric.buildActivity(CMRouteActivity.class).setup().get(), null);
		list.performItemClick(list.getChildAt(SZ), SZ, 0);
		assertEquals("当前城市已设置报站，结束它？", shadowOf(confirm()).getMessage().toString());
		// Confirming the dialog clears the notice before the switch.
		assertNull(notice.autoNoticeRoute);
		waitFor(activity::isFinishing);
		Intent main = shadowOf(activity).getNextStartedActivity();
		assertEquals(CMMainActivity.class.getName(), main.getComponent().getClassName());
		// the main screen of the old city beneath the list is cleared
		assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertEquals("深圳", CMData.getInstance().getMetro().cityName);
	}

	@Test
	public void cancelStopsADownloadWhileTheUpdateOfCity1WaitsThenApplies() throws Exception {
		// city 2 comes from a server that sends 1000 of its 100000 bytes, then waits to send the rest
		CountDownLatch release = new CountDownLatch(1);
		// Listens on 8180, the port of the download URL set below.
		HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 8180), 0);
		slow.createContext("/", exchange -> {
			// The server announces 100000 bytes, sends 1000, and blocks on the latch; after a
			// cancel the failed write is ignored.
			exchange.sendResponseHeaders(200, 100000);
			OutputStream body = exchange.getResponseBody();
			try {
				body.write(new byte[1000]);
				body.flush();
				release.await();
				body.write(new byte[99000]);
			} catch (Exception e) {
				// the client is gone
			}
			exchange.close();
		});
		slow.start();
		try {
			open();
			CMDownloadService downloadService = service(CMDownloadService.class);
			((CMDownloadData) downloadService.downloadDataHashMap.get(2)).update(2, "深圳", 1, "", 1409529600, 100000,
					"http://service.metroguide.example:8180/2.zip", 0, "");
			list.performItemClick(list.getChildAt(SZ), SZ, 0);
			waitFor(() -> text(SZ, R.id.cm_download_right_text).equals("取消"));
			// 100000 / 1024 = 97.66, shown as 97.7K; 1000 of 100000 bytes is 1%.
			waitFor(() -> text(SZ, R.id.cm_download_percent_info).equals("1000B/97.7K"));
			assertEquals("1%", text(SZ, R.id.cm_download_percent));

			// the offered update of city 1 waits for the running download
			list.getChildAt(HK).findViewById(R.id.cm_download_right_text).performClick();
			AlertDialog offer = confirm();
			assertEquals("香港数据更新", shadowOf(offer).getTitle().toString());
			assertTrue(shadowOf(offer).getMessage().toString().contains("1、新增观塘线石硖尾站"));
			// A second download is queued behind the running one and shows 等待中.
			waitFor(() -> text(HK, R.id.cm_download_right_text).equals("等待中"));

			list.getChildAt(SZ).findViewById(R.id.cm_download_right_text).performClick();
			assertEquals(activity.getString(R.string.cm_r_u_sure2cancel_download), shadowOf(confirm()).getMessage().toString());
			// Released after the cancel so the server thread can end.
			release.countDown();
			waitFor(() -> text(SZ, R.id.cm_download_right_text).equals("下载"));
			// Fewer than all bytes arrived, and both the city folder and the temporary file are
			// removed.
			assertTrue(downloadService.downloadDataHashMap.get(2).getDownloadedSize() < 100000);
			assertFalse(new File(CMData.CM_ROOT + "2").exists());
			assertFalse(new File(CMData.CM_ROOT + "2.zip_temp").exists());

			// then the update comes as the changes from the version the app posted
			waitFor(() -> text(HK, R.id.cm_download_right_text).equals("打开"));
			// The update is fetched once from the CM_UPDATE path; it leaves the new timestamp and
			// adds station 13.
			assertEquals(1, StubServer.received(CMDownloadService.CM_UPDATE + "/1.zip").size());
			assertEquals("1412121600", TCUtil.file2String(CMData.CM_ROOT + "1/timestamp").trim());
			CMData.Metro metro = CMData.getInstance().getMetro();
			assertEquals(1412121600, metro.packageVersion);
			assertEquals("石硖尾", metro.stations.get(13).stationName);
		} finally {
			// Releasing the latch and stopping the server in finally frees the handler thread and
			// the port even when an assertion fails.
			release.countDown();
			slow.stop(0);
		}
	}

	@Test
	public void anItemWithoutASizeTakesNoneFromTheItemBefore() throws Exception {
		// the list held is the server's newest, so it stays; 深圳's item gives no filesize
		Files.write(Paths.get(CMData.CM_ROOT + "metrolist_1412121600"), new String(Files.readAllBytes(Paths.get("src/main/assets/metrolist_1405655086")), "UTF-8")
				.replace("</metrolist>", "<item><id>2</id><name>深圳</name><lastupdate>1409529600</lastupdate><orderIndex>1</orderIndex><fullDownload>"
						+ CMDownloadService.CM_DOWNLOAD + "/2.zip</fullDownload></item></metrolist>").getBytes("UTF-8"));
		open();
		// The missing size shows as getFileSize(0), not the size of the item before it.
		assertEquals(TCUtil.getFileSize(0), text(SZ, R.id.cm_download_size));
	}

	@Test
	public void longPressDeletesTheCurrentCityAfterConfirmation() throws Exception {
		// a city the server's list no longer holds is deleted with its folder
		new File(CMData.CM_ROOT + "3").mkdirs();
		Files.write(Paths.get(CMData.CM_ROOT + "3/timestamp"), "1400000000".getBytes());
		Files.write(Paths.get(CMData.CM_ROOT + "metrolist_1405655086"), new String(Files.readAllBytes(Paths.get("src/main/assets/metrolist_1405655086")), "UTF-8")
				.replace("</metrolist>", "<item><id>3</id><name>旧城</name><lastupdate>1400000000</lastupdate><orderIndex>2</orderIndex></item></metrolist>").getBytes("UTF-8"));
		open(new Intent().putExtra(CMDownloadActivity.KEY_IS_FROM_MAINPAGE, true));
		assertFalse(new File(CMData.CM_ROOT + "3").exists());

		// The long click is sent to the listener directly.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(HK), HK, 0);
		AlertDialog dialog = confirm();
		assertEquals(activity.getString(R.string.cm_r_u_sure2delete_data), shadowOf(dialog).getMessage().toString());
		waitFor(() -> text(HK, R.id.cm_download_right_text).equals("下载"));
		assertFalse(new File(CMData.CM_ROOT + "1").exists());
		// Deleting the current city leaves no current city, id 0.
		assertEquals(0, CMData.getInstance().getCurrentMetroId());

		// with no city current, Back from the list opened by the main page stays on the list
		activity.onBackPressed();
		assertEquals(activity.getString(R.string.cm_no_city_selected), ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
	}
}
