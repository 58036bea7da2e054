/*
 * Starts a local HttpServer before each test and stops it after. The server serves a small PNG at
 * /pic.png and counts the requests, so a test can tell a network fetch from a cache hit. The tests
 * check three things: TCNetUtil's MD5 writer with a custom digit table, a null result from failed
 * GETs and POSTs, and TCImageView storing a downloaded image in TCHttpCache and serving later
 * views from there.
 */
package com.tc.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.tc.TCApplicationAbstractClass;
import com.tc.TCStatusListener;
import com.tc.net.httpclient.TCHttpCache;
import com.tc.view.TCImageView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TCNetUtilTest {
	private HttpServer server;
	private String base;
	/**
	 * Requests that reached /pic.png; the cache test expects this to stay 1 after a second view
	 * loads the same URL.
	 */
	private int picHits;
	private byte[] pic;
	/**
	 * Raised by the load listener on each completed load; the image test polls it instead of
	 * waiting a fixed time.
	 */
	private int loaded;

	/** /pic.png answers a 4x3 PNG. */
	@Before
	public void setUp() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// Encodes a blank 4x3 bitmap, so the image test can later check the decoded width of 4.
		Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		pic = png.toByteArray();
		// Port 0 lets the system pick a free port, which is read back to build base.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/pic.png", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws java.io.IOException {
				picHits++;
				reply(exchange, pic);
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/**
	 * Sends status 200 with the exact body length, then closes the body stream, which ends the
	 * exchange.
	 */
	private static void reply(HttpExchange exchange, byte[] body) throws java.io.IOException {
		exchange.sendResponseHeaders(200, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	@Test
	public void md5IsWrittenWithTheGivenDigitTable() {
		// Each digit of the standard digest is replaced by digits[its value]. For example,
		// md5("abc") begins "90", '9' gives digits[9] = '4' and '0' gives digits[0] = '1', so the
		// expected string begins "41".
		char[] digits = { '1', 'F', 'A', 'C', '5', '6', '3', 'B', 'E', '4', '9', '2', '8', 'D', '0', '7' };
		String standard = "900150983cd24fb0d6963f7d28e17f72"; // md5("abc")
		StringBuilder expected = new StringBuilder();
		for (char c : standard.toCharArray()) {
			expected.append(digits[Character.digit(c, 16)]);
		}
		// The plain lower-case table must give the standard digest unchanged, so each nibble value
		// is expected to index the table.
		assertEquals(standard, TCNetUtil.toMd5("abc".getBytes(), "0123456789abcdef".toCharArray()));
		assertEquals(expected.toString(), TCNetUtil.toMd5("abc".getBytes(), digits));
		// the app's own id in the User-Agent is written with that table
		assertTrue(TCApplicationAbstractClass.userAgent,
				TCApplicationAbstractClass.userAgent.matches(".*class/production; AppShell/[1FAC563BE4928D07]{32}\\)"));
	}

	@Test
	public void aMissingPageOrAServerThatIsDownGivesNull() throws Exception {
		// No context matches /nothing-here, so the server answers 404, and the call is expected to
		// return null rather than throw.
		assertNull(TCNetUtil.httpGet2String(base + "/nothing-here", null, true));
		// With the server stopped the POST cannot connect, which is the second failure expected to
		// give null.
		server.stop(0);
		Map<String, Object> form = new HashMap<String, Object>();
		form.put("businessType", "preprocess");
		assertNull(TCNetUtil.httpPost2InputStream(base + "/form", form, false));
	}

	@Test
	public void imageUrlIsStoredInTheHttpCacheAndFoundThere() throws Exception {
		String url = base + "/pic.png";
		TCStatusListener onLoaded = new TCStatusListener() {
			@Override
			public void onTCStatus(boolean status, Object object) {
				loaded++;
			}
		};
		TCImageView first = new TCImageView(RuntimeEnvironment.getApplication());
		first.setImageURL(url, onLoaded);
		// Polls for up to 500 rounds of 10 ms, about 5 s, and idles the paused main looper each
		// round so callbacks posted to it run.
		for (int i = 0; i < 500 && loaded == 0; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(1, loaded);
		assertEquals(4, ((BitmapDrawable) first.getDrawable()).getBitmap().getWidth());
		// The cached stream must hold exactly as many bytes as the served PNG.
		InputStream cached = TCHttpCache.sharedCache().get(url);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		for (int b; (b = cached.read()) != -1;) {
			bytes.write(b);
		}
		cached.close();
		assertEquals(pic.length, bytes.size());

		// a second view finds it in the cache at once, without asking the server again
		new TCImageView(RuntimeEnvironment.getApplication()).setImageURL(url, onLoaded);
		// No looper idling happens between the call and these checks, so the callback must have
		// run inside setImageURL, and picHits still counts only the first fetch.
		assertEquals(2, loaded);
		assertEquals(1, picHits);
		// A URL that was never fetched gives null from the cache.
		assertNull(TCHttpCache.sharedCache().get(base + "/other.png"));
	}
}
