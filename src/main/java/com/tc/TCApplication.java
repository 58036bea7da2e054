/*
 * Application base that builds the shared TCApplicationAbstractClass on creation, passing itself
 * both as the application and as the interface subclasses implement.
 */
package com.tc;

import android.app.Application;

public abstract class TCApplication extends Application implements TCApplicationAbstractClass.TCApplicationAbstractClassInterface {

    public TCApplicationAbstractClass tcApplicationAbstractClass;

    @Override
    public void onCreate() {
        super.onCreate();
        tcApplicationAbstractClass = new TCApplicationAbstractClass(this, this);
    }
}
