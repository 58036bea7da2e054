/*
 * Adapts the platform ServiceConnection callback into a typed one: the generic onServiceConnected
 * casts the binder and forwards it. Subclasses implement only the typed overload, plus
 * onServiceDisconnected, which stays abstract here.
 */
package com.tc;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * 绑定TCService时使用，连接上后直接交出TCServiceBinder
 */
public abstract class TCServiceConnection implements ServiceConnection {

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		// TCService binds in-process only, so its binder is always a TCServiceBinder.
		onServiceConnected(name, (TCService.TCServiceBinder) service);
	}

	public abstract void onServiceConnected(ComponentName name, TCService.TCServiceBinder binder);
}
