/*
 * Stands in for the app's servers: every http/https host the code names (stubs/hosts points them
 * all at 127.0.0.1). One com.sun.net.httpserver server answers on 127.0.0.1:80 and, with the
 * self-signed certificate the build makes (target/stubs/server.p12), on 127.0.0.1:443. Each reply
 * is computed from the request and the small data in stubs/server/data/ (paths are relative to
 * the project root, the tests' working folder), in the formats the app's parsers read.
 *
 * The code writes no URL for these; they are defined here, for CMApplication, CMOperationsNotice
 * and CMMyOrdersFragment (JSON replies: {"status":"OK",...} or {"status":"ERROR","msg":"..."}):
 *   GET  TC_SERVER_RESTSVCS + "notices?metroId=N[&since=ID]"   notices of city N with id > ID,
 *        newest first: {"status":"OK","notices":[{"id","title","content","time",
 *        "important" (0|1),"thumbUrl" (may be ""),"action" (the notice page URL)}]}
 *   POST TC_SERVER_RESTSVCS + "infoReport"    form metroId, type (6001-6005, or 0 with the noticeId
 *        of a notice of that city), noticeId, lineId, stationId, content, contact, picName,
 *        hasPic ("true"|"false")
 *   POST TC_SERVER_RESTSVCS + "infoReport/pic"  multipart form picName and the file "pic": the
 *        picture an infoReport announced with hasPic=true and that picName
 *   POST TC_SERVER_COMMENTSVCS + "advice"     form proposal, advice (not both empty), contact,
 *        picName, hasPic
 *   POST TC_SERVER_COMMENTSVCS + "advice/pic"  multipart form picName and the file "pic", as above
 *   POST TC_SERVER_COMMENTSVCS + "issue"      form metroId, type (1004-1007, 4000, 2000), content,
 *        contact
 *   GET  TC_B2B_SERVER + "orders?phone=P"     the hotel orders committed with phone P, newest last,
 *        as the myorders pages show them: {"status":"OK","orders":[{"id","title","status","price",
 *        "time"}]}
 * In the city list, <fullDownload> is CM_DOWNLOAD + "/<id>.zip" and <incrementalDownload> (offered
 * to a client whose posted current version is the one the changes apply to) CM_UPDATE + "/<id>.zip".
 *
 * Tests: StubServer.start() (idempotent) and stop(); received(url) gives the fields (query and
 * form, plus, for a multipart post, "_files" = bytes of its file parts, each of which appears as
 * its file name) of each request to that URL, oldest first;
 * smsCode(phone) gives the last booking code "sent" to that phone; offerAppVersion(name, code)
 * makes the versions file offer a newer app version (null: the file as it is).
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer {

	private static final File DATA = new File("stubs/server/data");
	private static final File KEY_STORE = new File("target/stubs/server.p12");
	private static final String DOWNLOAD = "https://service.metroguide.example/restsvcs/metroguidedown/";
	private static final ZoneOffset HONG_KONG = ZoneOffset.ofHours(8);
	private static final String UPDATE = "https://service.metroguide.example/restsvcs/metroguideupdate/";
	private static final String STATIC = "https://service.metro-app.example/static/uploads/metro/";

	private static HttpServer http;
	private static HttpsServer https;
	private static ExecutorService executor;
	/** {host + path, fields} of every request, oldest first */
	private static final List<Object[]> requests = new ArrayList<Object[]>();
	/** hotel orders by kid: the preprocess fields plus "kid", "code" (SMS code or absent), "time" (once committed) */
	private static final Map<String, Map<String, String>> orders = new LinkedHashMap<String, Map<String, String>>();
	private static final Map<String, String> smsCodes = new HashMap<String, String>();
	/** pictures announced by a text post and not yet uploaded: "advice:NAME", "infoReport:NAME" */
	private static final Set<String> pendingPics = new HashSet<String>();
	private static final SecureRandom random = new SecureRandom();
	/** a <key> block offerAppVersion adds to the versions file, or null */
	private static volatile String newerApp;

	private StubServer() {
	}

	public static void start() {
		shared("up");
	}

	public static void stop() {
		shared("down");
	}

	@SuppressWarnings("unchecked")
	public static List<Map<String, String>> received(String url) {
		return (List<Map<String, String>>) shared("requestsTo", url);
	}

	public static String smsCode(String phone) {
		return (String) shared("lastSms", phone);
	}

	/** For tests: the versions file also offers, as its newest, this version name and code (null: only its own) */
	public static void offerAppVersion(String name, int code) {
		shared("newerApp", name, String.valueOf(code));
	}

	/**
	 * Robolectric loads the test classes once per sandbox, so each call goes to the copy the
	 * system class loader holds: all tests share one server and one record.
	 */
	private static Object shared(String method, String... args) {
		try {
			Class<?> owner;
			try {
				owner = Class.forName(StubServer.class.getName(), true, ClassLoader.getSystemClassLoader());
			} catch (ClassNotFoundException e) {
				owner = StubServer.class;
			}
			Class<?>[] types = new Class<?>[args.length];
			Arrays.fill(types, String.class);
			Method m = owner.getDeclaredMethod(method, types);
			m.setAccessible(true);
			return m.invoke(null, (Object[]) args);
		} catch (InvocationTargetException e) {
			throw new IllegalStateException(e.getCause());
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	static synchronized void up() throws Exception {
		if (http != null) {
			return;
		}
		char[] password = "changeit".toCharArray();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		InputStream in = new FileInputStream(KEY_STORE);
		try {
			keyStore.load(in, password);
		} finally {
			in.close();
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(keyStore, password);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keys.getKeyManagers(), null, null);
		// The JDK's TLS sets up its key exchange groups once, with the security providers of that
		// moment; Robolectric adds Conscrypt first, which cannot do all of them: set up now.
		tls.createSSLEngine();

		InetAddress local = InetAddress.getByAddress(new byte[] { 127, 0, 0, 1 });
		HttpServer plain = HttpServer.create(new InetSocketAddress(local, 80), 0);
		HttpsServer secure;
		try {
			secure = HttpsServer.create(new InetSocketAddress(local, 443), 0);
		} catch (IOException e) {
			plain.stop(0);
			throw e;
		}
		secure.setHttpsConfigurator(new HttpsConfigurator(tls));
		executor = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "stub-server");
			t.setDaemon(true);
			return t;
		});
		for (HttpServer server : new HttpServer[] { plain, secure }) {
			server.createContext("/", StubServer::exchange);
			server.setExecutor(executor);
			server.start();
		}
		http = plain;
		https = secure;
	}

	static synchronized void down() {
		if (http != null) {
			http.stop(0);
			https.stop(0);
			executor.shutdownNow();
			http = null;
			https = null;
		}
	}

	static List<Map<String, String>> requestsTo(String url) {
		String key = url.replaceFirst("^https?://", "").replaceFirst("\\?.*$", "");
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		synchronized (requests) {
			for (Object[] request : requests) {
				if (request[0].equals(key)) {
					@SuppressWarnings("unchecked")
					Map<String, String> fields = (Map<String, String>) request[1];
					list.add(fields);
				}
			}
		}
		return list;
	}

	static synchronized String lastSms(String phone) {
		return smsCodes.get(phone);
	}

	static void newerApp(String name, String code) {
		newerApp = name == null ? null : "<key>" + name + "</key><version>" + code + "</version><url>http://www.app-vendor.example/download.html</url><string>新功能</string>\n";
	}

	// ---------------------------------------------------------------- HTTP

	private static final class Reply {
		final int code;
		final String type;
		final byte[] body;
		final File file;

		Reply(int code, String type, String body, File file) {
			this.code = code;
			this.type = type;
			this.body = body == null ? null : body.getBytes(StandardCharsets.UTF_8);
			this.file = file;
		}
	}

	private static Reply json(String s) {
		return new Reply(200, "application/json; charset=UTF-8", s, null);
	}

	private static Reply xml(String s) {
		return new Reply(200, "text/xml; charset=UTF-8", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + s, null);
	}

	private static Reply html(String title, String body) {
		return new Reply(200, "text/html; charset=UTF-8", "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\">"
				+ "<meta name=\"viewport\" content=\"width=device-width\"><title>" + h(title) + "</title></head>\n<body>\n<h1>"
				+ h(title) + "</h1>\n" + body + "</body></html>\n", null);
	}

	private static Reply file(File f, String type) {
		return f.isFile() ? new Reply(200, type, null, f) : error(404, "not found");
	}

	private static Reply error(int code, String text) {
		return new Reply(code, "text/plain; charset=UTF-8", text + "\n", null);
	}

	private static void exchange(HttpExchange ex) throws IOException {
		try {
			String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
			String method = ex.getRequestMethod();
			byte[] body = readAll(ex.getRequestBody());
			Map<String, String> fields = new LinkedHashMap<String, String>();
			form(ex.getRequestURI().getRawQuery(), fields);
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
				form(new String(body, StandardCharsets.ISO_8859_1), fields);
			} else if (type != null && type.startsWith("multipart/form-data")) {
				multipart(body, type, fields);
			}
			String target = host + ex.getRequestURI().getPath();
			synchronized (requests) {
				requests.add(new Object[] { target, Collections.unmodifiableMap(fields) });
			}
			Reply reply;
			try {
				reply = answer(target, "POST".equals(method), fields);
			} catch (Exception e) {
				e.printStackTrace();
				reply = error(500, String.valueOf(e));
			}
			ex.getResponseHeaders().set("Content-Type", reply.type);
			if (reply.file != null) {
				ex.sendResponseHeaders(reply.code, reply.file.length());
				Files.copy(reply.file.toPath(), ex.getResponseBody());
			} else {
				ex.sendResponseHeaders(reply.code, reply.body.length);
				ex.getResponseBody().write(reply.body);
			}
		} finally {
			ex.close();
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	private static void form(String encoded, Map<String, String> fields) throws IOException {
		if (encoded == null || encoded.isEmpty()) {
			return;
		}
		for (String pair : encoded.split("&")) {
			int eq = pair.indexOf('=');
			String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
			fields.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
	}

	/** the parts of a multipart body into fields: a file part as its file name, "_files" = bytes of all file parts */
	private static void multipart(byte[] body, String type, Map<String, String> fields) {
		String text = new String(body, StandardCharsets.ISO_8859_1);
		int files = 0;
		for (String part : text.split(Pattern.quote("--" + type.replaceFirst(".*boundary=\"?([^\";]+)\"?.*", "$1")))) {
			int split = part.indexOf("\r\n\r\n");
			Matcher name = Pattern.compile("[; ]name=\"([^\"]*)\"").matcher(part), file = Pattern.compile("filename=\"([^\"]*)\"").matcher(part);
			if (split < 0 || !name.find()) {
				continue;
			}
			String content = part.substring(split + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
			if (file.find() && file.start() < split) {
				fields.put(name.group(1), file.group(1));
				files += content.length();
			} else {
				fields.put(name.group(1), new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
			}
		}
		fields.put("_files", String.valueOf(files));
	}

	private static Matcher match(String regex, String target) {
		Matcher m = Pattern.compile(regex).matcher(target);
		return m.matches() ? m : null;
	}

	private static Reply answer(String target, boolean post, Map<String, String> f) throws IOException {
		Matcher m;
		String web = "poi\\.transit-guide\\.example/apps/metro/poisv2/";
		String biz = "service\\.metro-guide\\.example/businesssvcs/";
		if ((m = match("service\\.metroguide\\.example/restsvcs/metrolist/timestamp/(\\d+)", target)) != null) {
			return post ? xml(cityList(m.group(1), f.get("metros"))) : error(405, "POST only");
		}
		if ((m = match("service\\.metroguide\\.example/restsvcs/metroguidedown/(\\d+)\\.zip", target)) != null) {
			return file(new File(DATA, "cities/" + m.group(1) + ".zip"), "application/zip");
		}
		if ((m = match("service\\.metroguide\\.example/restsvcs/metroguideupdate/(\\d+)\\.zip", target)) != null) {
			return file(new File(DATA, "cities/" + m.group(1) + "_inc.zip"), "application/zip");
		}
		if (target.equals("service.metro-updates.example/static/uploads/metro/metro2/versions")) {
			File versions = new File(DATA, "versions");
			return newerApp == null ? file(versions, "text/xml; charset=UTF-8") : new Reply(200, "text/xml; charset=UTF-8",
					new String(Files.readAllBytes(versions.toPath()), StandardCharsets.UTF_8).replace("</versions>", newerApp + "</versions>"), null);
		}
		if ((m = match(biz + "mainpage/cityId/(\\d+)/modified/(-?\\d+)", target)) != null) {
			return json(mainPage(m.group(1), m.group(2)));
		}
		if ((m = match(biz + "(adSlide|promotion)/id/(\\d+)", target)) != null) {
			return json(mainPageAction(m.group(1).equals("adSlide") ? "slide" : "promotion", m.group(2)));
		}
		if ((m = match(biz + "bizlist/cityId/(\\d+)/build/(-?\\d+)", target)) != null) {
			return json(bizList(m.group(1), m.group(2)));
		}
		if ((m = match("service\\.transitmap\\.example/businesssvcs/stationBizPromotion/cityId/(\\d+)/modified/(-?\\d+)", target)) != null) {
			return json(stationPromotions(m.group(1), m.group(2)));
		}
		if ((m = match("service\\.metro-app\\.example/static/uploads/metro/infobox/(\\d+)/index\\.html", target)) != null) {
			return noticePage(m.group(1));
		}
		if ((m = match("service\\.metro-app\\.example/static/uploads/metro/promotion/(\\d+)/index\\.html", target)) != null) {
			return promotionPage(m.group(1));
		}
		if ((m = match("service\\.metro-app\\.example/static/uploads/metro/images/([\\w-]+\\.png)", target)) != null) {
			return file(new File(DATA, "web/" + m.group(1)), "image/png");
		}
		if (match("(service\\.booking-host|service\\.booking-api|poi\\.transit-guide)\\.example/businesssvcs/hotelApi/", target) != null) {
			return post ? xml(hotelApi(f.get("businessType"), flatJson(f.get("params")))) : error(405, "POST only");
		}
		if (match(web + "poiList\\.html", target) != null) {
			return poiList(f);
		}
		if (match(web + "(hotel|food)\\.html", target) != null) {
			return file(new File(DATA, "web/poi.html"), "text/html; charset=UTF-8");
		}
		if (match(web + "poi\\.json", target) != null) {
			String[] poi = row("pois.txt", 0, f.get("id"));
			return poi == null ? error(404, "no such poi") : json(poiJson(poi));
		}
		if ((m = match("www\\.app-vendor\\.example/(copyright|privatepolicy|download)\\.html", target)) != null) {
			return file(new File(DATA, "web/" + m.group(1) + ".html"), "text/html; charset=UTF-8");
		}
		if (target.equals("service.metroapp.example/restsvcs/notices")) {
			return json(notices(f.get("metroId"), f.get("since")));
		}
		if ((m = match("service\\.metroapp\\.example/(restsvcs/infoReport|commentsvcs/advice|commentsvcs/issue)(/pic)?", target)) != null) {
			if (!post) {
				return error(405, "POST only");
			}
			String kind = m.group(1).substring(m.group(1).indexOf('/') + 1);
			return json(m.group(2) != null ? picture(kind, f.get("picName"), f.get("_files")) : report(kind, f));
		}
		if (target.equals("b2b.metroapp.example/orders")) {
			return json(ordersOf(f.get("phone")));
		}
		return error(404, "not found");
	}

	// ---------------------------------------------------------------- data

	private static List<String[]> rows(String name) throws IOException {
		List<String[]> rows = new ArrayList<String[]>();
		for (String line : Files.readAllLines(new File(DATA, name).toPath(), StandardCharsets.UTF_8)) {
			if (!line.trim().isEmpty() && !line.startsWith("#")) {
				rows.add(line.split("\t", -1));
			}
		}
		return rows;
	}

	/** the first row whose column col is value, or null */
	private static String[] row(String name, int col, String value) throws IOException {
		for (String[] row : rows(name)) {
			if (row[col].equals(value)) {
				return row;
			}
		}
		return null;
	}

	/**
	 * cities/cities.txt: id, name, orderIndex, publishNote ("\n" for a line break); the packages
	 * cities/<id>.zip and, optionally, cities/<id>_inc.zip, the changes from the version its zip
	 * comment names ("base=<timestamp>"): offered to a client that posts that version as current.
	 */
	private static String cityList(String timestamp, String metros) throws IOException {
		if (metros == null || !metros.matches("\\{\\s*(\"\\d+\"\\s*:\\s*\\d+\\s*(,\\s*\"\\d+\"\\s*:\\s*\\d+\\s*)*)?\\}")) {
			return "<metrolist><status>ERROR</status></metrolist>\n";
		}
		Map<String, String> current = flatJson(metros);
		StringBuilder items = new StringBuilder();
		long version = 0;
		for (String[] city : rows("cities/cities.txt")) {
			File zip = new File(DATA, "cities/" + city[0] + ".zip");
			if (!zip.isFile()) {
				continue;
			}
			long lastUpdate = packageVersion(zip, city[0]);
			version = Math.max(version, lastUpdate);
			File update = new File(DATA, "cities/" + city[0] + "_inc.zip");
			boolean incremental = update.isFile() && current.containsKey(city[0]) && Long.parseLong(current.get(city[0])) < lastUpdate
					&& ("base=" + current.get(city[0])).equals(comment(update));
			items.append("<item><id>").append(city[0]).append("</id><name>").append(x(city[1])).append("</name><lastupdate>")
					.append(lastUpdate).append("</lastupdate><publishNote>").append(x(city.length > 3 ? city[3].replace("\\n", "\n") : ""))
					.append("</publishNote><filesize>").append(zip.length()).append("</filesize><incrementalFilesize>").append(incremental ? update.length() : 0).append("</incrementalFilesize><orderIndex>")
					.append(city[2]).append("</orderIndex><fullDownload>").append(DOWNLOAD).append(city[0]).append(".zip</fullDownload><incrementalDownload>")
					.append(incremental ? UPDATE + city[0] + ".zip" : "").append("</incrementalDownload></item>\n");
		}
		// The list's version is its newest package; a client that already holds it gets no items.
		return "<metrolist><status>OK</status><timestamp>" + version + "</timestamp>\n"
				+ (timestamp.equals(String.valueOf(version)) ? "" : items) + "</metrolist>\n";
	}

	private static String comment(File zip) throws IOException {
		ZipFile zipFile = new ZipFile(zip);
		try {
			return zipFile.getComment();
		} finally {
			zipFile.close();
		}
	}

	/** the number in the package's <id>/timestamp, 0 without one */
	private static long packageVersion(File zip, String id) throws IOException {
		ZipFile zipFile = new ZipFile(zip);
		try {
			ZipEntry entry = zipFile.getEntry(id + "/timestamp");
			return entry == null ? 0 : Long.parseLong(new String(readAll(zipFile.getInputStream(entry)), StandardCharsets.UTF_8).trim());
		} finally {
			zipFile.close();
		}
	}

	/**
	 * mainpage.txt: cityId, kind (slide|promotion), id, position, start, end, priority, modified,
	 * image, action, title, brief ("|" between lines), textStyle, onSalePrice
	 */
	private static String mainPage(String cityId, String modified) throws IOException {
		long current = 0;
		List<String> slides = new ArrayList<String>(), promotions = new ArrayList<String>();
		for (String[] r : rows("mainpage.txt")) {
			if (!r[0].equals(cityId)) {
				continue;
			}
			current = Math.max(current, Long.parseLong(r[7]));
			String item = "{\"id\":" + r[2] + ",\"position\":" + r[3] + ",\"start\":" + r[4] + ",\"end\":" + r[5] + ",\"priority\":" + r[6]
					+ ",\"image\":" + q(STATIC + "images/" + r[8]) + ",\"action\":" + q(r[9]);
			if (r[1].equals("slide")) {
				slides.add(item + "}");
			} else {
				promotions.add(item + ",\"title\":" + q(r[10]) + ",\"brief\":" + array(r[11].isEmpty() ? new String[0] : r[11].split("\\|"))
						+ ",\"textStyle\":" + r[12] + ",\"onSalePrice\":" + q(r[13]) + "}");
			}
		}
		// A client that has this version gets empty lists (it keeps its own).
		if (modified.equals(String.valueOf(current))) {
			slides.clear();
			promotions.clear();
		}
		return "{\"status\":\"OK\",\"modified\":" + current + ",\"data\":{\"slide\":" + slides + ",\"promotions\":" + promotions + "}}";
	}

	private static String mainPageAction(String kind, String id) throws IOException {
		for (String[] r : rows("mainpage.txt")) {
			if (r[1].equals(kind) && r[2].equals(id)) {
				return "{\"status\":\"OK\",\"action\":" + q(r[9]) + "}";
			}
		}
		return fail("没有这个推广");
	}

	private static Reply promotionPage(String id) throws IOException {
		for (String[] r : rows("mainpage.txt")) {
			if (r[1].equals("promotion") && r[2].equals(id)) {
				StringBuilder body = new StringBuilder("<img src=\"" + STATIC + "images/" + r[8] + "\" width=\"100%\">\n");
				for (String line : r[11].split("\\|")) {
					body.append("<p>").append(h(line)).append("</p>\n");
				}
				return html(r[10], body.append(r[13].isEmpty() ? "" : "<p>¥" + h(r[13]) + "</p>\n").toString());
			}
		}
		return error(404, "no such promotion");
	}

	/**
	 * pois.txt: poiId, cityId, stationId, category (hotel|food), name, address, latitude,
	 * longitude, price, hotelId, hotelType, modified
	 */
	private static String bizList(String cityId, String build) throws IOException {
		long current = 0;
		Map<String, TreeMap<String, List<String[]>>> byCategory = new HashMap<String, TreeMap<String, List<String[]>>>();
		byCategory.put("hotel", new TreeMap<String, List<String[]>>());
		byCategory.put("food", new TreeMap<String, List<String[]>>());
		for (String[] p : rows("pois.txt")) {
			if (p[1].equals(cityId)) {
				current = Math.max(current, Long.parseLong(p[11]));
				byCategory.get(p[3]).computeIfAbsent(p[2], k -> new ArrayList<String[]>()).add(p);
			}
		}
		if (build.equals(String.valueOf(current))) {
			return "{\"status\":\"OK\",\"build\":" + current + ",\"pois\":{}}";
		}
		// per station: how many, and the cheapest one's name and price
		List<String> hotels = new ArrayList<String>(), foods = new ArrayList<String>();
		for (String category : new String[] { "hotel", "food" }) {
			for (Map.Entry<String, List<String[]>> station : byCategory.get(category).entrySet()) {
				String[] cheapest = Collections.min(station.getValue(), (a, b) -> Integer.parseInt(a[8]) - Integer.parseInt(b[8]));
				String head = q(station.getKey()) + ":{\"total\":" + station.getValue().size();
				if (category.equals("hotel")) {
					hotels.add(head + ",\"hotel\":" + q(cheapest[4]) + ",\"lowestPrice\":" + cheapest[8] + "}");
				} else {
					foods.add(head + ",\"title\":" + q(cheapest[4]) + ",\"price\":" + cheapest[8] + "}");
				}
			}
		}
		return "{\"status\":\"OK\",\"build\":" + current + ",\"pois\":{\"hotels\":{" + String.join(",", hotels) + "},\"foods\":{"
				+ String.join(",", foods) + "}}}";
	}

	/** promotions.txt: cityId, stationId, category (1 hotel, 2 food), shop, promotion, price, start, end, priority, modified */
	private static String stationPromotions(String cityId, String modified) throws IOException {
		long current = 0;
		TreeMap<String, List<String>> stations = new TreeMap<String, List<String>>();
		for (String[] r : rows("promotions.txt")) {
			if (r[0].equals(cityId)) {
				current = Math.max(current, Long.parseLong(r[9]));
				stations.computeIfAbsent(r[1], k -> new ArrayList<String>()).add("{\"category\":" + r[2] + ",\"shop\":" + q(r[3]) + ",\"promotion\":" + q(r[4]) + ",\"price\":" + q(r[5])
						+ ",\"start\":" + r[6] + ",\"end\":" + r[7] + ",\"priority\":" + r[8] + "}");
			}
		}
		List<String> promotions = new ArrayList<String>();
		if (!modified.equals(String.valueOf(current))) {
			for (Map.Entry<String, List<String>> station : stations.entrySet()) {
				promotions.add(q(station.getKey()) + ":" + station.getValue());
			}
		}
		return "{\"status\":\"OK\",\"modified\":" + current + ",\"promotions\":{" + String.join(",", promotions) + "}}";
	}

	private static String poiJson(String[] p) {
		return "{\"poiId\":" + p[0] + ",\"stationId\":" + p[2] + ",\"category\":" + q(p[3]) + ",\"name\":" + q(p[4]) + ",\"address\":" + q(p[5])
				+ ",\"latitude\":" + p[6] + ",\"longitude\":" + p[7] + ",\"price\":" + p[8] + ",\"hotelId\":" + q(p[9]) + ",\"hotelType\":" + q(p[10]) + "}";
	}

	/** the web app's list page: cityId, category, and poiIdList (ids with ","), stationId or keyword */
	private static Reply poiList(Map<String, String> f) throws IOException {
		String cityId = f.get("cityId"), category = f.get("category"), stationId = f.get("stationId"), keyword = f.get("keyword");
		if (cityId == null || category == null) {
			return error(400, "cityId and category needed");
		}
		List<String> ids = f.containsKey("poiIdList") ? Arrays.asList(f.get("poiIdList").split(",")) : null;
		StringBuilder list = new StringBuilder();
		List<String> pois = new ArrayList<String>();
		for (String[] p : rows("pois.txt")) {
			if (p[1].equals(cityId) && p[3].equals(category) && (ids == null || ids.contains(p[0])) && (stationId == null || p[2].equals(stationId))
					&& (keyword == null || (p[4] + p[5]).contains(keyword))) {
				list.append("<li><a href=\"app://poiDetail/").append(p[0]).append('/').append(category).append("\">").append(h(p[4]))
						.append("</a> ").append(h(p[5])).append(" ¥").append(p[8]).append("</li>\n");
				pois.add("{\"stationId\":" + p[2] + ",\"poiId\":" + p[0] + ",\"name\":" + q(p[4]) + ",\"averagePrice\":" + p[8] + ",\"latitude\":" + p[6]
						+ ",\"longitude\":" + p[7] + "}");
			}
		}
		String stationPois = "[{\"category\":" + q(category) + ",\"pois\":" + pois + "}]";
		return html("hotel".equals(category) ? "附近酒店" : "附近餐厅", "<ul>\n" + (list.length() == 0 ? "<li>附近暂无商户</li>\n" : list)
				+ "</ul>\n<p><a href=\"app://getCurrentCategory/" + h(category) + "\">地图</a></p>\n<script>\nvar rendered = true;\n"
				+ "function getData(cityId, stationId, category) { location.href = 'poiList.html?cityId=' + cityId + '&category=' + category"
				+ " + '&stationId=' + stationId; }\nif (window.androidJavascriptBridge) androidJavascriptBridge.getStationPois(encodeURIComponent("
				+ q(stationPois) + "));\n</script>\n");
	}

	/** notices.txt: id, cityId, time, important (0|1), thumb (image name or empty), title, content */
	private static String notices(String metroId, String since) throws IOException {
		if (metroId == null || !metroId.matches("\\d+") || since != null && !since.matches("\\d+")) {
			return fail("metroId needed");
		}
		List<String[]> found = new ArrayList<String[]>();
		for (String[] n : rows("notices.txt")) {
			if (n[1].equals(metroId) && (since == null || Long.parseLong(n[0]) > Long.parseLong(since))) {
				found.add(n);
			}
		}
		found.sort((a, b) -> Long.compare(Long.parseLong(b[2]), Long.parseLong(a[2])));
		List<String> list = new ArrayList<String>();
		for (String[] n : found) {
			list.add("{\"id\":" + n[0] + ",\"title\":" + q(n[5])
					+ ",\"content\":" + q(n[6]) + ",\"time\":" + n[2] + ",\"important\":" + n[3] + ",\"thumbUrl\":"
					+ q(n[4].isEmpty() ? "" : STATIC + "images/" + n[4]) + ",\"action\":" + q(STATIC + "infobox/" + n[0] + "/index.html") + "}");
		}
		return "{\"status\":\"OK\",\"notices\":" + list + "}";
	}

	/** the notice page (also the page of a pushed notice) */
	private static Reply noticePage(String id) throws IOException {
		String[] n = row("notices.txt", 0, id);
		if (n == null) {
			return error(404, "no such notice");
		}
		String date = LocalDateTime.ofEpochSecond(Long.parseLong(n[2]), 0, HONG_KONG).toLocalDate().toString();
		return html(n[5], "<p>" + date + "</p>\n<p>" + h(n[6]).replace("\n", "<br>") + "</p>\n");
	}

	/** infoReport, advice and issue: the text post of a report */
	private static synchronized String report(String kind, Map<String, String> f) throws IOException {
		String content = kind.equals("advice") ? f.getOrDefault("proposal", "") + f.getOrDefault("advice", "") : f.get("content");
		String metroId = f.get("metroId"), type = String.valueOf(f.get("type"));
		if (content == null || content.trim().isEmpty()) {
			return fail("内容为空");
		}
		if (!kind.equals("advice") && (metroId == null || !metroId.matches("\\d+"))) {
			return fail("metroId needed");
		}
		if (kind.equals("issue") && !type.matches("100[4-7]|4000|2000")) {
			return fail("未知类型");
		}
		if (kind.equals("infoReport") && !type.matches("600[1-5]")) {
			String[] notice = row("notices.txt", 0, String.valueOf(f.get("noticeId")));
			if (!type.matches("0?") || notice == null || !notice[1].equals(metroId)) {
				return fail("未知类型或通告");
			}
		}
		if ("true".equals(f.get("hasPic"))) {
			if (f.get("picName") == null || f.get("picName").isEmpty()) {
				return fail("picName needed");
			}
			pendingPics.add(kind + ":" + f.get("picName"));
		}
		return "{\"status\":\"OK\"}";
	}

	/** the picture of a report (a file part of a multipart post), once its text post has announced it */
	private static synchronized String picture(String kind, String picName, String fileBytes) {
		if (fileBytes == null || fileBytes.equals("0") || !pendingPics.remove(kind + ":" + picName)) {
			return fail("没有待传的图片");
		}
		return "{\"status\":\"OK\"}";
	}

	// ---------------------------------------------------------------- hotel booking

	/** rooms.txt: hotelId, hotelType, roomId, roomDesc, memberPrice (per night), rooms */
	private static synchronized String hotelApi(String businessType, Map<String, String> p) throws IOException {
		if (p == null) {
			return "<result><status>error</status><msg>参数错误</msg></result>\n";
		}
		if ("getRooms".equals(businessType)) {
			if (!dates(p.get("checkinDate"), p.get("checkoutDate"))) {
				return "<result><status>error</status><msg>日期有误</msg></result>\n";
			}
			StringBuilder rooms = new StringBuilder();
			for (String[] r : rows("rooms.txt")) {
				if (r[0].equals(p.get("hotelId")) && r[1].equals(p.get("hotelType"))) {
					rooms.append("<room><roomId>").append(x(r[2])).append("</roomId><roomDesc>").append(x(r[3])).append("</roomDesc><memberPrice>")
							.append(r[4]).append("</memberPrice><status>").append(free(r, p.get("checkinDate"), p.get("checkoutDate")) > 0 ? 1 : 0)
							.append("</status></room>\n");
				}
			}
			return rooms.length() == 0 ? "<result><status>error</status><msg>酒店不存在</msg></result>\n" : "<result>\n" + rooms + "</result>\n";
		}
		if ("preprocess".equals(businessType)) {
			String refused = checkOrder(p);
			if (refused != null) {
				return "<result><status>error</status><msg>" + x(refused) + "</msg></result>\n";
			}
			Map<String, String> order = new HashMap<String, String>(p);
			order.put("roomDesc", room(p)[3]);
			String kid = String.valueOf(100001 + orders.size());
			order.put("kid", kid);
			// a phone with no order yet confirms the booking with a code sent by SMS
			boolean known = false;
			for (Map<String, String> o : orders.values()) {
				known |= o.containsKey("time") && o.get("sMobile").equals(p.get("sMobile"));
			}
			if (!known) {
				sendCode(order);
			}
			orders.put(kid, order);
			return "<result><status>success</status><status>" + (known ? 0 : 1) + "</status><kid>" + kid + "</kid></result>\n";
		}
		Map<String, String> order = orders.get(p.get("kid"));
		if ("dSendVerify".equals(businessType)) {
			if (order == null || order.containsKey("time") || !order.containsKey("code")) {
				return "<result><status>error</status><msg>订单无需验证</msg></result>\n";
			}
			sendCode(order);
			return "<result><status>success</status></result>\n";
		}
		if ("commit".equals(businessType)) {
			String refused = order == null ? "订单不存在" : order.containsKey("time") ? "订单已提交"
					: order.containsKey("code") && !order.get("code").equals(p.get("verify")) ? "验证码错误"
							: free(room(order), order.get("checkinDate"), order.get("checkoutDate")) < 1 ? "该房型已满" : null;
			if (refused != null) {
				return "<result><status>fail</status><msg>" + refused + "</msg></result>\n";
			}
			order.put("time", String.valueOf(System.currentTimeMillis() / 1000));
			return "<result><status>success</status></result>\n";
		}
		return "<result><status>error</status><msg>未知业务</msg></result>\n";
	}

	/** why the preprocess order p is refused, or null */
	private static String checkOrder(Map<String, String> p) throws IOException {
		for (String key : new String[] { "hotelId", "hotelType", "checkinDate", "checkoutDate", "sName", "sMobile", "idCard", "roomId", "roomDesc",
				"pricesInfo", "roomCount" }) {
			if (p.get(key) == null || p.get(key).trim().isEmpty()) {
				return "请填写完整的预订信息";
			}
		}
		String[] room = room(p);
		if (!p.get("sMobile").matches("1\\d{10}")) {
			return "手机号码有误";
		}
		if (!p.get("idCard").matches("\\d{17}[\\dXx]")) {
			return "身份证号码有误";
		}
		if (!dates(p.get("checkinDate"), p.get("checkoutDate"))) {
			return "入住日期有误";
		}
		if (room == null) {
			return "房型不存在";
		}
		if (!"1".equals(p.get("roomCount")) || free(room, p.get("checkinDate"), p.get("checkoutDate")) < 1) {
			return "该房型已满";
		}
		long nights = ChronoUnit.DAYS.between(LocalDate.parse(p.get("checkinDate")), LocalDate.parse(p.get("checkoutDate")));
		if (!p.get("pricesInfo").equals(String.valueOf(Integer.parseInt(room[4]) * nights))) {
			return "价格有误";
		}
		return null;
	}

	/** the rooms.txt row of the room the order p names, or null */
	private static String[] room(Map<String, String> p) throws IOException {
		for (String[] r : rows("rooms.txt")) {
			if (r[0].equals(p.get("hotelId")) && r[1].equals(p.get("hotelType")) && r[2].equals(p.get("roomId"))) {
				return r;
			}
		}
		return null;
	}

	/** checkin today or later, checkout after it, both yyyy-MM-dd */
	private static boolean dates(String checkin, String checkout) {
		try {
			LocalDate in = LocalDate.parse(checkin), out = LocalDate.parse(checkout);
			return !in.isBefore(LocalDate.now()) && out.isAfter(in);
		} catch (RuntimeException e) {
			return false;
		}
	}

	/** rooms of the rooms.txt row r left for the nights checkin..checkout */
	private static int free(String[] r, String checkin, String checkout) {
		int left = Integer.parseInt(r[5]);
		for (Map<String, String> o : orders.values()) {
			if (o.containsKey("time") && o.get("roomId").equals(r[2]) && o.get("checkinDate").compareTo(checkout) < 0
					&& checkin.compareTo(o.get("checkoutDate")) < 0) {
				left--;
			}
		}
		return left;
	}

	private static void sendCode(Map<String, String> order) {
		String code = String.format("%04d", random.nextInt(10000));
		order.put("code", code);
		smsCodes.put(order.get("sMobile"), code);
	}

	private static synchronized String ordersOf(String phone) throws IOException {
		if (phone == null || phone.isEmpty()) {
			return fail("phone needed");
		}
		List<String> list = new ArrayList<String>();
		for (Map<String, String> o : orders.values()) {
			if (o.containsKey("time") && o.get("sMobile").equals(phone)) {
				String hotelName = "";
				for (String[] poi : rows("pois.txt")) {
					hotelName = poi[9].equals(o.get("hotelId")) && poi[10].equals(o.get("hotelType")) ? poi[4] : hotelName;
				}
				String time = LocalDateTime.ofEpochSecond(Long.parseLong(o.get("time")), 0, HONG_KONG).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"));
				list.add("{\"id\":" + q(o.get("kid")) + ",\"title\":" + q(hotelName + " " + o.get("roomDesc") + " " + o.get("checkinDate") + " 至 " + o.get("checkoutDate"))
						+ ",\"status\":\"已预订\",\"price\":" + q(o.get("pricesInfo")) + ",\"time\":" + q(time) + "}");
			}
		}
		return "{\"status\":\"OK\",\"orders\":" + list + "}";
	}

	// ---------------------------------------------------------------- text

	private static String fail(String msg) {
		return "{\"status\":\"ERROR\",\"msg\":" + q(msg) + "}";
	}

	/** a JSON string */
	private static String q(String s) {
		StringBuilder b = new StringBuilder("\"");
		for (char c : s.toCharArray()) {
			if (c == '"' || c == '\\') {
				b.append('\\').append(c);
			} else if (c < ' ' || c == '<') {
				b.append(String.format("\\u%04x", (int) c));
			} else {
				b.append(c);
			}
		}
		return b.append('"').toString();
	}

	private static String array(String[] values) {
		List<String> quoted = new ArrayList<String>();
		for (String v : values) {
			quoted.add(q(v));
		}
		return quoted.toString();
	}

	private static String x(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static String h(String s) {
		return x(s).replace("\"", "&quot;");
	}

	/** the string and number members of a flat JSON object, or null when s is none */
	private static Map<String, String> flatJson(String s) {
		if (s == null || !s.trim().startsWith("{")) {
			return null;
		}
		Map<String, String> map = new HashMap<String, String>();
		String string = "\"((?:[^\"\\\\]|\\\\.)*)\"";
		Matcher m = Pattern.compile(string + "\\s*:\\s*(?:" + string + "|([^,}\\s]+))").matcher(s);
		while (m.find()) {
			map.put(unescape(m.group(1)), m.group(2) != null ? unescape(m.group(2)) : m.group(3));
		}
		return map;
	}

	private static String unescape(String s) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\\' && i + 1 < s.length()) {
				c = s.charAt(++i);
				if (c == 'u') {
					c = (char) Integer.parseInt(s.substring(i + 1, i + 5), 16);
					i += 4;
				} else {
					c = c == 'n' ? '\n' : c == 't' ? '\t' : c == 'r' ? '\r' : c == 'b' ? '\b' : c == 'f' ? '\f' : c;
				}
			}
			b.append(c);
		}
		return b.toString();
	}
}
