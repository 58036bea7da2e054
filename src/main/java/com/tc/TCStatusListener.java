package com.tc;

/**
 * 异步操作结果的回调
 */
public interface TCStatusListener {
	/**
	 * @param status 是否成功
	 * @param object 附带的结果（各调用者自定）
	 */
	void onTCStatus(boolean status, Object object);
}
