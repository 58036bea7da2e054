/*
 * Tests the launcher screen from a wiped device. A first start unpacks city 1 behind a progress
 * dialog and leads to the welcome page and then the main screen. A second start goes straight to
 * the main screen. An outdated city is unpacked again, and a broken unpack removes the folder.
 * startCover builds the activity from the package's launch intent, idles until it finishes and
 * destroys it, then returns the next started intent, so each test reads the screen's choice from
 * that value.
 */
package com.tc.cm.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import com.tc.TCUtil;
import com.tc.cm.CMData;
import com.tc.cm.CMProgressDialog;
import com.tc.cm.TestCity;
import com.tc.cm.hk.R;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Scanner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class CMCoverActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * City 1's folder under CM_ROOT; the tests append file names to it.
	 */
	private final String city = CMData.CM_ROOT + "1/";

	@Before
	public void cleanDevice() {
		// Before each test the server answers and the device holds no city.
		StubServer.start();
		TestCity.reset();
	}

	@Test
	public void firstStartUnpacksTheCityShowsTheWelcomePageThenTheMainScreen() throws Exception {
		Intent next = startCover();
		// unpacked behind the progress dialog, which is gone again
		assertTrue(ShadowDialog.getLatestDialog() instanceof CMProgressDialog);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// The timestamp file records the unpacked package version; the third test lowers it to
		// force a new unpack.
		assertEquals("1405655086", TCUtil.file2String(city + "timestamp").trim());
		assertTrue(new File(city + "Metro.sqlite").isFile());
		assertEquals(1, CMData.getInstance().getCurrentMetroId());
		assertEquals(CMNewWelcomeActivity.class.getName(), next.getComponent().getClassName());

		CMNewWelcomeActivity welcome = Robolectric.buildActivity(CMNewWelcomeActivity.class, next).setup().get();
		WebView page = (WebView) welcome.findViewById(com.tc.R.id.tc_webview);
		assertEquals("file:///android_asset/welcome/index.html", shadowOf(page).getLastLoadedUrl());
		String html = new Scanner(app.getAssets().open("welcome/index.html"), "UTF-8").useDelimiter("\\A").next();
		assertTrue(html.contains("href=\"app://removeIntro/shareStatus/0\""));
		// The welcome page's link is intercepted by the page's client, which finishes the welcome
		// screen and starts the main screen.
		assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "app://removeIntro/shareStatus/0"));
		assertTrue(welcome.isFinishing());
		next = shadowOf(app).getNextStartedActivity();
		assertEquals(CMMainActivity.class.getName(), next.getComponent().getClassName());

		// a city whose tiles are JPG, and a file with no extension among them
		for (File tile : new File(city + "Tiles").listFiles()) {
			tile.renameTo(new File(tile.getPath().replace(".png", ".jpg")));
		}
		new File(city + "Tiles/README").createNewFile();
		CMMainActivity main = Robolectric.buildActivity(CMMainActivity.class, next).setup().get();
		// the main screen's checks of the city list (the server offers a newer city 1) and of the app
		// version answer within this test
		for (int i = 0; i < 100 && (main.findViewById(R.id.main_list_head_city) == null
				|| ShadowDialog.getLatestDialog() == null || !new File(CMData.CM_ROOT + "versions").exists()); i++) {
			idle();
		}
		assertEquals("香港", ((TextView) main.findViewById(R.id.main_list_head_city)).getText().toString());
		assertTrue(CMData.getInstance().getMetro().isTileJpgOrPng);
	}

	@Test
	public void secondStartGoesStraightToTheMainScreen() {
		startCover();
		// The deleted file stays missing, which shows the second start did not unpack again.
		new File(city + "exits/1.jpg").delete();
		Intent next = startCover();
		assertEquals(CMMainActivity.class.getName(), next.getComponent().getClassName());
		assertFalse("city 1 unpacked again", new File(city + "exits/1.jpg").exists());
	}

	@Test
	public void anOlderCityIsUnpackedAgainAndAFailedUnpackingRemovesTheFolder() throws Exception {
		TestCity.install();
		CMData.getInstance().isFristInstall(true);
		// A timestamp of 1405655085 is one below the package's 1405655086, so the city counts as
		// older and is unpacked again.
		Files.write(new File(city + "timestamp").toPath(), "1405655085".getBytes("UTF-8"));
		new File(city + "exits/1.jpg").delete();
		Intent next = startCover();
		assertTrue(new File(city + "exits/1.jpg").exists());
		assertEquals("1405655086", TCUtil.file2String(city + "timestamp").trim());
		assertEquals(CMMainActivity.class.getName(), next.getComponent().getClassName());

		// a file where the package has a folder: unpacking fails
		TCUtil.deleteDir(city);
		new File(city).mkdirs();
		// A plain file named Tiles sits where the package has a folder. The unpack fails, the
		// screen starts nothing and the city folder is removed.
		new File(city + "Tiles").createNewFile();
		assertNull(startCover());
		assertFalse(new File(city).exists());
	}

	/**
	 * Starts the launcher as the system does and runs it until it finishes; the system then destroys
	 * it. Returns the activity it started, or null.
	 */
	private Intent startCover() {
		ActivityController<CMCoverActivity> cover = Robolectric.buildActivity(CMCoverActivity.class,
				app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
		// At most 100 rounds of 100 ms of looper time.
		for (int i = 0; i < 100 && !cover.get().isFinishing(); i++) {
			idle();
		}
		assertTrue(cover.get().isFinishing());
		// Takes the finished activity through the rest of its life as the system would.
		cover.pause().stop().destroy();
		return shadowOf(app).getNextStartedActivity();
	}

	private static void idle() {
		// idleFor advances the clock and runs delayed tasks; the short sleep gives background
		// threads real time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		try {
			Thread.sleep(10);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}
}
