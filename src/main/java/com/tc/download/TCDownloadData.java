/*
 * Tracks one downloadable package through queueing, download and unzip, with TCDownloadService
 * driving it: start and stop go through the service, which runs download() and then unzip() on its
 * worker thread. Status, the cancel flag and the byte counts are volatile because the worker
 * writes them while UI code polls isDownloading, getDownloadedSize and getTotalSize. Subclasses
 * supply the URL, the expected size, the incremental flag and the local state.
 */
package com.tc.download;

import com.tc.TCApplicationAbstractClass;
import com.tc.TCUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 一个可下载的数据包：本地放在 rootPath 目录，下载的zip包顶层就是这个目录，解压到它的上一级
 */
public abstract class TCDownloadData {

	/**
	 * Every finished, failed or canceled run returns the status to STATUS_NONE.
	 */
	static final int STATUS_NONE = 0;
	static final int STATUS_WAITING = 1;
	static final int STATUS_DOWNLOADING = 2;
	static final int STATUS_UNZIPPING = 3;

	/**
	 * download() and unzip() return these codes, and the service chooses notifications from them.
	 */
	static final int RESULT_CANCELED = 0;
	static final int RESULT_DOWNLOAD_FAILED = 1;
	static final int RESULT_DOWNLOADED = 2;
	static final int RESULT_UNZIP_FAILED = 3;
	static final int RESULT_UNZIPPED = 4;

	/**
	 * Used for both the connect timeout and each read.
	 */
	private static final int TIME_OUT = 20 * 1000;

	protected final String rootPath;

	protected final TCDownloadService tcDownloadService;

	private volatile int status = STATUS_NONE;

	private volatile boolean isCanceled;

	private volatile long downloadedSize;

	private volatile long downloadingSize;

	public TCDownloadData(String rootPath, TCDownloadService tcDownloadService) {
		this.rootPath = rootPath;
		this.tcDownloadService = tcDownloadService;
	}

	/**
	 * 本地是否已有这个数据包
	 */
	public abstract boolean isDownloaded();

	/**
	 * 服务器上是否有更新的版本
	 */
	public abstract boolean hasUpdate();

	/**
	 * 从 rootPath 重新读取本地状态
	 */
	public abstract void updateLocalData();

	/**
	 * 这次下载是增量包（解压到原有数据上）还是完整包（先删除原有数据）
	 */
	protected abstract boolean isIncrementalDownload();

	protected abstract String getDownloadUrl();

	/**
	 * 这次要下载的大小， 服务器给出长度时以服务器的为准
	 */
	protected abstract long getDownloadSize();

	/**
	 * 下载成功（success）或失败、取消后在UI线程调用
	 */
	protected void onFinished(boolean success) {
	}

	public void start() {
		tcDownloadService.start(this);
	}

	public void stop() {
		tcDownloadService.stop(this);
	}

	/**
	 * 删除本地数据， 正在排队或下载的先停止
	 */
	public void delete() {
		stop();
		TCUtil.deleteDir(rootPath);
		updateLocalData();
	}

	public boolean isWaiting() {
		return status == STATUS_WAITING;
	}

	public boolean isDownloading() {
		return status == STATUS_DOWNLOADING;
	}

	public boolean isUnzipping() {
		return status == STATUS_UNZIPPING;
	}

	/**
	 * 当前这次下载已经下载的字节数
	 */
	public long getDownloadedSize() {
		return downloadedSize;
	}

	/**
	 * 下载、解压中是这次下载的大小， 否则是要下载的大小
	 */
	public long getTotalSize() {
		return isDownloading() || isUnzipping() ? downloadingSize : getDownloadSize();
	}

	void setStatus(int status) {
		this.status = status;
	}

	void cancel() {
		isCanceled = true;
	}

	private File getTempFile() {
		// Trailing slashes are stripped so the temp file sits beside the directory: /data/x/ gives
		// /data/x.zip_temp.
		return new File(rootPath.replaceAll("/+$", "") + ".zip_temp");
	}

	/**
	 * 在下载线程里把包下载到临时文件
	 */
	int download() {
		// Per-run state is reset here, so a cancel from an earlier run does not carry over.
		isCanceled = false;
		downloadedSize = 0;
		// Starts from the subclass's estimate; a positive Content-Length replaces it, and a
		// missing one (-1) keeps the estimate.
		downloadingSize = getDownloadSize();
		status = STATUS_DOWNLOADING;
		File tempFile = getTempFile();
		int result = RESULT_DOWNLOAD_FAILED;
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(getDownloadUrl()).openConnection();
			connection.setConnectTimeout(TIME_OUT);
			connection.setReadTimeout(TIME_OUT);
			connection.setRequestProperty("User-Agent", TCApplicationAbstractClass.userAgent);
			// Any response other than 200 leaves the result as RESULT_DOWNLOAD_FAILED and writes
			// nothing.
			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				if (connection.getContentLength() > 0) {
					downloadingSize = connection.getContentLength();
				}
				tempFile.getParentFile().mkdirs();
				InputStream inputStream = connection.getInputStream();
				OutputStream outputStream = new FileOutputStream(tempFile);
				byte[] buffer = new byte[8192];
				int count;
				// Cancellation is checked before each read, so stopping takes effect within one 8
				// KB chunk or one read timeout; the partial file is deleted below.
				while (!isCanceled && (count = inputStream.read(buffer)) != -1) {
					outputStream.write(buffer, 0, count);
					downloadedSize += count;
				}
				outputStream.close();
				inputStream.close();
				result = isCanceled ? RESULT_CANCELED : RESULT_DOWNLOADED;
			}
		} catch (IOException e) {
			e.printStackTrace();
			// An IOException after cancel counts as canceled rather than failed, so the service
			// shows no failure notification.
			result = isCanceled ? RESULT_CANCELED : RESULT_DOWNLOAD_FAILED;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		// Only a complete download keeps the temp file and its downloading status, ready for the
		// service to call unzip().
		if (result != RESULT_DOWNLOADED) {
			tempFile.delete();
			status = STATUS_NONE;
		}
		return result;
	}

	/**
	 * 在下载线程里解压临时文件， 完整包先删除原有数据
	 */
	int unzip() {
		status = STATUS_UNZIPPING;
		File tempFile = getTempFile();
		// The zip's top entry is the rootPath directory itself, so the archive is extracted into
		// that directory's parent.
		File destDir = new File(rootPath).getParentFile();
		// A full package removes the old data first so no stale files remain; an incremental
		// package overlays the existing files.
		if (!isIncrementalDownload()) {
			TCUtil.deleteDir(rootPath);
		}
		int result = RESULT_UNZIPPED;
		try {
			TCUtil.unzip(new FileInputStream(tempFile), destDir.getPath());
		} catch (IOException e) {
			e.printStackTrace();
			result = RESULT_UNZIP_FAILED;
			// After a failed full unzip the partly extracted directory is deleted; after a failed
			// incremental unzip whatever was written stays.
			if (!isIncrementalDownload()) {
				TCUtil.deleteDir(rootPath);
			}
		}
		// The temp file is removed whether or not the unzip succeeded, and local state is reread
		// before the status returns to none.
		tempFile.delete();
		updateLocalData();
		status = STATUS_NONE;
		return result;
	}
}
