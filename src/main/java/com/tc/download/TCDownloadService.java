/*
 * Runs queued downloads one at a time, each on a new worker thread. start, stop and next are
 * synchronized on the service and guard the waiting queue and downloadingData. The worker
 * downloads, unzips on success and posts the notifications and onFinished to the main thread. It
 * then clears downloadingData and starts the next item.
 */
package com.tc.download;

import android.os.Handler;
import android.os.Looper;

import com.tc.R;
import com.tc.TCService;

import java.util.LinkedList;
import java.util.Map;

/**
 * 下载服务：同一时间只下载一个，其余的排队等待
 */
public class TCDownloadService extends TCService {

	/**
	 * 所有可下载的数据，由子类建立和填充
	 */
	public Map<Integer, TCDownloadData> downloadDataHashMap;

	private final LinkedList<TCDownloadData> waitingDownloadDatas = new LinkedList<TCDownloadData>();

	private TCDownloadData downloadingData;

	private Handler uiHandler;

	public TCDownloadService() {
		super();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		uiHandler = new Handler(Looper.getMainLooper());
	}

	@Override
	public void onDestroy() {
		synchronized (this) {
			while (!waitingDownloadDatas.isEmpty()) {
				// Queued items are reset so they no longer report waiting. The running item is
				// only flagged: a download stops at its next read, while an unzip runs to
				// completion.
				waitingDownloadDatas.removeFirst().setStatus(TCDownloadData.STATUS_NONE);
			}
			if (downloadingData != null) {
				downloadingData.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * 加入下载队列， 已经在队列中或正在下载的不再加入
	 */
	synchronized void start(TCDownloadData tcDownloadData) {
		// Repeated requests are ignored, so each package is at most once in the queue or running.
		if (tcDownloadData == downloadingData || waitingDownloadDatas.contains(tcDownloadData)) {
			return;
		}
		tcDownloadData.setStatus(TCDownloadData.STATUS_WAITING);
		waitingDownloadDatas.add(tcDownloadData);
		next();
	}

	/**
	 * 等待中的移出队列， 正在下载的取消， 解压中的不能停止
	 */
	synchronized void stop(TCDownloadData tcDownloadData) {
		if (waitingDownloadDatas.remove(tcDownloadData)) {
			tcDownloadData.setStatus(TCDownloadData.STATUS_NONE);
		} else if (tcDownloadData == downloadingData && tcDownloadData.isDownloading()) {
			tcDownloadData.cancel();
		}
	}

	private synchronized void next() {
		// Only one item runs at a time; the worker calls next() again after clearing
		// downloadingData.
		if (downloadingData != null || waitingDownloadDatas.isEmpty()) {
			return;
		}
		final TCDownloadData tcDownloadData = downloadingData = waitingDownloadDatas.removeFirst();
		new Thread() {
			@Override
			public void run() {
				int result = tcDownloadData.download();
				if (result == TCDownloadData.RESULT_DOWNLOADED) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							tcApplicationAbstractClass.showUnzippingNotification();
						}
					});
					result = tcDownloadData.unzip();
				}
				final int finalResult = result;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (finalResult == TCDownloadData.RESULT_UNZIPPED) {
							tcApplicationAbstractClass.showUnzipSuccessNotification();
						} else if (finalResult == TCDownloadData.RESULT_UNZIP_FAILED) {
							tcApplicationAbstractClass.showUnzipFailedNotification();
						} else if (finalResult == TCDownloadData.RESULT_DOWNLOAD_FAILED) {
							tcApplicationAbstractClass.showANotification(R.drawable.tc_notification_failed,
									R.string.tc_notification_download_failed);
						}
						tcDownloadData.onFinished(finalResult == TCDownloadData.RESULT_UNZIPPED);
					}
				});
				// Clearing downloadingData and calling next() under the lock stops a concurrent
				// start() from launching a second thread.
				synchronized (TCDownloadService.this) {
					downloadingData = null;
					next();
				}
			}
		}.start();
	}

	private void runOnUiThread(Runnable runnable) {
		uiHandler.post(runnable);
	}
}
