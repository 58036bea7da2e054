/*
 * Starts from the manifest's launcher intent and builds each activity in turn, up to three
 * screens, taking the next intent from the ones the application has started. For each screen it
 * waits while a progress dialog shows, lets the looper run and saves a screenshot. When the screen
 * holds a web view, it reads the loaded asset page, draws it as text over the view and leaves the
 * page through its in-app link. That link fires the next activity.
 */
package com.tc.cm.hk;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.tc.cm.TestCity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.StubServer;

/**
 * The start command: runs the app's launcher (CMCoverActivity) in Robolectric on a clean device with
 * the stub server up, follows the activities it starts (cover, welcome, main) and saves a PNG of
 * each screen reached into target/screenshots/ (or -Dscreenshot.dir).
 *   mvn -B -ntp test -Dtest=LaunchApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LaunchApp {

	/**
	 * The directory is created only when the first screenshot is saved.
	 */
	private final File dir = new File(System.getProperty("screenshot.dir", "target/screenshots"));

	@Test
	public void start() throws Exception {
		StubServer.start();
		TestCity.reset();
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertNotNull("no MAIN/LAUNCHER activity in the manifest", intent);

		// Stops when no further activity was started or after three screens.
		for (int screen = 0; intent != null && screen < 3; screen++) {
			Activity current = Robolectric.buildActivity(
					Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
			// the cover unpacks its city and the main screen loads the metro behind a progress dialog
			for (int i = 0; i < 100 && ShadowDialog.getLatestDialog() != null
					&& ShadowDialog.getLatestDialog().isShowing(); i++) {
				idle(100);
			}
			idle(1000);
			WebView webView = findWebView(current.getWindow().getDecorView());
			// The page is read from the assets by the URL the web view last loaded, and null means
			// only the window is drawn.
			String url = webView == null ? null : shadowOf(webView).getLastLoadedUrl();
			save(current, url == null ? null : asset(url));
			if (webView != null) {
				// the welcome page is left through its own link, as a tap on it would leave it
				Matcher link = Pattern.compile("href=\"(app://removeIntro/shareStatus/0)\"").matcher(asset(url));
				assertTrue(url + " has no link into the app", link.find());
				// The link is handed straight to the page's WebViewClient, the way the web view
				// would pass a tapped link.
				shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, link.group(1));
				idle(100);
			}
			intent = shadowOf(app).getNextStartedActivity();
		}
	}

	/** The text of an asset the app shows in a web view (file:///android_asset/...). */
	private static String asset(String url) throws IOException {
		// Strips the asset URL prefix to get the path inside the assets; any other URL is opened
		// as given.
		InputStream in = RuntimeEnvironment.getApplication().getAssets()
				.open(url.replaceFirst("^file:///android_asset/", ""));
		try (Scanner scanner = new Scanner(in, "UTF-8")) {
			// The \A delimiter makes the whole stream one token. An empty asset leaves no token,
			// and next() throws.
			return scanner.useDelimiter("\\A").next();
		}
	}

	/**
	 * Depth-first search that returns the first web view found, or null.
	 */
	private static WebView findWebView(View view) {
		if (view instanceof WebView) {
			return (WebView) view;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				WebView webView = findWebView(group.getChildAt(i));
				if (webView != null) {
					return webView;
				}
			}
		}
		return null;
	}

	private static void idle(long millis) throws InterruptedException {
		// Runs 50 ms steps of looper time with a 5 ms real sleep each, so idle(100) takes two
		// steps.
		for (long t = 0; t < millis; t += 50) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(5);
		}
	}

	/**
	 * Saves the activity's window. Robolectric's WebView draws nothing: the page it shows is drawn in
	 * its place as text (android.text.Html).
	 */
	private void save(Activity activity, String page) throws IOException {
		View root = activity.getWindow().getDecorView();
		// The size comes from the configured qualifiers: 360x640 dp at xhdpi's scale of 2 gives
		// 720x1280 pixels for a window-sized decor view.
		int w = root.getWidth(), h = root.getHeight();
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		root.draw(canvas);
		String name = activity.getClass().getSimpleName();
		WebView webView = findWebView(root);
		if (page != null && webView != null) {
			// in the place of its web view, which Robolectric lays out at 0x0 in its frame
			View frame = (View) webView.getParent();
			TextView text = new TextView(activity);
			text.setBackgroundColor(Color.WHITE);
			text.setTextColor(Color.BLACK);
			text.setTextSize(16);
			text.setPadding(48, 48, 48, 48);
			// (?s) lets the dot span lines. The pattern drops everything up to the body tag,
			// everything from the closing body tag on, and HTML comments.
			text.setText(Html.fromHtml(page.replaceAll("(?s).*<body[^>]*>|</body>.*|<!--.*?-->", ""),
					Html.FROM_HTML_MODE_LEGACY));
			// The text view is measured and laid out at exactly the frame's size, so it covers the
			// frame.
			text.measure(View.MeasureSpec.makeMeasureSpec(frame.getWidth(), View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(frame.getHeight(), View.MeasureSpec.EXACTLY));
			text.layout(0, 0, frame.getWidth(), frame.getHeight());
			int[] at = new int[2];
			frame.getLocationInWindow(at);
			canvas.save();
			// The canvas is moved to the frame's place in the window and put back after drawing,
			// so the text lands where the web view sits.
			canvas.translate(at[0], at[1]);
			text.draw(canvas);
			canvas.restore();
		}
		dir.mkdirs();
		// Files are named after the activity class, so a later run overwrites them.
		File out = new File(dir, name + ".png");
		try (FileOutputStream fos = new FileOutputStream(out)) {
			// A failed PNG encoding fails the run.
			assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos));
		}
		System.out.println("screenshot: " + out.getAbsolutePath() + " (" + w + "x" + h + ")");
	}
}
