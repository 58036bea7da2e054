/*
 * Frontia-based Application base that builds the shared helper in onCreate, passing itself as both
 * Application and factory interface.
 */
package com.tc;

import com.baidu.frontia.FrontiaApplication;

/**
 * 继承自百度的Application类，方便在自定义的Application类中集成
 */
public abstract class TCBaiduPushApplication extends FrontiaApplication
		implements TCApplicationAbstractClass.TCApplicationAbstractClassInterface {

	/**
	 * 从父类中切分过来的类
	 */
	public TCApplicationAbstractClass tcApplicationAbstractClass;

	@Override
	public void onCreate() {
		super.onCreate();
		// Frontia setup runs before the helper.
		initFrontiaApplication(this);
		tcApplicationAbstractClass = new TCApplicationAbstractClass(this, this);
	}
}
