/*
 * Gathers stateless static helpers used across the app: file and directory handling under external
 * storage, copying assets and zip archives to disk, bitmap decoding and compositing, connectivity
 * and screen wake-up, spherical distance, and number and size formatting. The stream helpers share
 * one pattern. copy only moves bytes and never closes anything, while inputStream2File,
 * file2String and unzip close what they open in finally blocks. Most file helpers ignore null
 * paths and report failure only by printing a stack trace, so callers must check the result on
 * disk rather than wait for an exception. unzipAssertZip2sdcard is the one method that starts a
 * thread, and it reports back on the main looper.
 */
package com.tc;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;
import android.view.ViewGroup;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * 常用的静态工具：文件、assets、图片、网络状态、距离和格式化
 */
public final class TCUtil {

	/**
	 * 社会化分享dialog的监听器（见TCActivityAbstractClass.getRecommendDialog）
	 */
	public interface TCRecommendListener {
		void onMail();

		void onSMS();

		void onSinaWeibo();

		void onTencentWeibo();

		void onWeixin();

		void onWeixinTimeline();
	}

	/**
	 * Prefix that assetsFile2WebView prepends to a relative asset path. No separator is added, so
	 * the path should not begin with '/'.
	 */
	private static final String ASSETS_URL = "file:///android_asset/";

	/**
	 * 地球半径(米)，与地图SDK的距离计算一致
	 */
	private static final double EARTH_RADIUS = 6378137;

	/**
	 * The constructor is private because the class only groups static methods and is never
	 * instantiated.
	 */
	private TCUtil() {
	}

	/**
	 * Both null and zero length count as empty. A string of spaces does not.
	 */
	public static boolean isStringEmpty(String s) {
		return s == null || s.length() == 0;
	}

	/**
	 * 在布局之前测量view，之后getMeasuredWidth/Height有效。固定大小按EXACTLY，其余按UNSPECIFIED
	 */
	public static void measureView(View view) {
		ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
		// A view built in code, or inflated without a parent, may have no layout params. It is
		// then treated as wrap_content in both directions.
		if (layoutParams == null) {
			layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		// Only a positive fixed size is measured EXACTLY. MATCH_PARENT (-1) and WRAP_CONTENT (-2)
		// are not positive, so both become UNSPECIFIED with size 0 and the view reports its
		// natural size. For example, width 120px measures as exactly 120, while match_parent
		// measures as the content width.
		int widthSpec = layoutParams.width > 0 ? View.MeasureSpec.makeMeasureSpec(layoutParams.width,
				View.MeasureSpec.EXACTLY) : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		int heightSpec = layoutParams.height > 0 ? View.MeasureSpec.makeMeasureSpec(layoutParams.height,
				View.MeasureSpec.EXACTLY) : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		view.measure(widthSpec, heightSpec);
	}

	public static int dp2px(Context context, float dp) {
		// Adding 0.5 before the int cast rounds to the nearest pixel instead of truncating. For
		// example, 3dp at density 1.5 is 4.5, which becomes 5 rather than 4.
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	/**
	 * @return 外部存储根目录，以"/"结尾
	 */
	public static String getSDPath() {
		return Environment.getExternalStorageDirectory().getPath() + "/";
	}

	/**
	 * @return 本app的数据根目录（外部存储下的TC/），以"/"结尾
	 */
	public static String getTCPath() {
		// The directory is created on every call so callers can write into it at once. mkdirs
		// leaves an existing directory alone.
		String tcPath = getSDPath() + "TC/";
		mkDir(tcPath);
		return tcPath;
	}

	public static void mkDir(String dirPath) {
		if (dirPath != null) {
			// mkdirs also creates missing parents. Its false result, for an existing directory or
			// a failure, is ignored.
			new File(dirPath).mkdirs();
		}
	}

	public static boolean isFileExist(String path) {
		return path != null && new File(path).exists();
	}

	public static void deleteFile(String path) {
		if (path != null) {
			File file = new File(path);
			// Only regular files are removed here. A directory path is left untouched; deleteDir
			// handles those.
			if (file.isFile()) {
				file.delete();
			}
		}
	}

	/**
	 * 递归删除目录，目录不存在时什么都不做
	 */
	public static void deleteDir(String dirPath) {
		if (dirPath != null) {
			deleteDir(new File(dirPath));
		}
	}

	private static void deleteDir(File dir) {
		// listFiles returns null when the path is missing or is not a directory. Only the final
		// delete is then tried, and that delete also removes a plain file at the path.
		File[] files = dir.listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.isDirectory()) {
					deleteDir(file);
				} else {
					file.delete();
				}
			}
		}
		// Children are removed depth first before this delete, because File.delete fails on a
		// directory that still has entries.
		dir.delete();
	}

	public static void renameFile(String from, String to) {
		// Both arguments must be non-null for the File constructors. The boolean result of
		// renameTo is dropped.
		new File(from).renameTo(new File(to));
	}

	/**
	 * 复制文件，源文件不存在时什么都不做
	 */
	public static void cpFile(String src, String dst) {
		// isFile rejects directories as well as missing paths, so only a regular source file is
		// copied.
		if (src == null || !new File(src).isFile()) {
			return;
		}
		try {
			// inputStream2File closes the stream opened here. The only IOException that can reach
			// this catch is the FileNotFoundException from opening the source, because
			// inputStream2File handles its own errors.
			inputStream2File(new FileInputStream(src), dst);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 把流写入文件（覆盖），写完关闭流
	 */
	public static void inputStream2File(InputStream inputStream, String path) {
		File file = new File(path);
		// Parent directories are created first. getParent is null for a bare file name, and mkDir
		// ignores null.
		mkDir(file.getParent());
		OutputStream outputStream = null;
		try {
			outputStream = new FileOutputStream(file);
			copy(inputStream, outputStream);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Both streams are closed even when the copy fails, so the caller gives up ownership
			// of inputStream on every path.
			close(outputStream);
			close(inputStream);
		}
	}

	/**
	 * @return 文件的全部内容(UTF-8)，读不到时为""
	 */
	public static String file2String(String path) {
		InputStream inputStream = null;
		try {
			inputStream = new FileInputStream(path);
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			copy(inputStream, outputStream);
			// The whole file is buffered before decoding, so multi-byte UTF-8 characters are never
			// split across read boundaries.
			return outputStream.toString("UTF-8");
		} catch (IOException e) {
			// A missing or unreadable file yields "" rather than null, so callers can test for
			// emptiness alone.
			return "";
		} finally {
			close(inputStream);
		}
	}

	/**
	 * @return dir中以prefix开头的文件名（不含路径），没有时为null
	 */
	public static String getFileNameStartWithPrefixExist(String dir, String prefix) {
		// list returns null when dir is missing or is not a directory, which gives the same null
		// result as no match. The order of list is unspecified, so with several matches any one of
		// them may be returned.
		String[] names = new File(dir).list();
		if (names != null) {
			for (String name : names) {
				if (name.startsWith(prefix)) {
					return name;
				}
			}
		}
		return null;
	}

	/**
	 * 保证destDir中有一份名为prefix+时间戳的列表文件，没有时从assets根目录复制同前缀的那份
	 * 
	 * @return 列表的文件名（不含路径）
	 */
	public static String initDefaultList(AssetManager assetManager, String prefix, String destDir) {
		// An existing local copy always wins, whatever its suffix, so assets are copied only when
		// none is present yet.
		String name = getFileNameStartWithPrefixExist(destDir, prefix);
		if (name != null) {
			return name;
		}
		// This fallback name is returned when no asset has the prefix or listing fails. No file by
		// this name is created.
		name = prefix + "0";
		try {
			// list("") lists the assets root. The first name with the prefix is copied and
			// returned; for example, prefix "list_" with asset "list_7" produces destDir +
			// "list_7".
			for (String assetName : assetManager.list("")) {
				if (assetName.startsWith(prefix)) {
					name = assetName;
					// destDir is joined by plain concatenation, so it must end with a separator,
					// as getTCPath's result does.
					inputStream2File(assetManager.open(assetName), destDir + assetName);
					break;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return name;
	}

	/**
	 * 把assets中的目录assetFolder整个复制到destRoot+assetFolder
	 */
	public static void cpAssetsFolder2Sdcard(AssetManager assetManager, String assetFolder, String destRoot) {
		// The target directory is created even when the asset folder turns out to be empty.
		mkDir(destRoot + assetFolder);
		try {
			for (String name : assetManager.list(assetFolder)) {
				// Asset paths are relative and use '/', for example "a/b.png". The same relative
				// path is appended to destRoot, so destRoot needs a trailing separator.
				String assetPath = assetFolder + "/" + name;
				// AssetManager has no directory test, so an entry counts as a folder when listing
				// it yields children. Each recursion level catches its own IOException, so a
				// failure stops only the remaining entries of that folder.
				String[] children = assetManager.list(assetPath);
				if (children != null && children.length > 0) {
					cpAssetsFolder2Sdcard(assetManager, assetPath, destRoot);
				} else {
					inputStream2File(assetManager.open(assetPath), destRoot + assetPath);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 把zip流解压到destDir， 按条目建目录； 流在这里关闭
	 */
	public static void unzip(InputStream inputStream, String destDir) throws IOException {
		ZipInputStream zipInputStream = new ZipInputStream(inputStream);
		try {
			ZipEntry zipEntry;
			while ((zipEntry = zipInputStream.getNextEntry()) != null) {
				// Each entry maps to destDir plus its stored relative name. For example, entry
				// "map/a.png" is written to destDir/map/a.png.
				File file = new File(destDir, zipEntry.getName());
				if (zipEntry.isDirectory()) {
					file.mkdirs();
				} else {
					// An archive may omit directory entries, so each file's parent is created
					// before it is written.
					file.getParentFile().mkdirs();
					OutputStream outputStream = new FileOutputStream(file);
					try {
						// copy stops at the end of the current entry because ZipInputStream
						// returns -1 at each entry boundary. The zip stream stays open for the
						// next getNextEntry.
						copy(zipInputStream, outputStream);
					} finally {
						outputStream.close();
					}
				}
			}
		} finally {
			// Closing the ZipInputStream also closes the wrapped stream. If extraction fails
			// midway, entries already extracted stay on disk and the IOException propagates.
			close(zipInputStream);
		}
	}

	/**
	 * 在后台把assets中的zip解压到destDir，完成后在UI线程回调（成功与否）
	 */
	public static void unzipAssertZip2sdcard(final AssetManager assetManager, final String assetZip,
			final String destDir, final TCStatusListener tcStatusListener) {
		// The handler is created on the calling thread but bound to the main looper, so the
		// listener runs on the UI thread whoever calls this method.
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread() {
			@Override
			public void run() {
				boolean success = true;
				try {
					// A failure in assetManager.open and a failure in unzip both reach the same
					// catch and are reported as false.
					unzip(assetManager.open(assetZip), destDir);
				} catch (IOException e) {
					e.printStackTrace();
					success = false;
				}
				// The result is copied into a final local so the anonymous Runnable can capture
				// it.
				final boolean result = success;
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (tcStatusListener != null) {
							// The asset name is passed back as the object, so one listener can
							// tell several archives apart.
							tcStatusListener.onTCStatus(result, assetZip);
						}
					}
				});
			}
		}.start();
	}

	public static String assetsFile2WebView(String assetPath) {
		return ASSETS_URL + assetPath;
	}

	public static boolean isNetAvailable(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo is null when there is no default network, for example in airplane
		// mode. isConnected also rules out a network that is still connecting.
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		return networkInfo != null && networkInfo.isConnected();
	}

	/**
	 * 点亮屏幕并解除锁屏（到站提醒时使用）
	 */
	public static void lightScreenAndUnlock(Context context) {
		PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		// ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is acquired instead of only
		// keeping it on. The timeout releases the lock after 10 seconds, so no explicit release
		// follows.
		PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
				| PowerManager.ACQUIRE_CAUSES_WAKEUP, "TCUtil");
		wakeLock.acquire(10 * 1000);
		KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
		keyguardManager.newKeyguardLock("TCUtil").disableKeyguard();
	}

	/**
	 * 读取图片文件，width/height为0时按原大小，否则缩小到大约width*height
	 * 
	 * @return 文件不存在或不是图片时为null
	 */
	public static Bitmap getBitmap(String path, int width, int height) {
		if (!isFileExist(path)) {
			return null;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Both bounds must be positive to downscale. Any zero or negative value decodes the image
		// at full size.
		if (width > 0 && height > 0) {
			// This first pass reads only the dimensions into outWidth and outHeight, without
			// allocating pixels.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, options);
			options.inJustDecodeBounds = false;
			// The smaller of the two integer ratios is used, so the result is not smaller than
			// width by height. The floor of 1 keeps small images from being enlarged. For example,
			// 4000x3000 into 1024x1024 gives min(3, 2) = 2 and decodes about 2000x1500; the
			// decoder may round the factor down to a power of two. For a non-image file outWidth
			// is -1, the factor becomes 1, and the second decode returns null.
			options.inSampleSize = Math.max(1, Math.min(options.outWidth / width, options.outHeight / height));
		}
		return BitmapFactory.decodeFile(path, options);
	}

	/**
	 * 把view（可以尚未布局、没有父view）画到一张新的位图上，调用者负责回收
	 * 
	 * @return 大小为0时为null
	 */
	public static Bitmap takeViewShot(View view) {
		// A view that has not been laid out has zero size, so it is measured and laid out at its
		// natural size first. A view that already has a size is drawn as it is.
		if (view.getWidth() <= 0 || view.getHeight() <= 0) {
			measureView(view);
			view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		}
		// The size can still be zero after measuring, for example for an empty wrap_content
		// layout. createBitmap would throw on a zero dimension, so null is returned instead.
		if (view.getWidth() <= 0 || view.getHeight() <= 0) {
			return null;
		}
		// ARGB_8888 keeps transparency and costs 4 bytes per pixel. For example, 720x1280 takes
		// about 3.7 MB.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	/**
	 * @return 把bottom拼接在top下方的新位图
	 */
	public static Bitmap add2Bitmap(Bitmap top, Bitmap bottom) {
		// With no bottom bitmap, top itself is returned rather than a copy. top must not be null.
		if (bottom == null) {
			return top;
		}
		// The width is that of the wider bitmap, and the unused area stays transparent. For
		// example, 720x100 over 600x50 gives 720x150, with bottom drawn at y=100. Neither input is
		// recycled.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(top.getWidth(), bottom.getWidth()),
				top.getHeight() + bottom.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawBitmap(top, 0, 0, null);
		canvas.drawBitmap(bottom, 0, top.getHeight(), null);
		return bitmap;
	}

	public static byte[] bitmap2Bytes(Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		// PNG is lossless, so the encoder ignores the quality argument 100.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
		return outputStream.toByteArray();
	}

	/**
	 * 把图片文件就地压缩成适合上传的大小（最长边约1024像素的JPEG）
	 */
	public static void compressPic2NetSize(String path) {
		Bitmap bitmap = getBitmap(path, 1024, 1024);
		if (bitmap == null) {
			return;
		}
		OutputStream outputStream = null;
		try {
			// The picture is fully decoded into memory before this open truncates the same path,
			// so overwriting in place works. A failed decode has already returned, leaving the
			// file untouched.
			outputStream = new FileOutputStream(path);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 80, outputStream);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			close(outputStream);
			// This method owns the decoded bitmap, so it recycles it once the bitmap has been
			// written.
			bitmap.recycle();
		}
	}

	/**
	 * 两点间的球面距离
	 * 
	 * @return 米
	 */
	public static double getDistance(double lat1, double lng1, double lat2, double lng2) {
		double radLat1 = Math.toRadians(lat1);
		double radLat2 = Math.toRadians(lat2);
		double sinHalfLat = Math.sin((radLat1 - radLat2) / 2);
		double sinHalfLng = Math.sin(Math.toRadians(lng1 - lng2) / 2);
		// This is the haversine formula: h is the squared sine of half the central angle, and
		// 2*R*asin(sqrt(h)) converts it into arc length in metres. For example, two equator points
		// one degree of longitude apart give about 111,319 m.
		double h = sinHalfLat * sinHalfLat + Math.cos(radLat1) * Math.cos(radLat2) * sinHalfLng * sinHalfLng;
		return 2 * EARTH_RADIUS * Math.asin(Math.sqrt(h));
	}

	/**
	 * @return 如"850米"、"1.2公里"
	 */
	public static String getDistance(double metres) {
		// Below 1000 the metres are truncated, not rounded, so 999.9 shows as "999米".
		if (metres < 1000) {
			return (int) metres + "米";
		}
		// Locale.US symbols force '.' as the decimal separator whatever the device locale. "0.#"
		// keeps at most one decimal and drops a trailing zero, so 1200 gives "1.2公里" and 2000
		// gives "2公里".
		return new DecimalFormat("0.#", DecimalFormatSymbols.getInstance(Locale.US)).format(metres / 1000) + "公里";
	}

	/**
	 * @return 去掉多余0的数字，如4 -> "4"，2.5 -> "2.5"
	 */
	public static String getDecimal(float value) {
		// At most two decimals are kept, using DecimalFormat's default half-even rounding;
		// 3.14159f gives "3.14".
		return new DecimalFormat("0.##", DecimalFormatSymbols.getInstance(Locale.US)).format(value);
	}

	/**
	 * @return 如"512K"、"12.3M"
	 */
	public static String getFileSize(long bytes) {
		DecimalFormat decimalFormat = new DecimalFormat("0.#", DecimalFormatSymbols.getInstance(Locale.US));
		// Each step is a factor of 1024, and a value falls in the highest unit it reaches. For
		// example, 1536 gives "1.5K", while 1048575 is still below the M threshold and rounds to
		// "1024K".
		if (bytes < 1024) {
			return bytes + "B";
		} else if (bytes < 1024 * 1024) {
			return decimalFormat.format(bytes / 1024.0) + "K";
		} else if (bytes < 1024 * 1024 * 1024) {
			return decimalFormat.format(bytes / (1024.0 * 1024)) + "M";
		}
		return decimalFormat.format(bytes / (1024.0 * 1024 * 1024)) + "G";
	}

	/**
	 * @param allowDot 是否允许中文姓名中的间隔号"·"
	 * @return 非空且全部为汉字
	 */
	public static boolean isAllChinese(String s, boolean allowDot) {
		if (isStringEmpty(s)) {
			return false;
		}
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// Each UTF-16 char is checked on its own, so a character outside the Basic
			// Multilingual Plane, stored as a surrogate pair, always makes the result false.
			if ((c < '\u4e00' || c > '\u9fa5') && !(allowDot && c == '\u00b7')) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 存入数据库并拼进SQL字符串('%s')的文本：null变为""，单引号换成’，存入的值与查询用的值相同
	 */
	public static String getString4Save(String s) {
		// Every ASCII apostrophe becomes the typographic right single quote, so "it's" is stored
		// and queried as "it’s".
		return s == null ? "" : s.replace('\'', '\u2019');
	}

	/**
	 * 把流的全部内容写入outputStream，两个流都不关闭
	 */
	public static void copy(InputStream inputStream, OutputStream outputStream) throws IOException {
		// read may fill less than the 8 KB buffer, so only count bytes are written each round. -1
		// marks the end of the stream.
		byte[] buffer = new byte[8192];
		int count;
		while ((count = inputStream.read(buffer)) != -1) {
			outputStream.write(buffer, 0, count);
		}
	}

	/**
	 * Accepting null lets finally blocks pass a stream that failed to open. A close failure is
	 * printed and swallowed, so it never replaces an exception already in flight.
	 */
	private static void close(java.io.Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
