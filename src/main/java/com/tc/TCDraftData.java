/*
 * Holds one unsent draft as plain mutable fields. The constructor copies its ten arguments
 * unchanged, in field order, with no checks or defaults.
 */
package com.tc;

/**
 * 发送失败的微博草稿，字段与草稿表的列一一对应（顺序即列的顺序）。
 * saveDraft2DB 只写入修饰符恰为 public 的字段，并以字段名作列名。
 */
public class TCDraftData {
	public int id;
	public int weiboType;
	public float latitude;
	public float longitude;
	public int isSync;
	public int retryCount;
	public String content;
	public String picPath;
	public String createTime;
	public int state;

	/**
	 * Keep the argument order in step with the field order when adding a column, because callers
	 * pass values positionally.
	 */
	public TCDraftData(int id, int weiboType, float latitude, float longitude, int isSync, int retryCount,
			String content, String picPath, String createTime, int state) {
		this.id = id;
		this.weiboType = weiboType;
		this.latitude = latitude;
		this.longitude = longitude;
		this.isSync = isSync;
		this.retryCount = retryCount;
		this.content = content;
		this.picPath = picPath;
		this.createTime = createTime;
		this.state = state;
	}
}
