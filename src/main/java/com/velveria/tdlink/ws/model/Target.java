/*
 * Mutable holder for a numeric target value over a span marked by start and end times, with a copy
 * constructor for making an independent duplicate. No check ensures that the start comes before
 * the end, and the times are stored with no unit applied.
 */
package com.velveria.tdlink.ws.model;

public class Target {

    private int mId;
    private long mStartDateTime;
    private long mEndDateTime;
    private double mValue;    
    private int mIsDemo;

    public Target() {
        
    }

    /**
     * Copies all five fields directly, and because each is a primitive, later changes to either
     * object do not affect the other. A null argument throws NullPointerException at the first
     * field read. Any new field must be copied here too, or copies will leave it at its default.
     */
    public Target(Target _target) {
        mId = _target.mId;
        mStartDateTime = _target.mStartDateTime;
        mEndDateTime = _target.mEndDateTime;
        mValue = _target.mValue;
        mIsDemo = _target.mIsDemo;
    }
    
	public int getId() {
		return mId;
	}

	public long getStartDateTime() {
		return mStartDateTime;
	}

	public long getEndDateTime() {
		return mEndDateTime;
	}

	public double getValue() {
		return mValue;
	}

	public int getIsDemo() {
		return mIsDemo;
	}

	public void setId(int mId) {
		this.mId = mId;
	}

	public void setStartDateTime(long mStartDateTime) {
		this.mStartDateTime = mStartDateTime;
	}

	public void setEndDateTime(long mEndDateTime) {
		this.mEndDateTime = mEndDateTime;
	}

	public void setValue(double mValue) {
		this.mValue = mValue;
	}

	public void setIsDemo(int mIsDemo) {
		this.mIsDemo = mIsDemo;
	}
}
