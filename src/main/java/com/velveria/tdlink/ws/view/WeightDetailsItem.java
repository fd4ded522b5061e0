package com.velveria.tdlink.ws.view;

/**
 * Maps the value range start to end linearly onto the pixel span left to right.
 */
public class WeightDetailsItem {

	private double mStart;
	private double mEnd;
	private int mLeft;
	private int mRight;
	private double mInternal;

	public WeightDetailsItem(int left, int right, double start, double end) {
		mLeft = left;
		mRight = right;
		mStart = start;
		mEnd = end;
		// Pixels per unit. Example: left 0, right 200, start 50, end 100 gives 4.
		mInternal = (right - left) / (end - start);
	}

	public boolean contains(double value, boolean checkEnd) {
		// Start is inclusive. End is exclusive only when checkEnd is set; otherwise there is no
		// upper bound.
		return value >= mStart && (!checkEnd || value < mEnd);
	}

	public float getOffset(double value) {
		// Clamped to left..right. With the example above, 75 maps to 100.
		float offset = (float) (mLeft + (value - mStart) * mInternal);
		if (offset > mRight) {
			offset = mRight;
		}
		if (offset < mLeft) {
			offset = mLeft;
		}
		return offset;

	}

	public int getLeft() {
		return mLeft;
	}

	public int getRight() {
		return mRight;
	}

}
