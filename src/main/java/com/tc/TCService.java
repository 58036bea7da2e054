/*
 * Service that hands out a local binder returning this service instance, and brackets its lifetime
 * with a Flurry session that starts only when the application supplies a non-empty id.
 */
package com.tc;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.text.TextUtils;

public class TCService extends Service {
	private TCServiceBinder tcServiceBinder;
	public TCApplicationAbstractClass tcApplicationAbstractClass;

	@Override
	public void onCreate() {
		super.onCreate();
		tcServiceBinder = new TCServiceBinder();
		tcApplicationAbstractClass = TCApplicationAbstractClass.getTcApplicationAbstractClass(this);
		if(!TextUtils.isEmpty(tcApplicationAbstractClass.getFlurryId())){
        	TCTrackAgent.onFlurryStartSession(this,tcApplicationAbstractClass.getFlurryId());
        }
	}
	
    @Override
    public void onDestroy() {
    	TCTrackAgent.onFlurryEndSession(this);
    	super.onDestroy();
    }
	
	@Override
	public IBinder onBind(Intent intent) {
		return tcServiceBinder;
	}
	
	/**
	 * Only clients in the same process get this object back and can call getTCService on it.
	 */
	public class TCServiceBinder extends Binder{
		public TCService getTCService(){
			return TCService.this;
		}
	}
}
