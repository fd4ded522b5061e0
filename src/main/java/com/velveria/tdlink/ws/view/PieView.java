/*
 * Draws one pie wedge in a fixed resource color over a background color, once per call to setData.
 * setGeometry must run first to build the oval the wedge is cut from. onDraw draws only in the
 * ready state and then moves to the drawn state, so later redraws leave the canvas empty until
 * setData or setState(1) arms it again.
 */
package com.velveria.tdlink.ws.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.velveria.tdlink.ws.R;

public class PieView extends View {

	private static final int WAIT = 0;
	private static final int IS_READY_TO_DRAW = 1;
	private static final int IS_DRAW = 2;
	private static final float INIT_START_ANGLE = 270.0f;
	private int mState;
	private int mWidth;
	private int mHeight;
	private Paint mBgPaints;
	private int mBgColor;
	private RectF mOvals;

	private float mStartAngle;
	private float mSweepAngle ;
	private int mGapLeft;
	private int mGapRight;
	private int mGapTop;
	private int mGapBottom;

	public PieView(Context context) {
		super(context);
		init();
	}

	public PieView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public int getColorValue() {
		return getResources().getColor(R.color.trend_target_range);

	}

	public void setData(float StartAngle, float SweepAngle) {
		mStartAngle = StartAngle;
		mSweepAngle = SweepAngle;
		mState = IS_READY_TO_DRAW;
	}

	public void setGeometry(int width, int height, int GapLeft, int GapRight,
			int GapTop, int GapBottom) {
		mWidth = width;
		mHeight = height;
		mGapLeft = GapLeft;
		mGapRight = GapRight;
		mGapTop = GapTop;
		mGapBottom = GapBottom;

		// The gaps inset the oval from each edge: 200 by 200 with gaps of 10 gives the rectangle
		// (10, 10, 190, 190).
		mOvals = new RectF(mGapLeft, mGapTop, mWidth - mGapRight, mHeight
				- mGapBottom);

	}

	public void setSkinParams(int BgColor) {
		mBgColor = BgColor;
	}

	public void setState(int State) {
		mState = State;
	}

	private void init() {
		mBgPaints = new Paint(Paint.ANTI_ALIAS_FLAG);
		mBgPaints.setStyle(Paint.Style.FILL_AND_STROKE);

		mState = WAIT;

	}

	@Override
	protected void onDraw(Canvas canvas) {

		super.onDraw(canvas);
		
		if (mState == IS_READY_TO_DRAW) {
			canvas.drawColor(mBgColor);
			mBgPaints.setColor(getColorValue());
			// Angles are in degrees, clockwise from three o'clock, and true joins the arc to the
			// centre.
			canvas.drawArc(mOvals, mStartAngle, mSweepAngle, true, mBgPaints);
			mState = IS_DRAW;
		}

	}

}
