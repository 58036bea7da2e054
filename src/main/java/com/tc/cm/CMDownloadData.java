/*
 * Describes one city's downloadable data package. From the server version and the local timestamp
 * file it decides whether the package is downloaded or needs an update, and which URL and size to
 * fetch. The constructor stores the server fields through update and then reads the local version.
 * update can refresh the server fields later, but updateLocalData must be called again after the
 * files on disk change. onFinished reloads metro data when the package just installed belongs to
 * the city in use.
 */
package com.tc.cm;

import android.text.TextUtils;

import com.tc.TCUtil;
import com.tc.download.TCDownloadData;
import com.tc.download.TCDownloadService;

/**
 * 一个城市的数据包， 本地目录 CM_ROOT/<id>/ ， 其中的 timestamp 文件是本地数据的版本
 */
public class CMDownloadData extends TCDownloadData {

	public int id;

	public String name;

	public int orderIndex;

	public String publishNote;

	/**
	 * 服务器上的版本
	 */
	private int lastUpdate;

	private long size;

	private String zipPath;

	private long incrementalSize;

	private String incrementalPath;

	/**
	 * 本地的版本， 0 表示没有下载
	 */
	private int current;

	public CMDownloadData(int id, String name, int orderIndex, String publishNote, String rootPath,
			TCDownloadService tcDownloadService, int lastUpdate, long size, String zipPath, long incrementalSize,
			String incrementalPath) {
		super(rootPath, tcDownloadService);
		update(id, name, orderIndex, publishNote, lastUpdate, size, zipPath, incrementalSize, incrementalPath);
		updateLocalData();
	}

	public void update(int id, String name, int orderIndex, String publishNote, int lastUpdate, long size,
			String zipPath, long incrementalSize, String incrementalPath) {
		this.id = id;
		this.name = name;
		this.orderIndex = orderIndex;
		this.publishNote = publishNote;
		this.lastUpdate = lastUpdate;
		this.size = size;
		this.zipPath = zipPath;
		this.incrementalSize = incrementalSize;
		this.incrementalPath = incrementalPath;
	}

	@Override
	public void updateLocalData() {
		String timestamp = TCUtil.file2String(rootPath + "timestamp");
		try {
			// The file holds the version as text, and trim removes surrounding whitespace such as
			// a trailing newline. A missing, empty or non-numeric file gives 0, meaning not
			// downloaded.
			current = TextUtils.isEmpty(timestamp) ? 0 : Integer.parseInt(timestamp.trim());
		} catch (NumberFormatException e) {
			current = 0;
		}
	}

	public int getCurrent() {
		return current;
	}

	public int getUpgradeTo() {
		return lastUpdate;
	}

	@Override
	public boolean isDownloaded() {
		return current != 0;
	}

	@Override
	public boolean hasUpdate() {
		// An update needs a local copy first, so with current 0 this is false whatever the server
		// has. For example, current 120 and lastUpdate 125 gives true.
		return isDownloaded() && lastUpdate > current;
	}

	@Override
	protected boolean isIncrementalDownload() {
		return hasUpdate() && !TextUtils.isEmpty(incrementalPath);
	}

	@Override
	protected String getDownloadUrl() {
		// The incremental path is used only for an update with a non-empty incremental URL. A
		// first download or an empty path falls back to the full zip, and getDownloadSize picks
		// the matching size.
		return isIncrementalDownload() ? incrementalPath : zipPath;
	}

	@Override
	protected long getDownloadSize() {
		return isIncrementalDownload() ? incrementalSize : size;
	}

	/**
	 * 更新了正在使用的城市， 重新读取它的数据
	 */
	@Override
	protected void onFinished(boolean success) {
		if (success && CMData.getInstance().getCurrentMetroId() == id) {
			CMData.getInstance().refreshMetroData();
		}
	}
}
