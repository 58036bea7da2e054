package com.tc.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.StubServer;

import static com.tc.cm.CMDownloadService.CM_LIST;

/** The app's own requests reach its servers' stand-in through the URLs the code names. */
@RunWith(RobolectricTestRunner.class)
public class TCNetUtilStubServerTest {
	@BeforeClass
	public static void startServer() {
		StubServer.start();
	}

	@AfterClass
	public static void stopServer() {
		StubServer.stop();
	}

	@Test
	public void cityListComesOverHttpsFromTheListUrl() {
		Map<String, Object> form = new HashMap<String, Object>();
		form.put("metros", "{\"1\":1405655086}");
		InputStream reply = TCNetUtil.httpPost2InputStream(CM_LIST + "1405655086", form, false);
		assertNotNull(reply);
		String list = new Scanner(reply, "UTF-8").useDelimiter("\\A").next();
		assertTrue(list, list.contains("<status>OK</status>"));
		assertTrue(list, list.contains("<id>1</id>") && list.contains("<id>2</id>"));
		assertEquals("{\"1\":1405655086}", StubServer.received(CM_LIST + "1405655086").get(0).get("metros"));

		// a host name the code does not use is not resolved: nothing leaves this machine
		assertNull(TCNetUtil.httpGet2String("https://www.example.com/", null, true));
	}
}
