/*
 * Stand-in for the Baidu location SDK's com.baidu.location.LocationClientOption: what the app asks
 * of LocationClient. The coordinate type and the address flag shape the fix; mode and scan span do
 * not matter here (the stand-in gives one fix per requestLocation).
 */
package com.baidu.location;

public class LocationClientOption {

	/**
	 * Only one mode in this stub; the SDK's enum also has Battery_Saving and Device_Sensors.
	 */
	public enum LocationMode {
		Hight_Accuracy
	}

	String coorType;
	boolean isNeedAddress;

	public void setLocationMode(LocationMode locationMode) {
	}

	/** "bd09ll" for Baidu's BD-09 degrees; anything else gives GCJ-02. */
	public void setCoorType(String coorType) {
		this.coorType = coorType;
	}

	public void setScanSpan(int scanSpan) {
	}

	public void setIsNeedAddress(boolean isNeedAddress) {
		this.isNeedAddress = isNeedAddress;
	}
}
