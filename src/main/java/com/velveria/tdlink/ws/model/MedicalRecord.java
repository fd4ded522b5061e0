/*
 * Mutable value holder for one measurement record, with one getter and one setter per field and no
 * validation or logic between them. Callers fill it through the setters in any order. A field that
 * is never set keeps the Java default, so numbers read back as 0 or 0.0 and the two strings as
 * null.
 */
package com.velveria.tdlink.ws.model;

public class MedicalRecord {
    
    /**
     * Stored exactly as the long it is given, with no unit or time zone applied or checked here.
     */
    private long mMeasureDateTime;
    private int mMeasurementType;
    private int mMeasureSlot;
    private int mMeterProfileId;
    private String mRawData;
    private int mRecStatus;
    private String mDataSysId;
    private int mExtensionId;
    
    /**
     * Five numeric slots that this class stores independently and never interprets, so the code
     * that fills them and the code that reads them must agree on what each one holds.
     */
    private double mValue1;
    private double mValue2;
    private double mValue3;
    private double mValue4;
    private double mValue5;
    /**
     * Kept as an int rather than a boolean, so any integer is accepted and stored unchanged.
     */
    private int mIsDemo;
    private int mId;

	public int getId() {
		return mId;
	}

	public long getMeasureDateTime() {
		return mMeasureDateTime;
	}

	public int getMeasurementType() {
		return mMeasurementType;
	}

	public int getMeasureSlot() {
		return mMeasureSlot;
	}

	public int getMeterProfileId() {
		return mMeterProfileId;
	}

	/**
	 * Returns the stored reference itself, which is null until setRawData has been called.
	 */
	public String getRawData() {
		return mRawData;
	}

	public int getRecStatus() {
		return mRecStatus;
	}

	public String getDataSysId() {
		return mDataSysId;
	}

	public int getExtensionId() {
		return mExtensionId;
	}

	public double getValue1() {
		return mValue1;
	}

	public double getValue2() {
		return mValue2;
	}

	public double getValue3() {
		return mValue3;
	}

	public double getValue4() {
		return mValue4;
	}

	public double getValue5() {
		return mValue5;
	}

	public int getIsDemo() {
		return mIsDemo;
	}

	/**
	 * Parameter names match the field names, so these setters must assign through this. Without
	 * the qualifier the parameter would only be assigned to itself and the field would stay
	 * unchanged.
	 */
	public void setId(int mId) {
		this.mId = mId;
	}

	public void setMeasureDateTime(long mMeasureDateTime) {
		this.mMeasureDateTime = mMeasureDateTime;
	}

	public void setMeasurementType(int mMeasurementType) {
		this.mMeasurementType = mMeasurementType;
	}

	public void setMeasureSlot(int mMeasureSlot) {
		this.mMeasureSlot = mMeasureSlot;
	}

	public void setMeterProfileId(int mMeterProfileId) {
		this.mMeterProfileId = mMeterProfileId;
	}

	public void setRawData(String mRawData) {
		this.mRawData = mRawData;
	}

	public void setRecStatus(int mRecStatus) {
		this.mRecStatus = mRecStatus;
	}

	public void setDataSysId(String mDataSysId) {
		this.mDataSysId = mDataSysId;
	}

	public void setExtensionId(int mExtensionId) {
		this.mExtensionId = mExtensionId;
	}

	public void setValue1(double mValue1) {
		this.mValue1 = mValue1;
	}

	public void setValue2(double mValue2) {
		this.mValue2 = mValue2;
	}

	public void setValue3(double mValue3) {
		this.mValue3 = mValue3;
	}

	public void setValue4(double mValue4) {
		this.mValue4 = mValue4;
	}

	public void setValue5(double mValue5) {
		this.mValue5 = mValue5;
	}

	public void setIsDemo(int mIsDemo) {
		this.mIsDemo = mIsDemo;
	}
    
}
