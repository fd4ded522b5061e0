/*
 * Mutable holder for a device profile: three identifying strings, an int id, a byte array and a
 * demo flag, each with a plain getter and setter and no checks.
 */
package com.velveria.tdlink.ws.model;

public class MeterProfile {

    private String mDeviceId;
    private String mDeviceMac;
    private String mDeviceType;
    private int mId;
    /**
     * The setter and getter pass this array reference through without copying. A caller that
     * changes the array after setting or reading it therefore changes what this profile holds.
     */
    private byte[] mLastImport;
    private int mIsDemo;
    
    
	public String getDeviceId() {
		return mDeviceId;
	}
	public String getDeviceMac() {
		return mDeviceMac;
	}
	public String getDeviceType() {
		return mDeviceType;
	}
	public int getId() {
		return mId;
	}
	public byte[] getLastImport() {
		return mLastImport;
	}
	public int getIsDemo() {
		return mIsDemo;
	}
	public void setDeviceId(String deviceId) {
		mDeviceId = deviceId;
	}
	public void setDeviceMac(String deviceMac) {
		mDeviceMac = deviceMac;
	}
	public void setDeviceType(String deviceType) {
		mDeviceType = deviceType;
	}
	public void setId(int id) {
		mId = id;
	}
	public void setLastImport(byte[] lastImport) {
		mLastImport = lastImport;
	}
	public void setIsDemo(int isDemo) {
		mIsDemo = isDemo;
	}
    
    
}
