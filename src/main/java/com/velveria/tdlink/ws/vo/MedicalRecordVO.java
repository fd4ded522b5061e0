/*
 * Base of the weight and blood pressure records, holding what they share: an id, the time of
 * measuring, mRecStatus and mDataSysId, all stored without checks.
 */
package com.velveria.tdlink.ws.vo;

import java.util.Date;

/**
 * What the screens show of one stored record.
 */
public class MedicalRecordVO {
	private int mMedicalRecordId;
	private Date mMeasureDate;
	private int mRecStatus;
	private String mDataSysId;

	public int getMedicalRecordId() {
		return mMedicalRecordId;
	}

	public void setMedicalRecordId(int medicalRecordId) {
		mMedicalRecordId = medicalRecordId;
	}

	public Date getMeasureDate() {
		return mMeasureDate;
	}

	/**
	 * The Date reference is stored as given, so later changes the caller makes to that object show
	 * here.
	 */
	public void setMeasureDate(Date measureDate) {
		mMeasureDate = measureDate;
	}

	public int getRecStatus() {
		return mRecStatus;
	}

	public void setRecStatus(int recStatus) {
		mRecStatus = recStatus;
	}

	public String getDataSysId() {
		return mDataSysId;
	}

	public void setDataSysId(String dataSysId) {
		mDataSysId = dataSysId;
	}
}
