/*
 * Draws the date labels along the horizontal axis of a history chart, inside a view whose width
 * grows with the time span shown. setData supplies a target and four record lists (week, month,
 * six-month and year scales), and setWidthInOnePage fixes the page width. setScaleDay then resizes
 * the view through getSuggestedMinimumWidth and rebuilds the labels in updateAxis.
 * getSuggestedMinimumWidth also sets mStartCal and mEndCal, and getDateByIdx reads mStartCal
 * later. So all three setters must run before setScaleDay. The single XAxisView child fills the
 * view and paints the label strings and positions that updateAxis stores.
 */
package com.velveria.tdlink.ws.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.velveria.tdlink.ws.constant.TDLinkEnum.ScaleDay;
import com.velveria.tdlink.ws.model.MedicalRecord;
import com.velveria.tdlink.ws.model.Target;
import com.velveria.tdlink.ws.util.DateUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class HistoryXAxisChart extends ViewGroup {
	private Context mContext;
	private Target mTarget;
	private float mLeftXAxis;
	private float mRightXAxis;
	private float mXInterval;

	private Paint mPaintXAxis;

	private ScaleDay mScaleDay;
	/**
	 * Width of one visible page. One seventh of it, after integer division, is the gap between
	 * labels. It stays 0 until setWidthInOnePage is called.
	 */
	private int mWidthInOnePage;

	/**
	 * Axis date bounds. They are rebuilt on every getSuggestedMinimumWidth call, which includes
	 * each measure pass.
	 */
	private Calendar mStartCal, mEndCal;
	private XAxisView mXAxisView;
	/**
	 * Parallel lists: mPoints.get(i) is where mDateStrs.get(i) is drawn.
	 */
	private List<PointF> mPoints;
	private List<List<MedicalRecord>> mRecordsList;
	private List<String> mDateStrs;

	public HistoryXAxisChart(Context context, AttributeSet attrs) {
		super(context, attrs);
		initAttrs(context, attrs);
		init();
	}

	public HistoryXAxisChart(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initAttrs(context, attrs);
		init();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Takes the larger of the computed axis width and the offered width, so the view can be
		// wider than its parent allows.
		int minw = getSuggestedMinimumWidth();
		int w = Math.max(minw, MeasureSpec.getSize(widthMeasureSpec));
		int h = MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(w, h);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (w > 0) {
			setSubViewLayout(w, h);
		}
	}

	@Override
	protected int getSuggestedMinimumWidth() {
		int minWidth = mWidthInOnePage;

		if (mWidthInOnePage > 0 && mTarget != null) {
			final float intervalWidth = mWidthInOnePage / 7; // max 6 sections.
			float bgWidth = mWidthInOnePage;
			mStartCal = Calendar.getInstance();
			mEndCal = Calendar.getInstance();

			// A target end time of 0 means the axis ends now, with milliseconds cleared.
			if (mTarget.getEndDateTime() != 0) {
				mEndCal.setTimeInMillis(mTarget.getEndDateTime());
			} else {
				mEndCal.set(Calendar.MILLISECOND, 0);
			}

			List<MedicalRecord> records = null;
			// Picks the record list for the current scale: index 0 for Week, 1 for Month and any
			// other value, 2 for Month6, 3 for Year.
			switch (mScaleDay) {
			case Week:
				records = mRecordsList.get(0);
				break;
			case Month6:
				records = mRecordsList.get(2);
				break;
			case Year:
				records = mRecordsList.get(3);
				break;
			case Month:
			default:
				records = mRecordsList.get(1);
				break;
			}

			// Uses the last record's time as the start when the helper reports a positive minute
			// difference from the target start. Otherwise, including when the list is empty, it
			// uses the target start.
			if (records.size() > 0
					&& DateUtils.calculateDefferenceInMinutes2(
							records.get(records.size() - 1).getMeasureDateTime(),
							mTarget.getStartDateTime()) > 0) {
				mStartCal.setTimeInMillis(records.get(
						records.size() - 1).getMeasureDateTime());
			} else {
				mStartCal.setTimeInMillis(mTarget.getStartDateTime());
			}

			// Pads both ends by one label step (1, 5, 30 or 60 days), the same step getDateByIdx
			// uses, so labels also appear past the data.
			switch (mScaleDay) {
			case Week:
				mStartCal.add(Calendar.DATE, -1);
				mEndCal.add(Calendar.DATE, 1);

				bgWidth = intervalWidth
						* DateUtils.calculateDifferenceDays(
								mStartCal.getTime(), mEndCal.getTime())
						+ intervalWidth;
				break;
			case Month6:
				mStartCal.add(Calendar.DATE, -30);
				mEndCal.add(Calendar.DATE, 30);

				bgWidth = intervalWidth
						* ((DateUtils.calculateDifferenceDays(mStartCal.getTime(),
								mEndCal.getTime()) + 29) / 30) + intervalWidth;
				break;
			case Year:
				mStartCal.add(Calendar.DATE, -60);
				mEndCal.add(Calendar.DATE, 60);

				bgWidth = intervalWidth
						* ((DateUtils.calculateDifferenceDays(mStartCal.getTime(),
								mEndCal.getTime()) + 59) / 60) + intervalWidth;
				break;
			case Month:
			default:
				mStartCal.add(Calendar.DATE, -5);
				mEndCal.add(Calendar.DATE, 5);

				bgWidth = intervalWidth
						* ((DateUtils.calculateDifferenceDays(mStartCal.getTime(),
								mEndCal.getTime()) + 4) / 5) + intervalWidth;
				break;
			}

			// The result is never narrower than one page.
			if (bgWidth < mWidthInOnePage) {
				minWidth = mWidthInOnePage;
			} else {
				minWidth = (int) bgWidth;
			}

		}
		return minWidth;
	}

	private void initAttrs(Context context, AttributeSet attrs) {
		mContext = context;
	}

	private void init() {
		initPaints();
		initViews();
		mScaleDay = ScaleDay.Month;
	}

	private void initViews() {
		mXAxisView = new XAxisView(mContext);
		addView(mXAxisView);
	}

	private void setSubViewLayout(float w, float h) {
		RectF r = new RectF(0, 0, w, h);
		mXAxisView.layout((int) r.left, (int) r.top, (int) r.right,
				(int) r.bottom);
	}

	private void initPaints() {
		mPaintXAxis = getCommonPaint();
		mPaintXAxis.setColor(Color.BLACK);
		mPaintXAxis.setTextSize(30);
	}

	private Paint getCommonPaint() {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.FILL);
		paint.setStrokeWidth(1);
		paint.setColor(Color.BLACK);
		return paint;
	}

	/**
	 * Applies the computed width as FrameLayout layout params and keeps the current height.
	 */
	private void updateLayoutSize() {
		int w = getSuggestedMinimumWidth();
		int h = getHeight();
		FrameLayout.LayoutParams lparams = new FrameLayout.LayoutParams(w, h);
		setLayoutParams(lparams);
	}

	/**
	 * Returns the label for step idx, mStartCal plus idx times the scale's day step. The
	 * year-aware string is used only when this label falls in a later year than the previous one.
	 * Label 0 always gets the month-date form.
	 */
	private String getDateByIdx(int idx) {
		int nDay = 1;
		switch (mScaleDay) {
		case Week:
			// every day.
			nDay = 1;
			break;
		case Month6:
			nDay = 30;
			break;
		case Year:
			nDay = 60;
			break;
		case Month:
		default:
			nDay = 5;
			break;
		}

		Calendar cal = Calendar.getInstance();
		cal.setTime(mStartCal.getTime());
		cal.add(Calendar.DATE, idx * nDay);
		boolean bChangedYear = false;
		if (idx > 0) {
			Calendar preCal = Calendar.getInstance();
			preCal.setTime(mStartCal.getTime());
			preCal.add(Calendar.DATE, (idx - 1) * nDay);
			if (preCal.get(Calendar.YEAR) < cal.get(Calendar.YEAR)) {
				bChangedYear = true;
			}
		}

		String strDate;
		if (bChangedYear) {
			strDate = DateUtils.getDateString(mContext, mContext
					.getResources().getConfiguration().locale, cal.getTime(),
					false, false);
		} else {
			strDate = DateUtils.getMonthDateString(mContext, cal.getTime());
		}

		return strDate;
	}

	/**
	 * Rebuilds the label text and positions across the full computed width, then redraws the
	 * child. The first label is centred half an interval in from the left.
	 */
	private void updateAxis() {
		final int w = getSuggestedMinimumWidth();
		if (mPoints == null) {
			mPoints = new ArrayList<PointF>();
			mDateStrs = new ArrayList<String>();
		} else {
			mPoints.clear();
			mDateStrs.clear();
		}
		mXInterval = mWidthInOnePage / 7; // max 6 sections.
		mLeftXAxis = mXInterval / 2;
		mRightXAxis = w - mXInterval / 2;
		String strDate;
		int idx = 0;
		// compute x-axis date label positions.
		strDate = getDateByIdx(idx++);
		float xValue = mLeftXAxis + (idx - 1) * mXInterval;
		// Draws at least one label, then keeps adding while the next centre is inside the width.
		// Example: w=900 and interval=100 give centres 50, 150 … 850, which is 9 labels. Each text
		// is shifted left by half its width and placed at 1.5 times its height.
		do {
			Rect rect = new Rect();
			mPaintXAxis.getTextBounds(strDate, 0, strDate.length(), rect);
			mPoints.add(new PointF(xValue - rect.width() / 2, (int) (rect
					.height() * 1.5)));
			mDateStrs.add(strDate);
			strDate = getDateByIdx(idx++);
			xValue = mLeftXAxis + (idx - 1) * mXInterval;
		} while (xValue < w);

		mXAxisView.invalidate();
	}

	public void setWidthInOnePage(int w) {
		// Only the first nonzero width is kept; later calls are ignored.
		if (mWidthInOnePage == 0) {
			mWidthInOnePage = w;
		}
	}

	private class XAxisView extends View {

		public XAxisView(Context context) {
			super(context);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			if (mPoints != null && mPoints.size() > 0) {
				String strDate;
				for (int i = 0; i < mPoints.size(); i++) {
					strDate = mDateStrs.get(i);
					canvas.drawText(strDate, mPoints.get(i).x, mPoints.get(i).y,
							mPaintXAxis);
				}
			}
		}

	}

	/**
	 * Call after setWidthInOnePage and setData, because both updateLayoutSize and updateAxis
	 * depend on the target and the record lists.
	 */
	public void setScaleDay(ScaleDay scaleDay) {
		mScaleDay = scaleDay;
		updateLayoutSize();
		updateAxis();
	}

	public void setData(Target target, List<List<MedicalRecord>> recordsList) {
		mTarget = target;
		mRecordsList = recordsList;
	}

}
