/*
 * Runs the app's main screen. On creation it loads the metro data off the UI thread behind a
 * progress dialog; a null result ends the app. Otherwise it puts the main fragment into the slide
 * container, binds the download service and checks for a newer app version. Status callbacks from
 * the service refresh the update tip and may offer a data-update dialog. The left menu calls
 * showMid to swap the middle fragment, so middleFragment, cmDownloadService and appUpdateInfo are
 * state shared by the callbacks. refreshTip and checkUpdateDialog read cmDownloadService, which is
 * set only after the service connects.
 */
package com.tc.cm.activity;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Xml;
import android.widget.Toast;

import com.tc.TCApplicationAbstractClass;
import com.tc.TCService;
import com.tc.TCServiceConnection;
import com.tc.TCStatusListener;
import com.tc.TCTrackAgent;
import com.tc.TCUtil;
import com.tc.cm.CMApplication;
import com.tc.cm.CMData;
import com.tc.cm.CMDownloadData;
import com.tc.cm.CMDownloadService;
import com.tc.cm.CMFragmentActivity;
import com.tc.cm.CMProgressDialog;
import com.tc.cm.GoogleAnalyticsAgent;
import com.tc.cm.fragment.CMBaseMainFragment;
import com.tc.cm.fragment.CMLeftFragment;
import com.tc.cm.fragment.CMMainFragment;
import com.tc.cm.fragment.CMMyOrdersFragment;
import com.tc.cm.fragment.CMRightFragment;
import com.tc.cm.fragment.CMSettingFragment;
import com.tc.cm.fragment.CMSuggestionFragment;
import com.tc.cm.fragment.CMWeixinKFFragment;
import com.tc.cm.hk.R;
import com.tc.download.TCDownloadData;
import com.tc.net.TCNetUtil;
import com.tc.view.TCSlideFragment;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

public class CMMainActivity extends CMFragmentActivity{
	public CMDownloadService cmDownloadService;
	private CMBaseMainFragment middleFragment;
	/**
	 * Evaluated once, when the class is initialized, so later changes to screenWidth do not affect
	 * it. For example, a screen width of 1000 gives 377.
	 */
	public static final int PAD_SLIDE_WIDTH = (int) (0.377f * TCApplicationAbstractClass.screenWidth);
	/**
	 * Set true in onCreate and cleared after the first data-update dialog is shown, so each
	 * activity instance offers that dialog at most once.
	 */
	public boolean showDataUpdateDialog;
	private static final String CHECK_UPDATE_URL = "https://service.metro-updates.example/static/uploads/metro/metro2/versions"; 
	/**
	 * Local copy of the downloaded versions file, which AppUpdateInfo parses.
	 */
	private static final String APP_VERSION = CMData.CM_ROOT + "versions"; 
	private AppUpdateInfo appUpdateInfo;
	private TCSlideFragment tcSlideFragment;
	/**
	 * These request codes are also passed to doWeiboShare to choose which service the share goes
	 * to.
	 */
	private static final int CALL_BIND_SINA = 7;
	private static final int CALL_BIND_TENCENT = 17;
	private static final String RECOMMAND_PIC = "recommendation_pic.png";
	/**
	 * The path contains the app version name, so each app version keeps its own copy of the
	 * picture.
	 */
	private String recommandPic = CMData.CM_ROOT+ TCApplicationAbstractClass.appVersionName + RECOMMAND_PIC;
	/**
	 * Created in onPostExecute before bindService is called, so it is already set when
	 * onServiceConnected passes it on.
	 */
	private TCStatusListener cmdownloadUpdateListener;
	private TCServiceConnection tcServiceConnection =new TCServiceConnection(){
		@Override
		public void onServiceDisconnected(ComponentName name) {
		}
		@Override
		public void onServiceConnected(ComponentName name,TCService.TCServiceBinder tcServiceBinder) {
			// Assumes the binder comes from CMDownloadService. After this assignment refreshTip
			// and checkUpdateDialog can read the download list.
			cmDownloadService = (CMDownloadService) tcServiceBinder.getTCService();
			cmDownloadService.updateList(cmdownloadUpdateListener);
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// Fetches orders using the stored pay phone, which is null when none has been saved.
		CMMyOrdersFragment.getOrders(cmApplication, getSharedPreferences(CMData.CM_SHARE_PREFERENCE, Context.MODE_PRIVATE).getString(CMWebAppActivity.KEY_PAY_PHONE, null),null);
		setContentView(R.layout.activity_main);
		tcSlideFragment = (TCSlideFragment) fragmentManager.findFragmentById(R.id.main_tcSlideFragment );
		showDataUpdateDialog = true;
		// The metro data load runs in doInBackground, while the dialog and all fragment and UI
		// work run in onPreExecute and onPostExecute on the main thread.
		new AsyncTask<Void, Void,Void>(){
			CMData.Metro metro = null;
			protected void onPreExecute() {
				CMProgressDialog progressDialog = getCMProgressDialog();
				progressDialog.setMessage("加载中...");
				progressDialog.show();
			};
			@Override
			protected Void doInBackground(Void... params){
				metro=CMData.getInstance().getMetro();
				return null;
			}
			protected void onPostExecute(Void result) {
				getCMProgressDialog().dismiss();
				// A null metro means the data could not be used, so the app shows a toast and
				// exits instead of building the main screen.
				if (metro != null) {
					middleFragment = new CMMainFragment();
					tcSlideFragment.showMidFragment(middleFragment);
					cmdownloadUpdateListener = new TCStatusListener() {
						@Override
						public void onTCStatus(boolean status, Object obj) {
							refreshTip();
							checkUpdateDialog();
						}
					};
					// BIND_AUTO_CREATE starts the service if needed; tcServiceConnection then
					// receives the binder.
					bindService(new Intent(CMMainActivity.this, CMDownloadService.class), tcServiceConnection, Context.BIND_AUTO_CREATE);
					// Reads the versions file stored by an earlier run. If the file is missing or
					// malformed the constructor throws, and appUpdateInfo stays null until
					// checkAppUpdate succeeds.
					try {
						appUpdateInfo = new AppUpdateInfo();
					} catch (Exception e) {
						appUpdateInfo = null;
						e.printStackTrace();
					}
					// The callback runs even when the download fails; in that case it tests
					// whatever info was parsed from the stored file.
					checkAppUpdate(new TCStatusListener() {
						public void onTCStatus(boolean status, Object obj) {
							final AppUpdateInfo.AppUpdateInfoElement appUpdateInfoElement = getAppUpdateInfoElement();
							if (appUpdateInfoElement != null) {
								AlertDialog.Builder builder = new AlertDialog.Builder(CMMainActivity.this);
								builder.setTitle("发现新版本程序");
								builder.setMessage("发现新版本" + appUpdateInfoElement.appVersionName + "\n");
								if (!appUpdateInfoElement.appUpdateInfos.isEmpty()) {
									StringBuilder stringBuilder = new StringBuilder();
									stringBuilder.append("更新内容：\n\n");
									for (int i = 0; i < appUpdateInfoElement.appUpdateInfos.size(); i++) {
										// Numbers each note from 1, for example "1、first" and then
										// "2、second". The built text replaces the message that
										// held only the version name.
										stringBuilder.append(i + 1 + "、" + appUpdateInfoElement.appUpdateInfos.get(i) + "\n\n");
									}
									builder.setMessage(stringBuilder);
								}
								builder.setNegativeButton(android.R.string.cancel, null);
								builder.setPositiveButton("前往下载", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(appUpdateInfoElement.url)));
									}
								}).show();
							}
						}
					});
					TCTrackAgent.onEvent("CityStarted", "cityName", metro.cityName);
				} else {
					Toast.makeText(cmApplication, "数据版本过低或数据损坏，请点击更新或重新下载", Toast.LENGTH_LONG).show();
					exit();
				}
			};
		}.execute();
	}
	private void refreshTip() {
		boolean hasUpdate = false;
		// The tip is shown if any download entry reports an update; the loop stops at the first
		// one.
		for(Map.Entry<Integer, TCDownloadData> entry : cmDownloadService.downloadDataHashMap.entrySet()){
			if(entry.getValue().hasUpdate()){
				hasUpdate = true;
				break;
			}
		}
		middleFragment.setTip(hasUpdate);
	}
	private void checkUpdateDialog() {
		if (showDataUpdateDialog) {
			for (Map.Entry<Integer, TCDownloadData> entry : cmDownloadService.downloadDataHashMap.entrySet()) {
				final CMDownloadData cmDownloadData= (CMDownloadData) entry.getValue();   
				// Only the entry whose id equals the current metro's app id can raise the dialog;
				// updates to other entries only affect the tip.
				if (cmDownloadData.hasUpdate() && cmDownloadData.id == CMData.getInstance().getMetro().metroAppId) {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					if(!TextUtils.isEmpty(cmDownloadData.publishNote)){
						builder.setTitle(cmDownloadData.name+"数据更新");
						StringBuilder stringBuilder=new StringBuilder();
						// Blocks are separated by blank lines, and the first line of each block is
						// its heading. For "v2\nA\nB\n\nv1\nC" the result is v2 with its label,
						// "1、A", "2、B", then v1 with its label and "1、C".
						String[] versionInfos = cmDownloadData.publishNote.split("\n\n");
						for(String versionInfo: versionInfos){
							String[] infos = versionInfo.split("\n");
							for(int i = 0; i < infos.length; i ++){
								if(i == 0){
									stringBuilder.append(infos[i] + "更新内容：\n\n");
								}else{
									stringBuilder.append(i + "、" + infos[i] + "\n\n");
								}
							}
							stringBuilder.append('\n');
						}
						builder.setMessage(stringBuilder);
					}else{
						builder.setMessage(cmDownloadData.name+"有新的数据，是否更新？");
					}
					builder.setNegativeButton(android.R.string.cancel, null);
					builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which){
									cmDownloadData.start();
									startActivity(new Intent(cmApplication, CMDownloadActivity.class).putExtra(CMDownloadActivity.KEY_IS_FROM_MAINPAGE, true));
								}
							}).show();
					// Clearing the flag and returning right away means at most one dialog is
					// shown, even if several entries match.
					showDataUpdateDialog = false;
					return;
				}
			}
		}
	}
	@Override
	protected void onDestroy(){
		// cmDownloadService is set only in onServiceConnected, so unbind runs only once a
		// connection was made.
		if(cmDownloadService != null){
			unbindService(tcServiceConnection);
		}
		super.onDestroy();
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A bind activity that returns RESULT_OK means authorisation is done, so the pending share
		// goes ahead.
		if ((requestCode == CALL_BIND_SINA || requestCode == CALL_BIND_TENCENT) && resultCode == RESULT_OK) {
			doWeiboShare(requestCode);
		}
	}
	@Override
	public void onBackPressed() {
		// Index 0 is treated as the middle fragment showing. Any other index means a side panel is
		// open, and back returns to the middle.
		if (tcSlideFragment.getCurrentShowingIndex() == 0) {
			if(middleFragment instanceof CMMainFragment){
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage("退出程序？");
				builder.setNegativeButton(android.R.string.cancel, null);
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						exit();
					}
				}).show();
			}else if(!(middleFragment instanceof CMMyOrdersFragment)||!((CMMyOrdersFragment)middleFragment).goBack()){
				showLeft();
			}
		} else {
			tcSlideFragment.showMidFragment(middleFragment);
		}
	}
	public void showLeft() {
		CMLeftFragment cmLeftFragment = new CMLeftFragment();
		// On a pad the panel takes a fixed share of the screen; on a phone it uses the width
		// reported by the middle fragment.
		tcSlideFragment.showLeftFragment(cmLeftFragment, TCApplicationAbstractClass.isPad ? PAD_SLIDE_WIDTH : middleFragment.getLeftBtnWidth());
	}
	public void showRight() {
		CMRightFragment cmRightFragment = new CMRightFragment();
		tcSlideFragment.showRightFragment(cmRightFragment, TCApplicationAbstractClass.isPad ? PAD_SLIDE_WIDTH : middleFragment.getRightBtnWidth());
	}
	/**
	 * Creates a fragment only when the current one is of a different type, so choosing the same
	 * entry again keeps its state. The rate and recommend entries leave middleFragment unchanged,
	 * and every path ends by showing it and refreshing the tip.
	 */
	public void showMid(int index) {
		GoogleAnalyticsAgent gaAgent=((CMApplication)getApplication()).getGoogleAnalyticsAgent();
		switch (index) {
			case CMLeftFragment.POSITION_MAINPAGE:
				if(!(middleFragment instanceof CMMainFragment)){
					middleFragment = new CMMainFragment();
				}
				// Offers the data-update dialog again only if it has not been shown yet.
				checkUpdateDialog();
				break;
			case CMLeftFragment.POSITION_MY:
				if(!(middleFragment instanceof CMMyOrdersFragment)){
					middleFragment = new CMMyOrdersFragment();
					gaAgent.onScreen("我的订单");
				}
				break;
			case CMLeftFragment.POSITION_SETTING:
				if(!(middleFragment instanceof CMSettingFragment)){
					middleFragment =new CMSettingFragment();
					gaAgent.onScreen("设置");
				}
				TCTrackAgent.onEvent("MenuSetting");
				break;
			case CMLeftFragment.POSITION_REPORT:
				if(!(middleFragment instanceof CMSuggestionFragment)){
					middleFragment =new CMSuggestionFragment();
				}
				break;
			case CMLeftFragment.POSITION_RATE:
				tcApplicationAbstractClass.gotoAPPStore();
				break;
			case CMLeftFragment.POSITION_RECOMMAND:
				// Copies the bundled picture to a file path once, because the share and mail
				// actions take a file path. A failed copy is only logged.
				if (!TCUtil.isFileExist(recommandPic)) {
					try {
						TCUtil.inputStream2File(getAssets().open(RECOMMAND_PIC), recommandPic);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				tcActivityAbstractClass.getRecommendDialog(true, true, true,new TCUtil.TCRecommendListener() {
                    @Override
                    public void onWeixinTimeline() {
                        if(tcApplicationAbstractClass.getTCWeiXin().isTimeLineSupport(getApplicationContext(),true))
                            tcApplicationAbstractClass.getTCWeiXin().shareWebpage2WeiXin(CMApplication.cm_share_title, getString(R.string.cm_share_content),
                                    TCUtil.bitmap2Bytes(BitmapFactory.decodeResource(getResources(), R.drawable.cm_icon)), getString(R.string.cm_share_url), false);
                    }

                    @Override
                    public void onWeixin() {
                        if(tcApplicationAbstractClass.getTCWeiXin().isWeiXinInstalledOrSupport(getApplicationContext(),true))
                            tcApplicationAbstractClass.getTCWeiXin().shareWebpage2WeiXin(CMApplication.cm_share_title, getString(R.string.cm_share_content),
                                    TCUtil.bitmap2Bytes(BitmapFactory.decodeResource(getResources(), R.drawable.cm_icon)), getString(R.string.cm_share_url), true);
                    }

                    @Override
                    public void onTencentWeibo() {
                        // If already authorised, the share is sent now; otherwise the bind
                        // activity is started and onActivityResult finishes the share.
                        if (tcApplicationAbstractClass.getTCTencentWeibo().isAuthorised()) {
                            doWeiboShare(CALL_BIND_TENCENT);
                        } else {
                            startActivityForResult(new Intent(CMMainActivity.this, CMBindActivity.class).putExtra(CMBindActivity.BIND_TYPE, "TENCENT"), CALL_BIND_TENCENT);
                        }
                    }
					
					@Override
					public void onSinaWeibo() {
						if(tcApplicationAbstractClass.getTCSinaWeibo().isAuthorised()){
							doWeiboShare(CALL_BIND_SINA);
						}else{
							startActivityForResult(new Intent(CMMainActivity.this, CMBindActivity.class).putExtra(CMBindActivity.BIND_TYPE, "SINA"), CALL_BIND_SINA);
						}
					}
					
					@Override
					public void onSMS() {
						tcActivityAbstractClass.sendSMS(CMApplication.cm_share_title+getString(R.string.cm_share_content)+CMApplication.cm_share_download+getString(R.string.cm_share_url), null);
					}
					
					@Override
					public void onMail() {
						tcActivityAbstractClass.sendEmail(CMApplication.cm_share_title, CMApplication.cm_share_title+getString(R.string.cm_share_content)+CMApplication.cm_share_download+getString(R.string.cm_share_url), recommandPic, true, null);
					}
				}).show();
				break;
			case CMLeftFragment.POSITION_WEIXIN:
				if(!(middleFragment instanceof CMWeixinKFFragment)){
					middleFragment =new CMWeixinKFFragment();
					gaAgent.onScreen("微信客服");
				}
				break;
			default:
				break;
		}
		tcSlideFragment.showMidFragment(middleFragment);
		refreshTip();
	}
	/**
	 * Shows the sending notification first, then sends through the service chosen by the request
	 * code. Any other code sends nothing, though the notification is still shown.
	 */
	private void doWeiboShare(int callBindType) {
		tcApplicationAbstractClass.showSendingNotification();
		if(callBindType == CALL_BIND_SINA){
			tcApplicationAbstractClass.getTCSinaWeibo().sendWeibo(CMApplication.cm_share_title+getString(R.string.cm_share_content)+ getString(R.string.cm_share_extra)+ getString(R.string.cm_share_url),
                    false, 0.0, 0.0, recommandPic,new TCStatusListener() {
                        @Override
                        public void onTCStatus(boolean status, Object obj) {
                            if (status){
                                tcApplicationAbstractClass.showSendSuccessNotification();
                            } else {
                                tcApplicationAbstractClass.showSendFailedNotification(false);
                            }
                        }
                    });
		}else if(callBindType == CALL_BIND_TENCENT){
			tcApplicationAbstractClass.getTCTencentWeibo().sendWeibo(CMApplication.cm_share_title+getString(R.string.cm_share_content)+ getString(R.string.cm_share_extra)+ getString(R.string.cm_share_url),
                    false, 0.0, 0.0, recommandPic,new TCStatusListener() {
                        @Override
                        public void onTCStatus(boolean status, Object obj) {
                            if (status) {
                                tcApplicationAbstractClass.showSendSuccessNotification();
                            } else {
                                tcApplicationAbstractClass.showSendFailedNotification(false);
                            }
                        }
                    });
		}
	}
	/**
	 * Returns null when no versions file has been parsed or when it lists no newer version.
	 */
	public AppUpdateInfo.AppUpdateInfoElement getAppUpdateInfoElement() {
		return appUpdateInfo != null ? appUpdateInfo.getAppUpdateInfoElement() : null;
	}
	/**
	 * Parses the versions XML into a list. Each "key" tag starts a new element and holds its
	 * version name, and the version, url and string tags that follow fill that element. As a
	 * non-static inner class it needs a CMMainActivity instance.
	 */
	public class AppUpdateInfo {
		ArrayList<AppUpdateInfoElement> appUpdateInfoElements;
		public AppUpdateInfo() throws Exception{
			// A missing file throws here, and the exception leaves the constructor.
			InputStream inputStream = new FileInputStream(APP_VERSION);
			try {
				XmlPullParser xmlPullParser = Xml.newPullParser();
				xmlPullParser.setInput(inputStream, "UTF-8");
				appUpdateInfoElements = new ArrayList<CMMainActivity.AppUpdateInfo.AppUpdateInfoElement>();
				AppUpdateInfoElement appUpdateInfoElement = null;
				// nextText moves the parser to the end tag of the element it reads, and next()
				// then moves on to the following event.
				while(xmlPullParser.getEventType() != XmlPullParser.END_DOCUMENT){
					switch(xmlPullParser.getEventType()){
						case XmlPullParser.START_TAG:
							if ("key".equals(xmlPullParser.getName())) {
								appUpdateInfoElement = new AppUpdateInfoElement();
								appUpdateInfoElements.add(appUpdateInfoElement);
								appUpdateInfoElement.appVersionName = xmlPullParser.nextText();
							} else if ("version".equals(xmlPullParser.getName())) {
								// Integer.parseInt throws on non-numeric text; the exception
								// escapes the constructor after the finally block closes the
								// stream.
								appUpdateInfoElement.appVersionCode = Integer.parseInt(xmlPullParser.nextText());
							} else if ("url".equals(xmlPullParser.getName())) {
								appUpdateInfoElement.url = xmlPullParser.nextText();
							} else if ("string".equals(xmlPullParser.getName())) {
								appUpdateInfoElement.appUpdateInfos.add(xmlPullParser.nextText());
							}
							break;
					}
					xmlPullParser.next();
				}
			} finally {
				inputStream.close();
			}
		}
		public AppUpdateInfoElement getAppUpdateInfoElement(){
			if(!appUpdateInfoElements.isEmpty()){
				// Only the last listed element is checked. For example, if it has version 25 and
				// the installed code is 24 it is returned; if both are 25 the result is null.
				AppUpdateInfoElement appUpdateInfoElement= appUpdateInfoElements.get(appUpdateInfoElements.size()-1);
				if(appUpdateInfoElement.appVersionCode>TCApplicationAbstractClass.appVersionCode){
					return appUpdateInfoElement;
				}
			}
			return null;
		}
		public class AppUpdateInfoElement{
			public String appVersionName = null;
			/**
			 * Defaults to 0, so an element with no version tag never counts as newer.
			 */
			int appVersionCode = 0;
			public ArrayList<String> appUpdateInfos;
			public String url;
			public AppUpdateInfoElement(){
				appUpdateInfos = new ArrayList<String>();
			}
		}
	}
	/**
	 * Downloads the versions file in the background and then calls the listener on the main thread
	 * with the download result and the current appUpdateInfo.
	 */
	public void checkAppUpdate(final TCStatusListener tcStatusListener) {
		new AsyncTask<Void, Void, Boolean>() {
			protected Boolean doInBackground(Void... params) {
				InputStream inputStream = TCNetUtil.httpGet2InputStream(CHECK_UPDATE_URL, null, false);
				if (inputStream != null) {
					// Download to a temp file first, then replace the stored version file
					TCUtil.inputStream2File(inputStream, APP_VERSION + "_temp");
					TCUtil.deleteFile(APP_VERSION);
					TCUtil.renameFile(APP_VERSION + "_temp", APP_VERSION);
				} else {
					return false;
				}
				return true;
			}
			protected void onPostExecute(Boolean result) {
				// A successful download is parsed again. If parsing fails the previous
				// appUpdateInfo is kept, and the listener is still called.
				if (result) {
					try {
						appUpdateInfo = new AppUpdateInfo();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				if(tcStatusListener != null){
					tcStatusListener.onTCStatus(result, appUpdateInfo);
				}
			}
		}.execute();
	}
}
