/*
 * Displays one operations notice in a web view and lets the user share or report it. onCreate gets
 * the notice either from a push, as a record holding only the id and the formatted push URL, or by
 * id lookup in CMOperationsNotice. It loads the notice's action URL, or finishes when no record
 * exists. The share button fills shareText and, when a screenshot is available, saves it to the
 * path kept in img; the share dialog's callbacks read both fields. Weibo shares either post at
 * once or first launch CMBindActivity, and onActivityResult resumes the post after a successful
 * bind.
 */
package com.tc.cm.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import com.tc.TCStatusListener;
import com.tc.TCTrackAgent;
import com.tc.TCUtil;
import com.tc.TCWebViewActivity;
import com.tc.TCWebViewFragment;
import com.tc.cm.CMActivity;
import com.tc.cm.CMFragmentActivity;
import com.tc.cm.CMOperationsNotice;
import com.tc.cm.hk.R;
import com.tc.net.httpclient.TCHttpCache;

import java.io.FileOutputStream;
import java.io.IOException;

public class CMOperationsNoticeItemActivity extends CMFragmentActivity {
	public static final String KEY_CM_BROADCAST_ID = "KEY_CM_BROADCAST_ID";
	public static final String KEY_CM_BROADCAST_THUMB_URL = "KEY_CM_BROADCAST_THUMB_URL";
	/**
	 * %1$d is filled with the notice id, so the push page URL is built from the id alone.
	 */
	private static final String PUSH_NEWS_URL = "https://service.metro-app.example/static/uploads/metro/infobox/%1$d/index.html";

	private CMOperationsNotice.OperationsNoticeData broadcastData;
	private TCWebViewFragment broadcast_item_webview;
	private String shareText;
	private String img;
	/**
	 * These are the request codes for CMBindActivity; doWeiboShare also uses them to pick which
	 * account posts.
	 */
	private static final int CALL_BIND_SINA = 7;
	private static final int CALL_BIND_TENCENT = 17;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getIntent().getBooleanExtra(CMActivity.KEY_IS_COME_FROM_PUSH, false)) {
			cmApplication.getGoogleAnalyticsAgent().onEvent("广播+推送", "推送打开");
		}
		setContentView(R.layout.activity_operations_notice_item);
		broadcast_item_webview = (TCWebViewFragment) fragmentManager.findFragmentById(R.id.broadcast_item_webview);
		broadcast_item_webview.setTCWebViewClient(new TCWebViewFragment.TCWebViewClient(broadcast_item_webview) {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// ret starts true, so the poiDetail branch consumes the URL whether or not a
				// detail page opened.
				boolean ret = true;
				if (url.contains("appaction=app%3A%2F%2FpoiDetail%2F")) {
					// The encoded appaction value is split on encoded slashes. For
					// "appaction=app%3A%2F%2FpoiDetail%2F12%2F34", params is ["12", "34"]: "34"
					// goes to getDetailURL and "12" becomes KEY_POI_DETAIL_ID.
					String[] params = url.split("appaction=app%3A%2F%2FpoiDetail%2F")[1].split("%2F");
					String detailurl = CMWebAppActivity.getDetailURL(params[1]);
					if (detailurl != null) {
						startActivity(new Intent(cmApplication, CMWebAppActivity.class)
								.putExtra(CMWebAppActivity.KEY_IS_POI_DETAIL, true)
								.putExtra(TCWebViewActivity.INTENT_KEY_URL, detailurl)
								.putExtra(CMWebAppActivity.KEY_POI_DETAIL_ID, params[0]));
					}
					broadcast_item_webview.showLoadSuccessView();
				} else {
					ret = super.shouldOverrideUrlLoading(view, url);
				}
				return ret;
			}
		});

		// The id is 0 when the extra is absent.
		int id = getIntent().getIntExtra(KEY_CM_BROADCAST_ID, 0);
		if (getIntent().getBooleanExtra(CMActivity.KEY_IS_COME_FROM_PUSH, false)) {
			// Every field except the id and the action URL is zero or null, so the title is null
			// and sharing falls back to the page title.
			broadcastData = new CMOperationsNotice.OperationsNoticeData(id, 0, null, null, 0, 0, null, 0, 0, 0, String.format(PUSH_NEWS_URL, id),
					null);
			TCTrackAgent.onEvent("OpenPushMessage");
		} else {
			broadcastData = CMOperationsNotice.getInstance().getOperationsNoticeDataById(id);
		}
		if (broadcastData != null) {
			broadcast_item_webview.loadUrl(broadcastData.action);
		} else {
			// Without a record there is nothing to load, and the share and report handlers below
			// read broadcastData, so the screen closes.
			finish();
		}

		findViewById(R.id.broadcast_item_share).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				shareText = broadcastData.title;
				// A null title, as in the push case, falls back to the web page's title.
				if (shareText == null) {
					shareText = broadcast_item_webview.getTitle();
				}
				// The format resource receives the title, the content and the action URL, in that
				// order.
				shareText = getString(R.string.cm_broadcast_share_format, shareText, broadcastData.content, broadcastData.action);
				// share
				Bitmap bitmap = broadcast_item_webview.getViewShot(true);
				if (bitmap != null) {
					try {
						// The PNG is written to the path returned by getAppCachePicByTime, and
						// that path is kept for the weibo and mail shares.
						img = tcApplicationAbstractClass.getAppCachePicByTime();
						FileOutputStream outputStream = new FileOutputStream(img);
						try {
							bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
						} finally {
							// Closing in finally releases the file even if compress throws.
							outputStream.close();
						}
						// The screenshot is not used again after being written, so its memory is
						// freed here.
						bitmap.recycle();
					} catch (IOException e) {
						e.printStackTrace();
						// On a write failure img is cleared, so no share refers to the partly
						// written file.
						img = null;
					}
				}
				tcActivityAbstractClass.getRecommendDialog(true, true, true, new TCUtil.TCRecommendListener() {
					@Override
					public void onWeixinTimeline() {
						if (tcApplicationAbstractClass.getTCWeiXin().isTimeLineSupport(cmApplication, true)) {
							String thumbUrl = getIntent().getStringExtra(KEY_CM_BROADCAST_THUMB_URL);
							Bitmap bitmap = null;
							// The thumbnail is read from TCHttpCache only when the intent supplied
							// a URL; without a decoded bitmap the app icon is sent instead.
							if (!TextUtils.isEmpty(thumbUrl)) {
								bitmap = BitmapFactory.decodeStream(TCHttpCache.sharedCache().get(thumbUrl));
							}
							if (bitmap != null) {
								// The last argument is false here and true in onWeixin; apart from
								// the availability check, that is the only difference between the
								// two paths.
								tcApplicationAbstractClass.getTCWeiXin().shareWebpage2WeiXin(broadcastData.title, shareText,
										TCUtil.bitmap2Bytes(bitmap), broadcastData.action, false);
							} else {
								tcApplicationAbstractClass.getTCWeiXin().shareWebpage2WeiXin(broadcastData.title, shareText,
										TCUtil.bitmap2Bytes(BitmapFactory.decodeResource(getResources(), R.drawable.cm_icon)),
										broadcastData.action, false);
							}
						}
					}

					@Override
					public void onWeixin() {
						if (tcApplicationAbstractClass.getTCWeiXin().isWeiXinInstalledOrSupport(cmApplication, true)) {
							String thumbUrl = getIntent().getStringExtra(KEY_CM_BROADCAST_THUMB_URL);
							Bitmap bitmap = null;
							if (!TextUtils.isEmpty(thumbUrl)) {
								bitmap = BitmapFactory.decodeStream(TCHttpCache.sharedCache().get(thumbUrl));
							}
							if (bitmap != null) {
								tcApplicationAbstractClass.getTCWeiXin().shareWebpage2WeiXin(broadcastData.title, shareText,
										TCUtil.bitmap2Bytes(bitmap), broadcastData.action, true);
							} else {
								tcApplicationAbstractClass.getTCWeiXin().shareWebpage2WeiXin(broadcastData.title, shareText,
										TCUtil.bitmap2Bytes(BitmapFactory.decodeResource(getResources(), R.drawable.cm_icon)),
										broadcastData.action, true);
							}
						}
					}

					@Override
					public void onTencentWeibo() {
						// When already authorised the post goes out at once; otherwise binding
						// runs first and onActivityResult posts on RESULT_OK.
						if (tcApplicationAbstractClass.getTCTencentWeibo().isAuthorised()) {
							doWeiboShare(CALL_BIND_TENCENT);
						} else {
							startActivityForResult(
									new Intent(cmApplication, CMBindActivity.class).putExtra(CMBindActivity.BIND_TYPE, "TENCENT"),
									CALL_BIND_TENCENT);
						}
					}

					@Override
					public void onSinaWeibo() {
						if (tcApplicationAbstractClass.getTCSinaWeibo().isAuthorised()) {
							doWeiboShare(CALL_BIND_SINA);
						} else {
							startActivityForResult(
									new Intent(cmApplication, CMBindActivity.class).putExtra(CMBindActivity.BIND_TYPE, "SINA"),
									CALL_BIND_SINA);
						}
					}

					@Override
					public void onSMS() {
						tcActivityAbstractClass.sendSMS(shareText, null);
					}

					@Override
					public void onMail() {
						// Mail attaches the screenshot path in img, which may be null.
						tcActivityAbstractClass.sendEmail(broadcastData.title, shareText, img, true, null);
					}
				}).show();
				// The share event is logged when the dialog is shown, not when a share completes.
				TCTrackAgent.onEvent("BroadcastShare");
			}
		});

		findViewById(R.id.broadcast_item_report).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getApplicationContext(), CMOperationsNoticeItemReportActivity.class).putExtra(
						KEY_CM_BROADCAST_ID, broadcastData.id));
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret;
		// Back steps through the web history first; the default key handling runs only when there
		// is no history left.
		if (keyCode == KeyEvent.KEYCODE_BACK && broadcast_item_webview.canGoBack()) {
			broadcast_item_webview.goBack();
			ret = true;
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}

	@Override
	protected void onInitActionBar() {
		tcActivityAbstractClass.setLeftJustBack();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled or failed bind posts nothing.
		if ((requestCode == CALL_BIND_SINA || requestCode == CALL_BIND_TENCENT) && resultCode == RESULT_OK) {
			doWeiboShare(requestCode);
		}
	}

	private void doWeiboShare(int callBindType) {
		// The sending notification appears before the request, and the listener later shows
		// success or failure.
		tcApplicationAbstractClass.showSendingNotification();
		if (callBindType == CALL_BIND_SINA) {
			// The post text is shareText plus the cm_share_extra string, with img as the picture,
			// so the share button must already have set shareText.
			tcApplicationAbstractClass.getTCSinaWeibo().sendWeibo(shareText + getString(R.string.cm_share_extra), false, 0, 0, img,  new TCStatusListener() {
				@Override
				public void onTCStatus(boolean isOK, Object errorMessage) {
					if (isOK) {
						tcApplicationAbstractClass.showSendSuccessNotification();
					} else {
						tcApplicationAbstractClass.showSendFailedNotification(false);
					}
				}
			});
		} else if (callBindType == CALL_BIND_TENCENT) {
			tcApplicationAbstractClass.getTCTencentWeibo().sendWeibo(shareText + getString(R.string.cm_share_extra), false, 0, 0,img,  new TCStatusListener() {
				@Override
				public void onTCStatus(boolean isOK, Object errorMessage) {
					if (isOK) {
						tcApplicationAbstractClass.showSendSuccessNotification();
					} else {
						tcApplicationAbstractClass.showSendFailedNotification(false);
					}
				}
			});
		}
	}
}
