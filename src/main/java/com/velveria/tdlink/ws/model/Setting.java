/*
 * Holder for one named configuration entry, with a slot for each value kind (bytes, float, int and
 * string) plus an int type code. The class never reads the type code itself. Callers must set the
 * slot that matches the code and read the slot the code names, while the other slots keep their
 * defaults of null or 0.
 */
package com.velveria.tdlink.ws.model;

public class Setting {

    /**
     * Kept by reference in both the setter and the getter, never copied.
     */
    private byte[] mConfByteValue;
    public float mConfFtValue;
    private int mConfIntValue;
    private String mConfName;
    private String mConfStrValue;
    /**
     * Stored as given; nothing ties it to the value slot that was actually set.
     */
    private int mConfValueType;
    private int mId;
	
    public byte[] getConfByteValue() {
		return mConfByteValue;
	}
	public float getConfFtValue() {
		return mConfFtValue;
	}
	public int getConfIntValue() {
		return mConfIntValue;
	}
	public String getConfName() {
		return mConfName;
	}
	public String getConfStrValue() {
		return mConfStrValue;
	}
	public int getConfValueType() {
		return mConfValueType;
	}
	public int getId() {
		return mId;
	}
	public void setConfByteValue(byte[] confByteValue) {
		mConfByteValue = confByteValue;
	}
	public void setConfFtValue(float confFtValue) {
		mConfFtValue = confFtValue;
	}
	public void setConfIntValue(int confIntValue) {
		mConfIntValue = confIntValue;
	}
	public void setConfName(String confName) {
		mConfName = confName;
	}
	public void setConfStrValue(String confStrValue) {
		mConfStrValue = confStrValue;
	}
	public void setConfValueType(int confValueType) {
		mConfValueType = confValueType;
	}
	public void setId(int id) {
		mId = id;
	}
	
    
}
