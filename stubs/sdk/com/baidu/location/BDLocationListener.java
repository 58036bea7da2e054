/*
 * Stand-in for the Baidu location SDK's com.baidu.location.BDLocationListener: the one callback
 * through which LocationClient hands over a fix.
 */
package com.baidu.location;

public interface BDLocationListener {

	void onReceiveLocation(BDLocation location);
}
