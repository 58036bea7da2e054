/*
 * Wraps HttpURLConnection for blocking GET and form POST requests. openConnection applies the
 * timeouts, the cache flag and the User-Agent, and readResponse buffers a 2xx body in memory. The
 * public methods turn an IOException or a non-2xx code into null. Because the body is copied into
 * a ByteArrayInputStream before the finally block disconnects, callers can still read it after the
 * connection is closed. The String, JSON and MD5 helpers build on these.
 */
package com.tc.net;

import android.util.Log;

import com.tc.TCApplicationAbstractClass;
import com.tc.TCUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

/**
 * 同步的HTTP请求（须在后台线程调用）、响应的JSON和MD5。请求都带上TCApplicationAbstractClass.userAgent，
 * 任何失败都返回null
 */
public class TCNetUtil {
	private static final String TAG = "TCNetUtil";
	/**
	 * Applied both as the connect timeout and as each read timeout.
	 */
	private static final int TIMEOUT = 20 * 1000;
	/**
	 * The same fixed boundary goes in the Content-Type header and between the parts of every
	 * multipart body.
	 */
	private static final String BOUNDARY = "----TCNetUtilFormBoundary";

	/**
	 * @param hexDigits 16个字符的数字表，依次代表0到15
	 * @return data的MD5，每字节先高4位后低4位，共32个字符
	 */
	public static String toMd5(byte[] data, char[] hexDigits) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(data);
			char[] chars = new char[digest.length * 2];
			for (int i = 0; i < digest.length; i++) {
				// The shift sign-extends negative bytes, and the mask keeps the index in 0..15:
				// byte 0xA7 gives hexDigits[10] and then hexDigits[7].
				chars[i * 2] = hexDigits[(digest[i] >> 4) & 0x0f];
				chars[i * 2 + 1] = hexDigits[digest[i] & 0x0f];
			}
			return new String(chars);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * @return 响应体的JSON，流为null或不是JSON时为null
	 */
	public static JSONObject readJSON(InputStream inputStream) {
		if (inputStream == null) {
			return null;
		}
		try {
			return new JSONObject(new String(readAll(inputStream), "UTF-8"));
		} catch (IOException e) {
			return null;
		} catch (JSONException e) {
			return null;
		}
	}

	/**
	 * GET
	 * 
	 * @param params 调用者都传null：参数已在url中
	 * @param useCaches 是否允许使用已安装的HTTP缓存（见TCCache）
	 * @return 响应体，失败时为null
	 */
	public static InputStream httpGet2InputStream(String url, Map<String, Object> params, boolean useCaches) {
		// params is never read; null is passed so the application User-Agent set in openConnection
		// stays.
		return httpGet2InputStream(url, useCaches, null);
	}

	/**
	 * GET，userAgent不为空时替换应用的User-Agent
	 * 
	 * @return 响应体，失败时为null
	 */
	public static InputStream httpGet2InputStream(String url, boolean useCaches, String userAgent) {
		HttpURLConnection connection = null;
		try {
			connection = openConnection(url, useCaches);
			// A null or empty override keeps the User-Agent set in openConnection.
			if (userAgent != null && userAgent.length() > 0) {
				connection.setRequestProperty("User-Agent", userAgent);
			}
			return readResponse(connection);
		} catch (IOException e) {
			Log.w(TAG, "GET " + url + " failed: " + e);
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * @return 响应体文本(UTF-8)，失败时为null
	 */
	public static String httpGet2String(String url, Map<String, Object> params, boolean useCaches) {
		InputStream inputStream = httpGet2InputStream(url, params, useCaches);
		if (inputStream == null) {
			return null;
		}
		try {
			return new String(readAll(inputStream), "UTF-8");
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * POST表单：值为File时以multipart/form-data上传，否则为application/x-www-form-urlencoded
	 * 
	 * @return 响应体，失败时为null
	 */
	public static InputStream httpPost2InputStream(String url, Map<String, Object> params, boolean useCaches) {
		HttpURLConnection connection = null;
		try {
			connection = openConnection(url, useCaches);
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			boolean multipart = false;
			// A single File value anywhere switches the whole body to multipart; params must not
			// be null.
			for (Object value : params.values()) {
				multipart |= value instanceof File;
			}
			if (multipart) {
				connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
				OutputStream outputStream = connection.getOutputStream();
				writeMultipart(outputStream, params);
				outputStream.close();
			} else {
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				byte[] body = encodeForm(params).getBytes("UTF-8");
				// With a fixed length the body streams without being buffered; the multipart
				// branch sets no length.
				connection.setFixedLengthStreamingMode(body.length);
				OutputStream outputStream = connection.getOutputStream();
				outputStream.write(body);
				outputStream.close();
			}
			return readResponse(connection);
		} catch (IOException e) {
			Log.w(TAG, "POST " + url + " failed: " + e);
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private static HttpURLConnection openConnection(String url, boolean useCaches) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(TIMEOUT);
		connection.setReadTimeout(TIMEOUT);
		connection.setUseCaches(useCaches);
		if (TCApplicationAbstractClass.userAgent != null) {
			connection.setRequestProperty("User-Agent", TCApplicationAbstractClass.userAgent);
		}
		return connection;
	}

	/**
	 * 读完整个响应体再断开连接，调用者拿到的流不必关闭
	 */
	private static InputStream readResponse(HttpURLConnection connection) throws IOException {
		// Any code outside 200..299, such as 404 or 500, returns null, so callers see it exactly
		// as they see a network failure.
		int code = connection.getResponseCode();
		if (code < 200 || code >= 300) {
			Log.w(TAG, connection.getURL() + " answered " + code);
			return null;
		}
		InputStream inputStream = connection.getInputStream();
		try {
			// The connection stream is closed in finally even when readAll throws.
			return new ByteArrayInputStream(readAll(inputStream));
		} finally {
			inputStream.close();
		}
	}

	private static byte[] readAll(InputStream inputStream) throws IOException {
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		TCUtil.copy(inputStream, outputStream);
		return outputStream.toByteArray();
	}

	private static String encodeForm(Map<String, Object> params) {
		StringBuilder builder = new StringBuilder();
		try {
			for (Map.Entry<String, Object> entry : params.entrySet()) {
				// A separator goes before every pair but the first, in the map's iteration order:
				// a=1 and b="x y" give a=1&b=x+y.
				if (builder.length() > 0) {
					builder.append('&');
				}
				// String.valueOf turns a null value into the text "null".
				builder.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
		return builder.toString();
	}

	private static void writeMultipart(OutputStream outputStream, Map<String, Object> params) throws IOException {
		for (Map.Entry<String, Object> entry : params.entrySet()) {
			// Each part is a boundary line, then a Content-Disposition line with the field name,
			// then either the file name and octet-stream type or a blank line and the text value;
			// names are written as they are, without escaping.
			StringBuilder head = new StringBuilder("--").append(BOUNDARY).append("\r\n")
					.append("Content-Disposition: form-data; name=\"").append(entry.getKey()).append('"');
			if (entry.getValue() instanceof File) {
				File file = (File) entry.getValue();
				head.append("; filename=\"").append(file.getName()).append("\"\r\n")
						.append("Content-Type: application/octet-stream\r\n\r\n");
				outputStream.write(head.toString().getBytes("UTF-8"));
				InputStream inputStream = new FileInputStream(file);
				TCUtil.copy(inputStream, outputStream);
				inputStream.close();
			} else {
				head.append("\r\n\r\n").append(String.valueOf(entry.getValue()));
				outputStream.write(head.toString().getBytes("UTF-8"));
			}
			// CRLF ends each part's body before the next boundary.
			outputStream.write("\r\n".getBytes("UTF-8"));
		}
		// The closing boundary carries a trailing "--" to end the multipart body.
		outputStream.write(("--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
	}
}
