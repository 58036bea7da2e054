package com.tc;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

@SuppressLint("NewApi")
public class TCWebViewFragment extends TCFragment {
	/**
	 * Null until onCreateView runs, which is why most forwarding methods below test it first.
	 */
	private WebView tc_webview;
	private WebSettings webSettings;
	private View tc_webview_bad_net, tc_webview_bad_net_refresh,
			tc_webview_loading;
	// 加载超过10秒超时
	private final static int TIME_OUT = 10 * 1000;
	/**
	 * Its message with what 0, sent by showLoadingView, shows the failure view after TIME_OUT
	 * unless success, failure, onPageFinished or onDestroyView removes it first.
	 */
	private Handler timeoutHandler;
	/**
	 * Set true by onLoadResource or the pageRendered URL, and reset whenever loading starts or
	 * fails; callers read it through hasLoadResource().
	 */
	private boolean hasLoadResource;
	/**
	 * Created on the thread running onCreateView, so runnables posted from the script bridge's
	 * background thread run there and may touch views.
	 */
	private Handler uiThreadHandler;
	private Handler errorHandler;
	/**
	 * Failing URL from the last onReceivedError; errorHandler or a refresh click sets it back to
	 * null.
	 */
	private String errorUrl;
	/**
	 * False while a load's outcome is still open, true once success or failure has been shown, so
	 * onPageFinished acts only on an undecided load.
	 */
	private boolean tcHandled;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View tc_webview_fragment_layout = inflater.inflate(
				R.layout.tc_webview_fragment_layout, null);
		tc_webview = (WebView) tc_webview_fragment_layout
				.findViewById(R.id.tc_webview);
		webSettings = tc_webview.getSettings();
		// The user agent is the app's agent, then a marker whose suffix depends on the WeiXin
		// check, then the WebView default, e.g. "<app agent> TCApp/Metro <default>".
		webSettings.setUserAgentString(TCApplicationAbstractClass.userAgent
				+ (getHostActivty().tcApplicationAbstractClass.getTCWeiXin()
						.isWeiXinInstalledOrSupport(getActivity(), false) ? " TCApp/Metro(WXInstalled)"
						: " TCApp/Metro")
				+ " " + webSettings.getUserAgentString());
		// 设置是否启用 JS.
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDomStorageEnabled(true);
		// This client drives the loading, success and failure views through this fragment's
		// fields.
		tc_webview.setWebViewClient(new TCWebViewClient(this));

		// Page script can call pageRendered and showTimoutPage as
		// androidJavascriptBridge.pageRendered() and so on.
		tc_webview.addJavascriptInterface(new TCJavascriptInterface(this),
				"androidJavascriptBridge");

		// Download links are handed to any app that handles ACTION_VIEW, and the WebView then
		// steps back one entry if its history allows.
		tc_webview.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype,
					long contentLength) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri
						.parse(url)));
				if (tc_webview.canGoBack()) {
					tc_webview.goBack();
				}
			}
		});
		tc_webview_bad_net = tc_webview_fragment_layout
				.findViewById(R.id.tc_webview_bad_net);
		tc_webview_bad_net_refresh = tc_webview_fragment_layout
				.findViewById(R.id.tc_webview_bad_net_refresh);
		tc_webview_bad_net_refresh
				.setOnClickListener(new View.OnClickListener() {
					// 显示网络请求失败，点击刷新
					@Override
					public void onClick(View v) {
						// With no network the click does nothing and the failure view stays.
						if (TCUtil.isNetAvailable(getActivity())) {
							// Forgets the failed URL so the reload shows loading again.
							errorUrl = null;
							tc_webview.reload();
						}
					}
				});
		tc_webview_bad_net_refresh
				.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						// Dims the button background to alpha 200 while pressed and restores 255
						// on release; returning false lets the click listener still fire.
						if (event.getAction() == MotionEvent.ACTION_DOWN) {
							v.getBackground().setAlpha(200);
						} else if (event.getAction() == MotionEvent.ACTION_UP) {
							v.getBackground().setAlpha(255);
						}
						return false;
					}
				});
		// 加载的时候显示等待页面
		tc_webview_loading = tc_webview_fragment_layout
				.findViewById(R.id.tc_webview_loading);
		timeoutHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				showLoadFailedView();
			}
		};
		hasLoadResource = false;
		// With no network at creation the failure view shows at once and no timeout is started.
		if (TCUtil.isNetAvailable(getActivity()) == false) {
			showLoadFailedView();
		}
		uiThreadHandler = new Handler();
		// Runs TIME_OUT after each error, so a failing URL is only remembered for that long.
		errorHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				errorUrl = null;
			}
		};
		return tc_webview_fragment_layout;
	}

	@Override
	public void onDestroyView() {
		// Drops a pending timeout so it cannot change views of a destroyed layout.
		timeoutHandler.removeMessages(0);
		super.onDestroyView();
	}

	public void showLoadingView() {
		// Removing first keeps at most one timeout pending, so each new page start restarts the
		// full 10 seconds.
		timeoutHandler.removeMessages(0);
		hasLoadResource = false;
		tcHandled = false;
		tc_webview_loading.setVisibility(View.VISIBLE);
		tc_webview_bad_net.setVisibility(View.GONE);
		timeoutHandler.sendEmptyMessageDelayed(0, TIME_OUT);
	}

	/**
	 * Cancels the timeout and marks the load decided, so a later onPageFinished does not act
	 * again.
	 */
	public void showLoadSuccessView() {
		timeoutHandler.removeMessages(0);
		tcHandled = true;
		tc_webview.setVisibility(View.VISIBLE);
		tc_webview_loading.setVisibility(View.GONE);
		tc_webview_bad_net.setVisibility(View.GONE);
	}

	/**
	 * Stops the load and hides the WebView; setting tcHandled keeps a following onPageFinished
	 * from switching back to success.
	 */
	public void showLoadFailedView() {
		tc_webview.stopLoading();
		timeoutHandler.removeMessages(0);
		hasLoadResource = false;
		tcHandled = true;
		tc_webview_bad_net.setVisibility(View.VISIBLE);
		tc_webview.setVisibility(View.GONE);
		tc_webview_loading.setVisibility(View.GONE);
	}

	public boolean hasLoadResource() {
		return hasLoadResource;
	}

	/**
	 * Clears the cache, including disk files, and makes later loads skip the cache.
	 */
	public void setNoCacheMode() {
		if (tc_webview != null) {
			tc_webview.clearCache(true);
			webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		}
	}

	public void clearCache() {
		if (tc_webview != null) {
			tc_webview.clearCache(true);
		}
	}

	public void addJavascriptInterface(TCJavascriptInterface javascriptInterface, String name) {
		if (tc_webview != null) {
			tc_webview.addJavascriptInterface(javascriptInterface, name);
		}
	}

	public String getTitle() {
		return tc_webview != null ? tc_webview.getTitle() : null;
	}
	
	/**
	 * With justVisible it copies the drawing cache, which covers the visible area; otherwise it
	 * draws the captured picture of the page into an ARGB_8888 bitmap. It returns null when there
	 * is no WebView or no drawing cache.
	 */
	@SuppressLint("NewApi")
	public Bitmap getViewShot(boolean justVisible) {
		Bitmap bitmap = null;
		if (tc_webview != null) {
			if (justVisible) {
				tc_webview.buildDrawingCache();
				Bitmap bmp = tc_webview.getDrawingCache();
				if (bmp != null) {
					bitmap = Bitmap.createBitmap(bmp);
					tc_webview.destroyDrawingCache();
				}
			} else {
				Picture picture = tc_webview.capturePicture();
				bitmap = Bitmap.createBitmap(picture.getWidth(),
						picture.getHeight(), Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(bitmap);
				picture.draw(canvas);
			}
		}
		return bitmap;
	}

	public boolean canGoBack() {
		return tc_webview != null ? tc_webview.canGoBack() : false;
	}

	public void goBack() {
		if (tc_webview != null) {
			tc_webview.goBack();
		}
	}

	public void setTCWebViewClient(TCWebViewClient tcWebViewClient) {
		if (tc_webview != null) {
			tc_webview.setWebViewClient(tcWebViewClient);
		}
	}

	public void setWebChromeClient(WebChromeClient webChromeClient) {
		if (tc_webview != null) {
			tc_webview.setWebChromeClient(webChromeClient);
		}
	}

	public void setDownloadListener(DownloadListener downloadListener) {
		if (tc_webview != null) {
			tc_webview.setDownloadListener(downloadListener);
		}
	}

	public void stopLoading() {
		tc_webview.stopLoading();
	}

	public String getUserAgentString() {
		return tc_webview != null ? tc_webview.getSettings().getUserAgentString()
				: null;
	}

	public void setUserAgentString(String userAgent) {
		if (tc_webview != null) {
			tc_webview.getSettings().setUserAgentString(userAgent);
		}
	}
	
	/**
	 * The history is cleared 1000 ms later on the WebView's message queue, so entries added before
	 * then are cleared too.
	 */
	public void clearHistory() {
		if (tc_webview != null) {
			tc_webview.postDelayed(new Runnable() {
				@Override
				public void run() {
					tc_webview.clearHistory();
				}
			}, 1000);
		}
	}

	public void loadUrl(String url) {
		if (tc_webview != null) {
			tc_webview.loadUrl(url);
		}
	}

	public Handler getUIThreadHandler() {
		return uiThreadHandler;
	}

	@SuppressLint("NewApi")
	public static class TCJavascriptInterface {
		private TCWebViewFragment tcWebViewFragment;

		public TCJavascriptInterface(TCWebViewFragment tcWebViewFragment) {
			this.tcWebViewFragment = tcWebViewFragment;
		}

		@JavascriptInterface
		public void pageRendered() {
			tcWebViewFragment.getUIThreadHandler().post(new Runnable() {
				public void run() {
					tcWebViewFragment.showLoadSuccessView();
				}
			});
		}

		@JavascriptInterface
		public void showTimoutPage() {
			tcWebViewFragment.getUIThreadHandler().post(new Runnable() {
				public void run() {
					tcWebViewFragment.showLoadFailedView();
				}
			});
		}
	}

	public static class TCWebViewClient extends WebViewClient {
		private TCWebViewFragment tcWebViewFragment;

		public TCWebViewClient(TCWebViewFragment tcWebViewFragment) {
			this.tcWebViewFragment = tcWebViewFragment;
		}

		@Override
		public void onReceivedSslError(WebView view,
				SslErrorHandler handler,
				SslError error) {
			// 证书无效时拒绝加载
			handler.cancel();
		}

		/**
		 * After a load error, the failing URL is remembered for TIME_OUT (10 000 ms). A restart of
		 * that same URL in that window keeps the failure view rather than flipping back to
		 * loading; the refresh button clears errorUrl first. When errorUrl is null, equals is false
		 * and loading is always shown.
		 */
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// webview加载页面
			if (!url.equals(tcWebViewFragment.errorUrl)) {
				tcWebViewFragment.showLoadingView();
			}
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			boolean result = true;
			if (url.equals("app://showPage/timeout")) {
				tcWebViewFragment.showLoadFailedView();
			} else if (url.equals("app://notify/pageRendered")) {
				tcWebViewFragment.hasLoadResource = true;
				tcWebViewFragment.showLoadSuccessView();
			} else {
				result = super.shouldOverrideUrlLoading(view, url);
			}
			return result;
		}

		@Override
		public void onLoadResource(WebView view, String url) {
			// Any resource request counts as progress for hasLoadResource().
			tcWebViewFragment.hasLoadResource = true;
			super.onLoadResource(view, url);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			// The failure view comes first, which resets the flags, and then errorUrl is recorded;
			// the delayed errorHandler message clears it after TIME_OUT.
			tcWebViewFragment.showLoadFailedView();
			tcWebViewFragment.errorUrl = failingUrl;
			tcWebViewFragment.errorHandler.sendEmptyMessageDelayed(0,
					TCWebViewFragment.TIME_OUT);
			super.onReceivedError(view, errorCode, description, failingUrl);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Only an undecided load is switched to success and then calls the page's setZoom,
			// e.g. a pad with screenWidth 1536 runs "javascript:setZoom(1, 1536)".
			tcWebViewFragment.timeoutHandler.removeMessages(0);
			if (tcWebViewFragment.tcHandled == false) {
				tcWebViewFragment.showLoadSuccessView();
				tcWebViewFragment.tc_webview
						.loadUrl(String.format("javascript:setZoom(%1$d, %2$d)",
								TCApplicationAbstractClass.isPad ? 1 : 0,
								TCApplicationAbstractClass.screenWidth));
			}
			super.onPageFinished(view, url);
		}
	}

	/**
	 * Returns true only for Back with history, after going back one page; otherwise the caller
	 * handles the key.
	 */
	public boolean handleKeyEvent(int keyCode) {
		boolean isHandled = false;
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& tc_webview.canGoBack()) {
			// 如果有上一页
			tc_webview.goBack();
			isHandled = true;
		}
		return isHandled;
	}
}
