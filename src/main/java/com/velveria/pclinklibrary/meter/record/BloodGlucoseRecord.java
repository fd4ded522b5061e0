/*
 * Holds one blood glucose reading from a meter: the raw received command arrays go to
 * AbstractRecord, and the parsed measurement fields are kept here. The constructor fixes the time,
 * user, transmitted flag, code number, both type values and the ambient value. Ketone, HCT and HB
 * start at 0 and change only through their setters.
 */
package com.velveria.pclinklibrary.meter.record;

import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum;

import java.util.Date;
import java.util.List;

public class BloodGlucoseRecord extends AbstractRecord {
	private Date mMeasureTime;
	private int mGlucoseValue;
	private boolean mTransmitted;
	private int mCodeNo;
	private PCLinkLibraryEnum.BloodGlucoseType mType;
	private PCLinkLibraryEnum.BloodGlucoseType mType2;
	private PCLinkLibraryEnum.User mUser;
	private double mKetone;
	private double mHCT;
	private double mHB;
	private int mAmbientValue;
	
	public BloodGlucoseRecord(List<int[]> rawRxCmdList, Date measureTime, PCLinkLibraryEnum.User user, boolean transmitted, int glucoseValue, int codeNo, PCLinkLibraryEnum.BloodGlucoseType type, PCLinkLibraryEnum.BloodGlucoseType type2, int ambientValue) {
		super(rawRxCmdList);
		mMeasureTime = measureTime;
		mUser = user;
		mTransmitted = transmitted;
		mGlucoseValue = glucoseValue;
		mHCT = 0;
		mHB = 0;
		mKetone = 0;
		mCodeNo = codeNo;
		mType = type;
		mType2 = type2;
		mAmbientValue = ambientValue;
	}
	
	public int getAmbientValue() {
		return mAmbientValue;
	}

	public int getCodeNo() {
		return mCodeNo;
	}
	
	public int getGlucoseValue() {
		return mGlucoseValue;
	}

	/**
	 * Reads the same field as getGlucoseValue, widened to double, so 120 comes back as 120.0.
	 */
	public double getValue() {
		return mGlucoseValue;
	}

	public double getHCT() {
		return mHCT;
	}
	
	public double getHB() {
		return mHB;
	}
	
	public double getKetone() {
		return mKetone;
	}

	public Date getMeasureTime() {
		return mMeasureTime;
	}

	public PCLinkLibraryEnum.BloodGlucoseType getType() {
		return mType;
	}
	
	public PCLinkLibraryEnum.BloodGlucoseType getType2() {
		return mType2;
	}
	
	public PCLinkLibraryEnum.User getUser() {
		return mUser;
	}

	public boolean isTransmitted() {
		return mTransmitted;
	}

	/**
	 * Overwrites the field that both getGlucoseValue and getValue return.
	 */
	public void setValue(int value) {
		mGlucoseValue = value;
	}
	
	public void setHCT(double hct) {
		mHCT = hct;
	}
	
	public void setHB(double hb) {
		mHB = hb;
	}
	
	public void setKetone(double ketone) {
		mKetone = ketone;
	}
}
