/*
 * Draws a horizontally scrollable weight history chart as five full-size child views stacked in
 * one ViewGroup: grid, ideal-weight band, target span, record dots and trend line. The owner first
 * calls setData and setWidthInOnePage, then setScaleDay, which sizes the view, builds the grid,
 * places the target and maps records to points. The children draw from fields the chart shares
 * with them (point lists, axis bounds, target positions). getSuggestedMinimumWidth computes the
 * width and also resets mStartCal and mXIntervalByMin, which every date-to-x conversion depends
 * on, so it runs before any position is computed.
 */
package com.velveria.tdlink.ws.view;

import android.content.Context;
import android.content.res.TypedArray;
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

import com.velveria.tdlink.ws.R;
import com.velveria.tdlink.ws.constant.TDLinkEnum;
import com.velveria.tdlink.ws.fragment.SettingFragment;
import com.velveria.tdlink.ws.model.MedicalRecord;
import com.velveria.tdlink.ws.model.Target;
import com.velveria.tdlink.ws.util.DateUtils;
import com.velveria.tdlink.ws.util.MedicalRecordUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class HistoryChart extends ViewGroup {

    private Context mContext;

    private int mColorTargetText;
    private int mColorTargetLine;
    private int mColorTargetRange;
    private int mColorRange;
    private int mColorGridLine;
    private int mColorPoint;
    private float mTargetTextSize;
    private float mPointRadius;
    private float mGridLineWidth;
    private float mInnerGridLineWidth;

    private Paint mPaintGridLine;
    private Paint mPaintInnerGridLine;
    private Paint mPaintTrendLine;
    private Paint mPaintTrendPoint;
    private Paint mPaintTargetLine;
    private Paint mPaintTargetRange;
    private Paint mPaintTargetText;
    private Paint mPaintRange;
    /**
     * Width of one visible page in pixels; one page always holds seven x intervals, and 0 means no
     * width has been given yet.
     */
    private int mWidthInOnePage;

    private GridLineView mGridLineView;
    private RangeView mRangeView;
    private TargetView mTargetView;
    private RecordPointView mRecordPointView;
    private RecordLineView mRecordLineView;

    /**
     * Each inner list holds exactly two points, the start and end of one line segment; horizontal
     * main lines come first, then vertical ones.
     */
    private List<List<PointF>> mGridLinePoints;
    private List<List<PointF>> mInnerGridLinePoints;
    private List<PointF> mRecordPoints;
    private float mXInterval;
    /**
     * Pixels per minute of time at the current scale, recomputed by getSuggestedMinimumWidth.
     */
    private float mXIntervalByMin;
    private float mYInterval;

    private List<String> mYAxisList;

    private TDLinkEnum.ScaleDay mScaleDay;

    /**
     * Indexed by scale: 0 week, 1 month, 2 six months, 3 year; any other scale falls back to index
     * 1.
     */
    private List<List<MedicalRecord>> mRecordsList;
    private float mTopYAxis;
    private float mBottomYAxis;
    private float mLeftXAxis;
    private float mRightXAxis;

    private float mTargetStartPos;
    private float mTargetEndPos;
    /**
     * Last label x sent to mAfterUpdateTarget, kept so the listener is called only when the label
     * actually moves.
     */
    private float mOldTargetPos;
    private Target mTarget;

    private TDLinkEnum.WeightUnit mUnit;
    private AfterUpdateTarget mAfterUpdateTarget;

    /**
     * Chart time window; x positions are measured from mStartCal, so it must be set before
     * getXPosByDate is used.
     */
    private Calendar mStartCal;
    private Calendar mEndCal;

    public HistoryChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttrs(context, attrs);
        init();
    }

    public HistoryChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttrs(context, attrs);
        init();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) { }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width is never less than the data-driven width, so data wider than one page makes the
        // view wider than its parent; height is taken straight from the spec.
        final int w =
                Math.max(getSuggestedMinimumWidth(),
                        MeasureSpec.getSize(widthMeasureSpec));
        final int h = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(w, h);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A zero width means no real size yet, so children keep their old bounds.
        if (w > 0) setSubViewLayout(w, h);
    }

    @Override
    protected int getSuggestedMinimumWidth() {
        // Returns mWidthInOnePage unchanged until both a page width and a target exist.
        int width = mWidthInOnePage;
        if (mWidthInOnePage > 0 && mTarget != null) {
            int showCount = 7;
            // Integer division before widening, e.g. a 700 px page gives a 100 px interval per
            // column.
            float xInterval = mWidthInOnePage / showCount;

            mStartCal = Calendar.getInstance();
            mEndCal = Calendar.getInstance();

            // An open-ended target (end 0) runs to the current time with milliseconds zeroed.
            if (mTarget.getEndDateTime() != 0)
                mEndCal.setTimeInMillis(mTarget.getEndDateTime());
            else
                mEndCal.set(Calendar.MILLISECOND, 0);

            List<MedicalRecord> recordList;

            switch (mScaleDay) {
                case Week:
                    recordList = mRecordsList.get(0);
                    break;
                case Month:
                default:
                    recordList = mRecordsList.get(1);
                    break;
                case Month6:
                    recordList = mRecordsList.get(2);
                    break;
                case Year:
                    recordList = mRecordsList.get(3);
                    break;
            }

            // Starts the window at the last record in the list when DateUtils reports a positive
            // minute gap from it to the target start, otherwise at the target start, so earlier
            // records stay visible.
            if (recordList.size() > 0 &&
                    DateUtils.calculateDefferenceInMinutes2
                            (recordList.get(recordList.size() - 1).getMeasureDateTime(),
                                    mTarget.getStartDateTime()) > 0) {
                mStartCal.setTimeInMillis(recordList.get(recordList.size() - 1).getMeasureDateTime());
            } else {
                mStartCal.setTimeInMillis(mTarget.getStartDateTime());
            }

            long days;
            float chartWidth;
            // Each scale pads the window by one column's worth of days on both sides and fixes how
            // many days one column covers: 1, 5, 30 or 60.
            switch (mScaleDay) {
                case Week:
                    mStartCal.add(Calendar.DATE, -1);
                    mEndCal.add(Calendar.DATE, 1);
                    mXIntervalByMin = xInterval / (24 * 60);
                    days = DateUtils.calculateDifferenceDays(mStartCal.getTime(), mEndCal.getTime());
                    chartWidth = xInterval * days;
                    break;
                case Month6:
                    mStartCal.add(Calendar.DATE, -30);
                    mEndCal.add(Calendar.DATE, 30);
                    mXIntervalByMin = xInterval / (30 * 24 * 60);
                    days = DateUtils.calculateDifferenceDays(mStartCal.getTime(), mEndCal.getTime());
                    // Integer division rounds the day count up to whole columns, e.g. 61 days
                    // gives (29 + 61) / 30 = 3 columns.
                    chartWidth = xInterval * ((29 + days) / 30);
                    break;
                case Year:
                    mStartCal.add(Calendar.DATE, -60);
                    mEndCal.add(Calendar.DATE, 60);
                    mXIntervalByMin = xInterval / (60 * 24 * 60);
                    days = DateUtils.calculateDifferenceDays(mStartCal.getTime(), mEndCal.getTime());
                    chartWidth = xInterval * ((59 + days) / 60);
                    break;
                case Month:
                default:
                    mStartCal.add(Calendar.DATE, -5);
                    mEndCal.add(Calendar.DATE, 5);
                    mXIntervalByMin = xInterval / (5 * 24 * 60);
                    days = DateUtils.calculateDifferenceDays(mStartCal.getTime(), mEndCal.getTime());
                    // Example: 23 days gives (4 + 23) / 5 = 5 columns, 500 px at a 100 px
                    // interval.
                    chartWidth = xInterval * ((4 + days) / 5);
                    break;
            }

            // One extra column leaves half an interval of margin on each side of the axis area,
            // matching mLeftXAxis and mRightXAxis.
            chartWidth += xInterval;

            // Short ranges still fill a whole page.
            if (chartWidth < mWidthInOnePage)
                width = mWidthInOnePage;
            else
                width = (int) chartWidth;
        }

        return width;
    }

    private void initAttrs(Context context, AttributeSet attrs) {
        mContext = context;
        // Unset colors default to white and unset dimensions to 2 px; the TypedArray is recycled
        // in finally even if a lookup throws.
        final TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs,
                R.styleable.HistoryChart, 0, 0);

        try {
            mColorTargetText = typedArray.getColor(R.styleable.HistoryChart_hcTargetText, Color.WHITE);
            mColorTargetLine = typedArray.getColor(R.styleable.HistoryChart_hcTargetLine, Color.WHITE);
            mColorTargetRange = typedArray.getColor(R.styleable.HistoryChart_hcTargetRange, Color.WHITE);
            mColorRange = typedArray.getColor(R.styleable.HistoryChart_hcRange, Color.WHITE);
            mColorGridLine = typedArray.getColor(R.styleable.HistoryChart_hcGridLine, Color.WHITE);
            mColorPoint = typedArray.getColor(R.styleable.HistoryChart_hcPoint, Color.WHITE);
            mTargetTextSize = typedArray.getDimension(R.styleable.HistoryChart_hcTargetTextSize, 2);
            mPointRadius = typedArray.getDimension(R.styleable.HistoryChart_hcPointRadius, 2);
            mGridLineWidth = typedArray.getDimension(R.styleable.HistoryChart_hcGridLineWidth, 2);
            mInnerGridLineWidth = typedArray.getDimension(R.styleable.HistoryChart_hcInnerGridLineWidth, 2);
        } finally {
            typedArray.recycle();
        }
    }

    private void init() {
        initPaints();
        initViews();
        // Month is the default scale until setScaleDay is called.
        mScaleDay = TDLinkEnum.ScaleDay.Month;
    }

    /**
     * Children draw in add order, so the grid is at the bottom and the trend line on top.
     */
    private void initViews() {
        mGridLineView = new GridLineView(mContext);
        addView(mGridLineView);

        mRangeView = new RangeView(mContext);
        addView(mRangeView);

        mTargetView = new TargetView(mContext);
        addView(mTargetView);

        mRecordPointView = new RecordPointView(mContext);
        addView(mRecordPointView);

        mRecordLineView = new RecordLineView(mContext);
        addView(mRecordLineView);
    }

    /**
     * Example at month scale with a 100 px interval: 100 / 7200 px per minute, so a time 3 days
     * (4320 minutes) after mStartCal lands at 50 + 60 = 110 px.
     */
    private float getXPosByDate(long time) {
        long minutes = DateUtils.calculateDefferenceInMinutes(mStartCal.getTimeInMillis(), time);
        return mLeftXAxis + (mXIntervalByMin * minutes);
    }

    /**
     * Maps weight linearly with the first y-axis label at mBottomYAxis and the last at mTopYAxis;
     * labels must parse as integers. Example: labels 50 to 90 with axes at 10 and 190 give 4.5 px
     * per kg, so 60 kg lands at 145.
     */
    private float getYPosByKg(double kg) {
        int minYValue = Integer.valueOf(mYAxisList.get(0));
        int maxYValue = Integer.valueOf(mYAxisList.get(mYAxisList.size() - 1));
        float intervalY = ((mBottomYAxis - mTopYAxis) / (maxYValue - minYValue));
        return (float) (mBottomYAxis - (kg - minYValue) * intervalY);
    }

    /**
     * All five children get identical bounds so their drawings share one coordinate space.
     */
    private void setSubViewLayout(float l, float t) {
        RectF rect = new RectF(0, 0, l, t);
        mGridLineView.layout((int) rect.left, (int) rect.top, (int) rect.right, (int) rect.bottom);
        mRangeView.layout((int) rect.left, (int) rect.top, (int) rect.right, (int) rect.bottom);
        mTargetView.layout((int) rect.left, (int) rect.top, (int) rect.right, (int) rect.bottom);
        mRecordPointView.layout((int) rect.left, (int) rect.top, (int) rect.right, (int) rect.bottom);
        mRecordLineView.layout((int) rect.left, (int) rect.top, (int) rect.right, (int) rect.bottom);
    }

    private void initPaints() {
        mPaintGridLine = getCommonPaint();
        mPaintInnerGridLine = getCommonPaint();
        mPaintTrendLine = getCommonPaint();
        mPaintTrendPoint = getCommonPaint();
        mPaintTargetLine = getCommonPaint();
        mPaintTargetRange = getCommonPaint();
        mPaintTargetText = getCommonPaint();
        mPaintRange = getCommonPaint();

        mPaintGridLine.setColor(mColorGridLine);
        mPaintInnerGridLine.setColor(mColorGridLine);
        mPaintTrendLine.setColor(mColorPoint);
        mPaintTrendPoint.setColor(mColorPoint);
        mPaintTargetLine.setColor(mColorTargetLine);
        mPaintTargetRange.setColor(mColorTargetRange);
        mPaintTargetText.setColor(mColorTargetText);
        mPaintRange.setColor(mColorRange);

        mPaintTargetText.setTextSize(mTargetTextSize);

        // The target line is drawn twice as thick as the main grid lines.
        mPaintTargetLine.setStrokeWidth(mGridLineWidth * 2);
        mPaintGridLine.setStrokeWidth(mGridLineWidth);
        mPaintInnerGridLine.setStrokeWidth(mInnerGridLineWidth);

        mPaintTargetText.setStyle(Paint.Style.FILL);
    }

    /**
     * Shared base for all chart paints: anti-aliased, filled and stroked, 5 px stroke, black until
     * a color is set.
     */
    private Paint getCommonPaint() {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setStrokeWidth(5);
        paint.setColor(Color.BLACK);
        return paint;
    }

    /**
     * Relies on getHeight, so it gives a useful height only after the view has been laid out once.
     */
    private void updateLayoutSize() {
        int width = getSuggestedMinimumWidth();
        int height = getHeight();
        setLayoutParams(new FrameLayout.LayoutParams(width, height));
    }

    private void updateAxis() {
        // Also refreshes mStartCal and mXIntervalByMin as a side effect.
        int width = getSuggestedMinimumWidth();

        if (mGridLinePoints == null) {
            mGridLinePoints = new ArrayList<List<PointF>>();
            mInnerGridLinePoints = new ArrayList<List<PointF>>();
        } else {
            mGridLinePoints.clear();
            mInnerGridLinePoints.clear();
        }

        // Ten rows from integer division; height 400 gives 40 px rows with lines from 20 to 380,
        // leaving half a row above and below.
        mYInterval = getHeight() / 10;
        mTopYAxis = mYInterval / 2;
        mBottomYAxis = getHeight() - (mYInterval / 2);

        for (int yCount = 0; yCount < 10; yCount++) {
            List<PointF> list = new ArrayList<PointF>();
            list.add(new PointF(0, mTopYAxis + yCount * mYInterval));
            list.add(new PointF(width, mTopYAxis + yCount * mYInterval));
            mGridLinePoints.add(list);
        }

        // Uses the page width, not the full chart width, so column spacing is the same on every
        // scale.
        mXInterval = mWidthInOnePage / 7;
        float xIntervalInner = mXInterval / 10;
        mLeftXAxis = mXInterval / 2;
        mRightXAxis = width - (mXInterval / 2);

        float xPos = 0f;
        boolean overFlag = false;
        // Each pass draws one main vertical line and up to nine inner lines at tenths after it,
        // e.g. main at 50, inner at 60 to 140, next main at 150. The loop stops as soon as an
        // inner line would reach the chart width.
        for (int xCount = 0; ; xCount++) {
            xPos = mLeftXAxis + xCount * mXInterval;
            List<PointF> list = new ArrayList<PointF>();
            list.add(new PointF(xPos, 0));
            list.add(new PointF(xPos, getHeight()));
            mGridLinePoints.add(list);

            for (int xInnerCount = 1; xInnerCount < 10; xInnerCount++) {
                float xpost = xPos + xInnerCount * xIntervalInner;
                if (xpost >= width) {
                    overFlag = true;
                    break;
                }

                list = new ArrayList<PointF>();
                list.add(new PointF(xpost, 0));
                list.add(new PointF(xpost, getHeight()));
                mInnerGridLinePoints.add(list);
            }

            if (overFlag)
                break;

            // stop when the next main grid line would fall outside the chart
            if (!(mLeftXAxis + (xCount + 1) * mXInterval < width))
                break;
        }

        // Fills the half-column margin left of the first main line with inner lines; with a 100 px
        // interval it adds lines at 10, 20, 30 and 40 and stops before 50.
        for (int xInnerCount = 1; ; xInnerCount++) {
            float xpost = xInnerCount * xIntervalInner;
            List<PointF> list = new ArrayList<PointF>();
            list.add(new PointF(xpost, 0));
            list.add(new PointF(xpost, getHeight()));
            mInnerGridLinePoints.add(list);

            // stop when the next inner line would reach the left axis
            if (!((xInnerCount + 1) * xIntervalInner < mLeftXAxis))
                break;
        }

        // Children are re-laid out here because the width may have changed since onSizeChanged.
        setSubViewLayout(width, getHeight());
        mGridLineView.invalidate();
        mRangeView.invalidate();
        mTargetView.invalidate();
    }

    /**
     * Needs mStartCal from a prior getSuggestedMinimumWidth call, which updateAxis provides in
     * setScaleDay.
     */
    private void updateTargetPos() {
        mTargetStartPos = getXPosByDate(mTarget.getStartDateTime());
        // An open-ended target stretches to the grid's right edge.
        mTargetEndPos = mGridLineView.getRight();

        if (mTarget.getEndDateTime() != 0) {
            mTargetEndPos = getXPosByDate(mTarget.getEndDateTime());
        }

        mRangeView.invalidate();
        mTargetView.invalidate();
    }

    private void updateRecordPoint() {
        // recomputes mStartCal and mXIntervalByMin used by getXPosByDate
        getSuggestedMinimumWidth();
        if (mRecordPoints == null)
            mRecordPoints = new ArrayList<PointF>();
        else
            mRecordPoints.clear();

        List<MedicalRecord> recordList;

        switch (mScaleDay) {
            case Week:
                recordList = mRecordsList.get(0);
                break;
            case Month:
            default:
                recordList = mRecordsList.get(1);
                break;
            case Month6:
                recordList = mRecordsList.get(2);
                break;
            case Year:
                recordList = mRecordsList.get(3);
                break;
        }

        // Points follow list order, which is also the order RecordLineView connects them in.
        for (MedicalRecord medicalRecord : recordList) {
            float xPos = getXPosByDate(medicalRecord.getMeasureDateTime());
            float yPos = getYPosByKg(medicalRecord.getValue1());

            mRecordPoints.add(new PointF(xPos, yPos));
        }

        mRecordPointView.invalidate();
        mRecordLineView.invalidate();
    }

    public void setWidthInOnePage(int width) {
        // Only the first non-zero width is kept; later calls are ignored so the column size stays
        // fixed.
        if (mWidthInOnePage == 0) {
            mWidthInOnePage = width;
        }
    }

    /**
     * Order matters: axis labels must exist before record points are mapped, and updateAxis
     * refreshes the time window before target and record positions are computed. Labels are always
     * built in kg because record and target values are plotted in kg; mUnit only affects the label
     * text.
     */
    public void setScaleDay(TDLinkEnum.ScaleDay scaleDay) {
        mScaleDay = scaleDay;
        updateLayoutSize();
        mYAxisList = HistoryYAxisChart.updateYAxisList(mContext, mScaleDay, mRecordsList, TDLinkEnum.WeightUnit.kg, mTarget);
        updateAxis();
        updateTargetPos();
        updateRecordPoint();
    }

    public void setAfterUpdateTarget(AfterUpdateTarget afterUpdateTarget) {
        mAfterUpdateTarget = afterUpdateTarget;
    }

    public void setUnit(TDLinkEnum.WeightUnit unit) {
        mUnit = unit;
    }

    /**
     * Must be called before setScaleDay, which reads both values; the list must hold all four
     * scale entries.
     */
    public void setData(Target target, List<List<MedicalRecord>> recordsList) {
        mTarget = target;
        mRecordsList = recordsList;
    }

    public Target getTarget() {
        return mTarget;
    }

    /**
     * Receives the x position of the target label each time it moves.
     */
    public interface AfterUpdateTarget {
        public void xPosChanged(float left);
    }

    private class GridLineView extends View {

        public GridLineView(Context context) {
            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            // Returns until updateAxis has built the grid.
            if (mGridLinePoints == null || mGridLinePoints.size() <= 0)
                return;

            for (int i = 0; i < mGridLinePoints.size(); i++) {
                canvas.drawLine(mGridLinePoints.get(i).get(0).x, mGridLinePoints.get(i).get(0).y,
                        mGridLinePoints.get(i).get(1).x, mGridLinePoints.get(i).get(1).y, mPaintGridLine);
            }

            for (int i = 0; i < mInnerGridLinePoints.size(); i++) {
                canvas.drawLine(mInnerGridLinePoints.get(i).get(0).x, mInnerGridLinePoints.get(i).get(0).y,
                        mInnerGridLinePoints.get(i).get(1).x, mInnerGridLinePoints.get(i).get(1).y, mPaintInnerGridLine);
            }
        }
    }

    private class RangeView extends View {

        public RangeView(Context context) {
            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            // A target value of -1 means no target, so neither the band nor the target is drawn.
            if (mTarget == null || mTarget.getValue() == -1 ||
                    mPaintTargetLine == null)
                return;

            // The band spans the full width between the upper and lower ideal weights from the
            // stored settings, mapped through the same y scale as the records.
            float weightH = SettingFragment.getUpperPerfectWeight(mContext);
            float weightL = SettingFragment.getLowerPerfectWeight(mContext);
            float tY = getYPosByKg(weightH);
            float bY = getYPosByKg(weightL);

            Rect range = new Rect(0, (int) tY, getWidth(), (int) bY);
            canvas.drawRect(range, mPaintRange);
        }
    }

    private class TargetView extends View {

        public TargetView(Context context) {
            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            if (mTarget == null || mTarget.getValue() == -1 ||
                    mPaintTargetLine == null)
                return;

            // Shades the target span over the full height and marks its start with a vertical
            // line.
            Rect range = new Rect((int) mTargetStartPos, 0, (int) mTargetEndPos, getHeight());
            canvas.drawRect(range, mPaintTargetRange);
            canvas.drawLine(mTargetStartPos, 0, mTargetStartPos, getHeight(), mPaintTargetLine);

            // The end line is shifted left by one stroke width so it stays inside the shaded span.
            if (mTarget.getEndDateTime() != 0)
                canvas.drawLine(mTargetEndPos - mPaintTargetLine.getStrokeWidth(), 0, mTargetEndPos - mPaintTargetLine.getStrokeWidth(), getHeight(), mPaintTargetLine);

            float targetYPos = getYPosByKg(mTarget.getValue());

            // Raised by half a stroke so the thick line sits centered over the target weight.
            canvas.drawLine(mTargetStartPos, targetYPos - mPaintTargetLine.getStrokeWidth() / 2, mTargetEndPos, targetYPos - mPaintTargetLine.getStrokeWidth() / 2, mPaintTargetLine);
            // The value is formatted in the chosen unit, though its position came from the kg
            // value.
            String strTarget = String.format("%s %s %s", mContext.getString(R.string.in_range),
                    MedicalRecordUtils.getWeightValue(mTarget.getValue(), mUnit, mContext.getResources()),
                    mContext.getString(mUnit == TDLinkEnum.WeightUnit.kg ? R.string.kg : R.string.lb));

            Rect rectTargetStr = new Rect();
            mPaintTargetText.getTextBounds(strTarget, 0, strTarget.length(), rectTargetStr);

            // Centers the label within the target span, e.g. span 300 and text 120 wide give an
            // offset of 90; a label wider than the span is pinned to the span's start.
            float targetXPos = ((mTargetEndPos - mTargetStartPos) - rectTargetStr.width()) / 2;
            if (targetXPos < 0)
                targetXPos = 0;

            // Drawn one text height below the target line so the line does not cross the text.
            canvas.drawText(strTarget, mTargetStartPos + targetXPos, targetYPos + rectTargetStr.height(), mPaintTargetText);

            // A listener must be registered with setAfterUpdateTarget before a target is drawn,
            // since it is called without a null check.
            if (mOldTargetPos != mTargetStartPos + targetXPos) {
                mOldTargetPos = mTargetStartPos + targetXPos;
                mAfterUpdateTarget.xPosChanged(mOldTargetPos);
            }
        }
    }

    private class RecordLineView extends View {

        public RecordLineView(Context context) {
            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            if (mRecordPoints == null || mRecordPoints.size() <= 0)
                return;

            // Joins each point to the next one, so a single record draws no line.
            for (int i = 0; i < mRecordPoints.size() - 1; i++) {
                PointF point1 = mRecordPoints.get(i);
                PointF point2 = mRecordPoints.get(i + 1);

                canvas.drawLine(point1.x, point1.y, point2.x, point2.y, mPaintTrendLine);
            }
        }
    }

    private class RecordPointView extends View {

        public RecordPointView(Context context) {
            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            if (mRecordPoints == null || mRecordPoints.size() <= 0)
                return;

            // One dot per record, with the radius from the hcPointRadius attribute.
            for (PointF point1 : mRecordPoints) {
                canvas.drawCircle(point1.x, point1.y, mPointRadius, mPaintTrendPoint);
            }
        }
    }
}
