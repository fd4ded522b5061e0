/*
 * Adds a weight and its BMI to the shared record fields; the BMI is stored as given and not
 * computed from the weight.
 */
package com.velveria.tdlink.ws.vo;

/**
 * A weight record: the weight in kg and its BMI.
 */
public class WeightRecordVO extends MedicalRecordVO {
	private double mWeight;
	private double mBMI;

	public double getWeight() {
		return mWeight;
	}

	public void setWeight(double weight) {
		mWeight = weight;
	}

	public double getBMI() {
		return mBMI;
	}

	public void setBMI(double bmi) {
		mBMI = bmi;
	}
}
