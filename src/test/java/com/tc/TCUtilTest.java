/*
 * Tests TCUtil's asset unpacking and copying, its default-list setup, its distance maths and its
 * number formatting under Robolectric. setUp builds an extra asset pack at run time and adds it to
 * the application's AssetManager. The pack holds a zip inside a zip, so the tests can read assets
 * that are not bundled with the app. Every test writes below the folder "T/" under
 * TCUtil.getTCPath().
 */
package com.tc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetManager;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.ByteArrayInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TCUtilTest {
	private AssetManager assets;
	private String root;
	private Boolean status;
	private Thread callbackThread;

	/** The app's assets plus a pack holding a city zip, a list and a nested folder. */
	@Before
	public void setUp() throws Exception {
		root = TCUtil.getTCPath() + "T/";
		ByteArrayOutputStream city = new ByteArrayOutputStream();
		// The inner zip lives in memory and holds a folder "9/". The text of its timestamp entry
		// equals the suffix of the list file in the outer pack.
		ZipOutputStream zip = new ZipOutputStream(city);
		put(zip, "9/timestamp", "1405655086");
		put(zip, "9/Tiles/0_0.png", "tile");
		zip.close();
		File pack = new File(RuntimeEnvironment.getApplication().getCacheDir(), "pack.apk");
		zip = new ZipOutputStream(new FileOutputStream(pack));
		// Entries carry the "assets/" prefix because addAssetPath reads an apk layout, where
		// assets sit under that folder.
		zip.putNextEntry(new ZipEntry("assets/t9.zip"));
		zip.write(city.toByteArray());
		put(zip, "assets/testlist_1405655086", "<list/>");
		put(zip, "assets/orders/js/b.js", "b");
		zip.close();
		assets = RuntimeEnvironment.getApplication().getAssets();
		// addAssetPath is called through reflection. After this, every entry under "assets/" in
		// the pack can be read through assets.
		AssetManager.class.getMethod("addAssetPath", String.class).invoke(assets, pack.getPath());
	}

	/**
	 * Leaves the entry open; the next putNextEntry or close on the stream closes it.
	 */
	private static void put(ZipOutputStream zip, String name, String text) throws Exception {
		zip.putNextEntry(new ZipEntry(name));
		zip.write(text.getBytes("UTF-8"));
	}

	private void unzip(String asset) throws Exception {
		// Cleared first, so a result left over from an earlier call cannot end the wait loop
		// early.
		status = null;
		TCUtil.unzipAssertZip2sdcard(assets, asset, root, new TCStatusListener() {
			@Override
			public void onTCStatus(boolean ok, Object object) {
				status = ok;
				callbackThread = Thread.currentThread();
			}
		});
		// Polls up to 500 times at 10 ms, about 5 s. The main looper is idled on each pass because
		// the result is posted there.
		for (int i = 0; i < 500 && status == null; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void assetZipUnzipsIntoFoldersAndReportsOnTheUiThread() throws Exception {
		unzip("t9.zip");
		assertTrue(status);
		assertSame(Looper.getMainLooper().getThread(), callbackThread);
		assertEquals("1405655086", TCUtil.file2String(root + "9/timestamp"));
		assertTrue(new File(root + "9/Tiles/0_0.png").isFile());

		// A missing asset is reported as a false status instead of an exception.
		unzip("missing.zip");
		assertFalse(status);

		TCUtil.cpAssetsFolder2Sdcard(assets, "orders", root);
		assertEquals("b", TCUtil.file2String(root + "orders/js/b.js"));
		TCUtil.deleteDir(root);
		assertFalse(TCUtil.isFileExist(root));
	}

	@Test
	public void defaultListIsCopiedOnlyWhenNoneIsThere() throws Exception {
		// With no file of that prefix in root, initDefaultList copies the bundled list and returns
		// its name.
		assertEquals("testlist_1405655086", TCUtil.initDefaultList(assets, "testlist_", root));
		assertEquals("<list/>", TCUtil.file2String(root + "testlist_1405655086"));

		// a list downloaded later replaces the bundled one and is kept
		TCUtil.deleteFile(root + "testlist_1405655086");
		// Stands for a newer list downloaded later. initDefaultList must return its name and must
		// not copy the bundled file again.
		TCUtil.inputStream2File(new ByteArrayInputStream("<new/>".getBytes()), root + "testlist_1500000000");
		assertEquals("testlist_1500000000", TCUtil.initDefaultList(assets, "testlist_", root));
		assertNotNull(TCUtil.getFileNameStartWithPrefixExist(root, "testlist_"));
		assertFalse(TCUtil.isFileExist(root + "testlist_1405655086"));
	}

	@Test
	public void distanceIsInMetres() {
		// one degree of longitude on the equator
		assertEquals(111319.5, TCUtil.getDistance(0, 0, 0, 1), 0.5);
		// Central to Tsim Sha Tsui, about 2.3 km across the harbour
		double d = TCUtil.getDistance(22.2819, 114.1581, 22.2976, 114.1722);
		// The result must match within 30 m.
		assertEquals(2266, d, 30);
		assertEquals(d, TCUtil.getDistance(22.2976, 114.1722, 22.2819, 114.1581), 1e-6);
		// Distances under 1000 are shown in whole metres with "米". Larger ones are shown in
		// kilometres with one decimal and "公里", so 2266 becomes "2.3公里".
		assertEquals("850米", TCUtil.getDistance(850.4));
		assertEquals("2.3公里", TCUtil.getDistance(d));
		assertEquals("2.5", TCUtil.getDecimal(2500 / 1000f));
		// getDecimal drops a trailing ".0".
		assertEquals("4", TCUtil.getDecimal(4f));
	}
}
