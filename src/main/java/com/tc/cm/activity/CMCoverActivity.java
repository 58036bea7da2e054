/*
 * Acts as the launch screen: it sizes the logos from the screen width, starts the background
 * services, prepares local data and binds the download service. Once the binding connects,
 * initDefaultMetro checks the default metro's download record. If that record is ready, it opens
 * the next screen after a short delay; if not, it first unzips the bundled archive for the default
 * metro. In both cases it then opens either the welcome screen or the main screen and finishes
 * itself. Everything in initDefaultMetro depends on cmDownloadService, which is only set in the
 * connection callback.
 */
package com.tc.cm.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.tc.TCApplicationAbstractClass;
import com.tc.TCService;
import com.tc.TCServiceConnection;
import com.tc.TCStatusListener;
import com.tc.TCUtil;
import com.tc.cm.CMActivity;
import com.tc.cm.CMApplication;
import com.tc.cm.CMData;
import com.tc.cm.CMDownloadData;
import com.tc.cm.CMDownloadService;
import com.tc.cm.CMOperationsNotice;
import com.tc.cm.CMProgressDialog;
import com.tc.cm.CMService;
import com.tc.cm.fragment.CMRightFragment;
import com.tc.cm.hk.R;

public class CMCoverActivity extends CMActivity {
	/**
	 * Key for the default metro, used three ways: as the key into downloadDataHashMap, in the
	 * asset name and in the data directory; with 1 these are "1.zip" and CM_ROOT + "1/".
	 */
	public static int initMetroId = 1;

	private CMDownloadService cmDownloadService;

	private TCServiceConnection tcServiceConnection = new TCServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {

		}

		@Override
		public void onServiceConnected(ComponentName name,
				TCService.TCServiceBinder tcServiceBinder) {
			// The cast assumes the bound binder's service is a CMDownloadService.
			cmDownloadService = (CMDownloadService) tcServiceBinder
					.getTCService();
			// Runs only after the binding connects, because initDefaultMetro reads
			// cmDownloadService.
			initDefaultMetro();
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cover);

		View cm_cover_app_logo = findViewById(R.id.cm_cover_app_logo);
		// The int cast truncates; with a screen width of 1080 the logo becomes 590 by 281.
		cm_cover_app_logo.getLayoutParams().width = (int) (TCApplicationAbstractClass.screenWidth * 0.547);
		cm_cover_app_logo.getLayoutParams().height = (int) (TCApplicationAbstractClass.screenWidth * 0.261);
		View cm_cover_city_logo = findViewById(R.id.cm_cover_city_logo);
		// With a screen width of 1080 this gives 761 (from 761.076, truncated).
		cm_cover_city_logo.getLayoutParams().height = (int) (TCApplicationAbstractClass.screenWidth * 0.7047);
		startService(new Intent(this, CMService.class));
		startService(new Intent(this, CMDownloadService.class));
		bindService(new Intent(this, CMDownloadService.class),
				tcServiceConnection, BIND_AUTO_CREATE);

		CMApplication.startWorkBPush(getApplicationContext());
		// The user database is copied only when it is absent, so an existing copy is kept.
		if (!TCUtil.isFileExist(CMData.CM_USER_DB_ROOT)) {
			TCUtil.cpFile(CMData.CM_ROOT + "user", CMData.CM_USER_DB_ROOT);
		}
		// Both singletons get their context before isFristInstall and deleteOldDB use them.
		CMData.getInstance().initContext(getApplicationContext());
		CMOperationsNotice.getInstance().initContext(getApplicationContext());
		startService(new Intent(this, CMService.class));
		if (CMData.getInstance().isFristInstall(false)) {
			CMOperationsNotice.getInstance().deleteOldDB();
			TCUtil.deleteFile(CMData.CM_ROOT
					+ TCUtil.getFileNameStartWithPrefixExist(CMData.CM_ROOT,
							"metrolist_"));
			// onCreate runs before the service connects, so this delete happens before
			// initDefaultMetro checks or unzips the default metro.
			TCUtil.deleteDir(CMData.CM_ROOT + initMetroId + "/");
			TCUtil.cpAssetsFolder2Sdcard(getAssets(), "myorders", CMData.CM_ROOT);
			CMRightFragment.checkCategory(getApplicationContext());
		}

	}

	/**
	 * Left empty, so the back key does nothing on this screen.
	 */
	@Override
	public void onBackPressed() {
	}

	@Override
	protected void onDestroy() {
		// Pairs with the bindService call in onCreate.
		unbindService(tcServiceConnection);
		super.onDestroy();
	}

	private void initDefaultMetro() {
		// Assumes the map has an entry for initMetroId; the record must be downloaded and its
		// getCurrent() value at least 1405655086, otherwise the archive is unzipped.
		if (cmDownloadService.downloadDataHashMap.get(initMetroId)
				.isDownloaded()
				&& ((CMDownloadData) cmDownloadService.downloadDataHashMap.get(initMetroId))
						.getCurrent() >= 1405655086) {
			CMData.getInstance().setCurrentMetroId(initMetroId);
			CMApplication.setTag(getApplicationContext(), initMetroId, 0);
			// The Handler delays navigation by 500 ms, which keeps the cover visible for a moment.
			new Handler() {
				@Override
				public void handleMessage(Message msg) {
					if (CMData.getInstance().isFristInstall(true)) {
						startActivity(new Intent(getApplicationContext(),
								CMNewWelcomeActivity.class));
					} else {
						startActivity(new Intent(getApplicationContext(),
								CMMainActivity.class));
						overridePendingTransition(0, 0);
					}
					// Finishing removes the cover from the back stack.
					finish();
				};
			}.sendEmptyMessageDelayed(0, 500);
		} else {
			CMProgressDialog cmProgressDialog = getCMProgressDialog();
			cmProgressDialog.setMessage("正在解压，请稍候...");
			cmProgressDialog.show();
			// The listener gets status true on success; the dialog is dismissed on both outcomes.
			TCUtil.unzipAssertZip2sdcard(getAssets(), initMetroId + ".zip",
					CMData.CM_ROOT, new TCStatusListener() {

						@Override
						public void onTCStatus(boolean status, Object object) {

							getCMProgressDialog().dismiss();
							if (status) {
								CMData.getInstance().setCurrentMetroId(
										initMetroId);
								CMApplication.setTag(getApplicationContext(),
										initMetroId, 0);
								CMDownloadData downloadData = (CMDownloadData) cmDownloadService.downloadDataHashMap
										.get(initMetroId);
								// Refreshes the download record after the unzip so it reflects the
								// files now on disk.
								downloadData.updateLocalData();
								if (CMData.getInstance()
										.isFristInstall(true)) {
									startActivity(new Intent(
											getApplicationContext(),
											CMNewWelcomeActivity.class));
								} else {
									startActivity(new Intent(
											getApplicationContext(),
											CMMainActivity.class));
									overridePendingTransition(0, 0);
								}
							} else {
								// On failure the partial directory is removed and the activity
								// still finishes without opening another screen.
								TCUtil.deleteDir(CMData.CM_ROOT + initMetroId);
							}
							finish();
						}
					});
		}

	}
}
