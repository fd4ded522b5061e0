/*
 * Pairs one record with the chart coordinates of its systolic point, so the chart can find which
 * record lies under a touch.
 */
package com.velveria.tdlink.ws.vo;

/**
 * A blood pressure record with the place of its systolic point on the trend chart.
 */
public class BPTrendChartVO {
	private BPRecordVO mBPRecordVO;
	private float mSysXPosition;
	private float mSysYPosition;

	public BPRecordVO getBPRecordVO() {
		return mBPRecordVO;
	}

	public void setBPRecordVO(BPRecordVO bpRecordVO) {
		mBPRecordVO = bpRecordVO;
	}

	public float getSysXPosition() {
		return mSysXPosition;
	}

	public float getSysYPosition() {
		return mSysYPosition;
	}

	/**
	 * The only setter for the position, so both coordinates always change together.
	 */
	public void setSysPosition(float x, float y) {
		mSysXPosition = x;
		mSysYPosition = y;
	}
}
