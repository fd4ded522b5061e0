/*
 * Stand-in for the meter maker's library, which can't be had here: one reading of a weight
 * scale. A KNV scale's record holds two frames taken whole (4 and 11 values), not trimmed.
 */
package com.velveria.pclinklibrary.meter.record;

import java.util.Date;
import java.util.List;

public class WeightScaleRecord extends AbstractRecord {
    private Date mMeasureTime;
    private double mWeight;
    private double mBf;
    private double mBmi;
    private boolean mIsKnv;

    public WeightScaleRecord(List<int[]> rawRxCmdList, Date measureTime, double weight, double bf,
            double bmi, boolean isKnv) {
        super(rawRxCmdList);
        mMeasureTime = measureTime;
        mWeight = weight;
        mBf = bf;
        mBmi = bmi;
        mIsKnv = isKnv;
    }

    public Date getMeasureTime() {
        return mMeasureTime;
    }

    public double getWeight() {
        return mWeight;
    }

    public double getBf() {
        return mBf;
    }

    public double getBmi() {
        return mBmi;
    }

    public boolean IsKnv() {
        return mIsKnv;
    }
}
