/*
 * Adds systolic and diastolic values to the fields every record shares; both are 0 until set.
 */
package com.velveria.tdlink.ws.vo;

/**
 * A blood pressure record in mmHg.
 */
public class BPRecordVO extends MedicalRecordVO {
	private double mSystolic;
	private double mDiastolic;

	public double getSystolic() {
		return mSystolic;
	}

	public void setSystolic(double systolic) {
		mSystolic = systolic;
	}

	public double getDiastolic() {
		return mDiastolic;
	}

	public void setDiastolic(double diastolic) {
		mDiastolic = diastolic;
	}
}
