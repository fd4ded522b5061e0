/*
 * Plots blood-pressure records as small bitmap markers, with diastolic across and systolic up.
 * Each axis is linear between ticks but changes scale at every tick. The caller supplies tick
 * pixel positions with setAxisList and a date range with setScaleDay, then calls init after
 * layout, since positions use getLeft, getTop, getRight and getBottom. init loads the range's
 * records through AnalysisService and stores each record's pixel point on its BPTrendChartVO.
 * onDraw centres the marker bitmap on those points.
 */
package com.velveria.tdlink.ws.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.velveria.tdlink.ws.R;
import com.velveria.tdlink.ws.constant.TDLinkConst;
import com.velveria.tdlink.ws.service.AnalysisService;
import com.velveria.tdlink.ws.util.DateUtils;
import com.velveria.tdlink.ws.util.DbHelper;
import com.velveria.tdlink.ws.util.SharePreferencesUtils;
import com.velveria.tdlink.ws.vo.BPRecordVO;
import com.velveria.tdlink.ws.vo.BPTrendChartVO;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class BPTrendChartView extends ImageView {
	private static final String TAG = "TrendChartView";

	private Paint mMeasurePointPaint;
	private Bitmap bmp;

	// Attribute Variable
	private int mTrendPointColor;
	/**
	 * Used both as the marker bitmap's side length and as the smallest horizontal gap
	 * getAppendOffset keeps between markers in one band.
	 */
	private float mTrendPointRadius;

	// Measure Data
	private List<Float> mXAxisList, mYAxisList;
	private List<PointF> mMeasurePoints;
	
	//-- For Trend Chart Data --//
	private Calendar mStartCalendar;
	private Calendar mEndCalendar;
	private DbHelper mDbHelper;
	private SQLiteDatabase mDb;
	private AnalysisService mAnalysisService;
	
	private List<Float> mXAxisInterval, mYAxisInterval;
	
	private List<BPTrendChartVO> mRecords;
	

	public BPTrendChartView(Context context) {
		super(context);
	}

	public BPTrendChartView(Context context, AttributeSet attrs) {
		super(context, attrs);

		initAttrs(context, attrs);
	}

	public BPTrendChartView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		initAttrs(context, attrs);
	}

	/**
	 * The range ends today and includes both ends, so 7 moves the start back 6 days. Any value
	 * other than 7, 14 or 30 leaves start equal to end, which gives a one-day range.
	 */
	public void setScaleDay(int scaleDay) {
		mEndCalendar = Calendar.getInstance();
		mEndCalendar.setTime(DateUtils.getCurrentDateToDateObj());
		
		mStartCalendar = Calendar.getInstance();
		mStartCalendar.setTime(mEndCalendar.getTime());
		
		switch (scaleDay) {
		case 7:	//-- 7日 --//
			mStartCalendar.add(Calendar.DATE, -6);
			break;

		case 14:
			mStartCalendar.add(Calendar.DATE, -13);
			break;

		case 30:
			mStartCalendar.add(Calendar.DATE, -29);
			break;
		}
		
	}

	private List<BPTrendChartVO> findTrendChartDataSource() {
		
		boolean isDemo = Boolean.valueOf(SharePreferencesUtils
				.getValueFromSharedPreferences(getContext(), "DEMO_MODE", false).toString());
		List<BPRecordVO> bpRecordVOs = mAnalysisService.findPressureRecords(mStartCalendar.getTime(), mEndCalendar.getTime(), isDemo);
		
		List<BPTrendChartVO> trendChartRecords = new ArrayList<BPTrendChartVO>();
		for(BPRecordVO bpRecordVO : bpRecordVOs) {
			BPTrendChartVO trendChartVO = new BPTrendChartVO();
			trendChartVO.setBPRecordVO(bpRecordVO);
			
			trendChartRecords.add(trendChartVO);
		}
		
		return trendChartRecords;
	}

	public void init() {


		initMeasurePointPaint();

		setAxisInterval();

		setMeasureRecords();

		setMeasureData();

		bmp = BitmapFactory.decodeResource(getResources(),
				R.drawable.weight_point);

		// The size is truncated to int, so the default radius of 2 gives a 2 by 2 px marker. A
		// radius below 1 px yields a zero size, which createScaledBitmap rejects.
		bmp = Bitmap.createScaledBitmap(bmp, (int) mTrendPointRadius,
				(int) mTrendPointRadius, false);

	}

	private void initAttrs(Context context, AttributeSet attrs) {
		TypedArray a = context.getTheme().obtainStyledAttributes(attrs,
				R.styleable.BPTrendChartView, 0, 0);

		try {
			if (mXAxisList != null) {
				mXAxisList = null;
			}
			if (mYAxisList != null) {
				mYAxisList = null;
			}

			// The lists start empty here and stay null with the one-argument constructor.
			// setAxisList must therefore run before init, or the get(i) calls in setAxisInterval
			// fail.
			mXAxisList = new ArrayList<Float>();
			mYAxisList = new ArrayList<Float>();

			// defaultvalue is black color
			mTrendPointColor = a.getColor(R.styleable.BPTrendChartView_bpTrendPointColor, Color.BLACK);

			// default value is 2 px
			mTrendPointRadius = a.getDimension(R.styleable.BPTrendChartView_bpTrendPointRadius, 2);

		} finally {
			a.recycle();
		}
	}

	private void initMeasurePointPaint() {
		mMeasurePointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mMeasurePointPaint
				.setStyle(Paint.Style.FILL_AND_STROKE);
		mMeasurePointPaint.setColor(mTrendPointColor);
	}

	public void setAxisList(List<Float> xAxisList, List<Float> yAxisList) {
		mXAxisList = new ArrayList<Float>(xAxisList);
		mYAxisList = new ArrayList<Float>(yAxisList);
	}
	
	private void setInstance() {
		boolean isDemo = Boolean.valueOf(SharePreferencesUtils
				.getValueFromSharedPreferences(getContext(), "DEMO_MODE", false).toString());
		
		mDbHelper = DbHelper.getDbHelper(getContext());
		mDb = mDbHelper.openDb();

		mAnalysisService = AnalysisService.newInstance(mDb, isDemo);
	}

	/**
	 * Shifts a new x to the left until it sits at least one marker radius from earlier markers in
	 * the same band, checking the list once in order. With radius 4, list [100] and x 102, the
	 * result is max(100, 102) - 4 = 98. A shift made against a later entry is not checked again
	 * against earlier entries, and a radius of 0 returns x unchanged.
	 */
	private float getAppendOffset(float addedXPoint, List<Float> points) {

		float appendX = mTrendPointRadius;

		if (appendX == 0) {
			return addedXPoint;
		}

		for (int i = 0; i < points.size(); i++) {
			if (Math.abs(addedXPoint - points.get(i)) < appendX) {

				addedXPoint = Math.max(points.get(i), addedXPoint) - appendX;
			}
		}

		return addedXPoint;
	}

	/**
	 * Y is piecewise. Below the first systolic label it scales up from the view's height. In each
	 * later segment it starts at the previous tick, made view-relative by subtracting getTop, and
	 * rises by that segment's interval per unit. Above the last label the slope is a fifth of the
	 * last interval. With a tick at 400 and 2 px per unit, a systolic 10 above that tick's label
	 * lands at 380.
	 */
	private void setMeasureData() {

		mMeasurePoints = new ArrayList<PointF>();
		List<Float> lowXList = new ArrayList<Float>();
		List<Float> middleXList = new ArrayList<Float>();
		List<Float> highXList = new ArrayList<Float>();
		
		for (BPTrendChartVO trendChartVO : mRecords) {
			BPRecordVO bpRecordVO = trendChartVO.getBPRecordVO();
			
			double systolic = bpRecordVO.getSystolic();
			double diastolic = bpRecordVO.getDiastolic();

			float x = 0, y = 0;
			if (systolic < TDLinkConst.SYS_AXIS_LABEL[0]) {
				y = getHeight() - (mYAxisInterval.get(0) * (float) systolic);
			} else if (systolic < TDLinkConst.SYS_AXIS_LABEL[1]) {
				y = (mYAxisList.get(0) - getTop() - 0)
						- mYAxisInterval.get(1)
						* ((float) systolic - TDLinkConst.SYS_AXIS_LABEL[0]);

			} else if (systolic < TDLinkConst.SYS_AXIS_LABEL[2]) {
				y = (mYAxisList.get(1) - getTop() - 0)
						- mYAxisInterval.get(2)
						* ((float) systolic - TDLinkConst.SYS_AXIS_LABEL[1]);

			} else if (systolic < TDLinkConst.SYS_AXIS_LABEL[3]) {
				y = (mYAxisList.get(2) - getTop() - 0)
						- mYAxisInterval.get(3)
						* ((float) systolic - TDLinkConst.SYS_AXIS_LABEL[2]);

			} else {
				y = (mYAxisList.get(3) - getTop() - 0)
						- mYAxisInterval.get(3)
						/ 5
						* ((float) systolic - TDLinkConst.SYS_AXIS_LABEL[3]);
			}

			// X follows the same scheme from the left edge. Markers below the first label get one
			// collision list and markers between the first two labels get another, while all
			// higher bands share highXList.
			if (diastolic < TDLinkConst.DIA_AXIS_LABEL[0]) {

				x = mXAxisInterval.get(0) * (float) diastolic;
				x = getAppendOffset(x, lowXList);
				lowXList.add(x);

			} else if (diastolic < TDLinkConst.DIA_AXIS_LABEL[1]) {
				x = (mXAxisList.get(0) - getLeft())
						+ mXAxisInterval.get(1)
						* ((float) diastolic - TDLinkConst.DIA_AXIS_LABEL[0]);
				x = getAppendOffset(x, middleXList);
				middleXList.add(x);

			} else if (diastolic < TDLinkConst.DIA_AXIS_LABEL[2]) {
				x = (mXAxisList.get(1) - getLeft())
						+ mXAxisInterval.get(2)
						* ((float) diastolic - TDLinkConst.DIA_AXIS_LABEL[1]);
				x = getAppendOffset(x, highXList);
				highXList.add(x);

			} else if (diastolic < TDLinkConst.DIA_AXIS_LABEL[3]) {
				x = (mXAxisList.get(2) - getLeft())
						+ mXAxisInterval.get(3)
						* ((float) diastolic - TDLinkConst.DIA_AXIS_LABEL[2]);
				x = getAppendOffset(x, highXList);
				highXList.add(x);

			} else {
				x = (mXAxisList.get(3) - getLeft())
						+ mXAxisInterval.get(3)
						/ 5
						* ((float) diastolic - TDLinkConst.DIA_AXIS_LABEL[3]);
				x = getAppendOffset(x, highXList);
				highXList.add(x);

			}

			// Positions are clamped only from above, to the view's right and bottom edge values.
			// Negative positions pass through, and onDraw later floors x at 0.
			if (x > getRight()) {
				x = getRight();
			}

			if (y > getBottom()) {
				y = getBottom();
			}

			mMeasurePoints.add(new PointF(x, y));
			
			trendChartVO.setSysPosition(x, y);
		}
	}

	private void setMeasureRecords() {
		
		setInstance();
		
		mRecords = findTrendChartDataSource();
	}

	/**
	 * Each segment's interval is the pixel distance between consecutive ticks divided by their
	 * label difference. Systolic starts from the bottom edge and label 0, diastolic from the left
	 * edge and label 0. With bottom 500, ticks at 400 and 340 and labels 50 and 80, the intervals
	 * are 100 / 50 = 2 and 60 / 30 = 2 px per unit. Equal labels make a float division by zero,
	 * which gives infinity or NaN.
	 */
	private void setAxisInterval() {
		mXAxisInterval = new ArrayList<Float>();
		mYAxisInterval = new ArrayList<Float>();

		float startAxis, endAxis;
		float interval;

		int startAxisLabel = 0;
		int endAxisLabel;
		endAxis = getBottom();

		for (int i = 0; i < TDLinkConst.SYS_AXIS_LABEL.length; i++) {
			endAxisLabel = TDLinkConst.SYS_AXIS_LABEL[i];
			startAxis = mYAxisList.get(i);

			interval = (endAxis - startAxis)
					/ (endAxisLabel - startAxisLabel);
			mYAxisInterval.add(interval);
			endAxis = startAxis;
			startAxisLabel = endAxisLabel;
		}

		startAxisLabel = 0;
		startAxis = getLeft();
		for (int i = 0; i < TDLinkConst.DIA_AXIS_LABEL.length; i++) {
			endAxisLabel = TDLinkConst.DIA_AXIS_LABEL[i];
			endAxis = mXAxisList.get(i);

			interval = (endAxis - startAxis)
					/ (endAxisLabel - startAxisLabel);
			mXAxisInterval.add(interval);
			startAxis = endAxis;
			startAxisLabel = endAxisLabel;
		}

	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// mRecords stays null until init, so nothing is drawn before it runs.
		if (mRecords != null) {
			float x = 0, y = 0;
			for (BPTrendChartVO trendChartVO : mRecords) {
				// Centres the square bitmap on the point, using its width for both axes. x is
				// floored at 0 but y is not.
				x = (float) (trendChartVO.getSysXPosition() - (bmp.getWidth() / 2));
				if (x < 0) {
					x = 0;
				}

				y = (float) (trendChartVO.getSysYPosition() - (bmp.getWidth() / 2));
				canvas.drawBitmap(bmp, x, y, null);
			}
		}
	}

}
