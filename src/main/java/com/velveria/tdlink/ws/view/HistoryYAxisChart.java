/*
 * Builds and draws the ten weight labels on the vertical axis of a history chart. updateYAxisList
 * turns the records for the chosen scale into ten label strings centred on a target value.
 * updateAxis spaces ten right-aligned positions evenly down the view's height. The YAxisView child
 * fills the view and draws them with the highest value at the top. setData and setUnit must be
 * called before setScaleDay, which builds the labels and positions and then triggers a redraw.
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

import com.velveria.tdlink.ws.constant.TDLinkConst;
import com.velveria.tdlink.ws.constant.TDLinkEnum.ScaleDay;
import com.velveria.tdlink.ws.constant.TDLinkEnum.WeightUnit;
import com.velveria.tdlink.ws.model.MedicalRecord;
import com.velveria.tdlink.ws.model.Target;
import com.velveria.tdlink.ws.util.MedicalRecordUtils;

import java.util.ArrayList;
import java.util.List;

public class HistoryYAxisChart extends ViewGroup {
	private Context mContext;
	private float mTopYAxis;
	private float mBottomYAxis;
	private float mYInterval;

	private Paint mPaintYAxis;
	private ScaleDay mScaleDay;
	private WeightUnit mUnit;

	private YAxisView mYAxisView;
	private List<PointF> mPoints;
	private List<String> mYAxisList;
	private List<List<MedicalRecord>> mRecordsList;

	public HistoryYAxisChart(Context context, AttributeSet attrs) {
		super(context, attrs);
		initAttrs(context, attrs);
		init();
	}

	public HistoryYAxisChart(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initAttrs(context, attrs);
		init();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (w > 0) {
			setSubViewLayout(w, h);
		}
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
		mYAxisView = new YAxisView(mContext);
		addView(mYAxisView);
	}

	private void setSubViewLayout(float w, float h) {
		RectF r = new RectF(0, 0, w, h);
		mYAxisView.layout((int) r.left, (int) r.top, (int) r.right,
				(int) r.bottom);
	}

	private void initPaints() {
		mPaintYAxis = getCommonPaint();
		mPaintYAxis.setColor(Color.BLACK);
		mPaintYAxis.setTextSize(30);
		mPaintYAxis.setTextAlign(Paint.Align.RIGHT);
	}

	private Paint getCommonPaint() {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.FILL);
		paint.setStrokeWidth(1);
		paint.setColor(Color.BLACK);
		return paint;
	}

	private class YAxisView extends View {

		public YAxisView(Context context) {
			super(context);
		}

		/**
		 * Points run top to bottom, so labels are read from the end of mYAxisList to put the
		 * largest value at the top. This needs at least as many labels as points, which is ten.
		 */
		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			if (mPoints != null && mPoints.size() > 0) {
				String strWeight;
				for (int i = 0; i < mPoints.size(); i++) {
					strWeight = mYAxisList.get(mPoints.size() - i - 1);
					canvas.drawText(strWeight, mPoints.get(i).x,
							mPoints.get(i).y, mPaintYAxis);
				}
			}
		}

	}

	/**
	 * Chooses records the same way as the x-axis: index 0 for Week, 1 for Month or default, 2 for
	 * Month6, 3 for Year. It then returns ten labels going up from the lowest value, each
	 * formatted in the given unit with the "###" pattern.
	 */
	public static List<String> updateYAxisList(Context context,
			ScaleDay scaleDay, List<List<MedicalRecord>> recordsList,
			WeightUnit unit, Target target) {
		List<String> yAxislist = new ArrayList<String>();
		List<MedicalRecord> records = null;
		double minValue = 0f;
		double maxValue = 0f;

		switch (scaleDay) {
		case Week:
			records = recordsList.get(0);
			break;
		case Month6:
			records = recordsList.get(2);
			break;
		case Year:
			records = recordsList.get(3);
			break;
		case Month:
		default:
			records = recordsList.get(1);
			break;
		}
		/*
		 * Take the minimum and maximum values of the records, center the range
		 * on the target value, pad it by 5 on both sides and split it into 10
		 * y-axis labels.
		 */
		if (records.size() > 0) {
			minValue = records.get(0).getValue1();
			maxValue = records.get(0).getValue1();
			// The first record seeds both bounds, so the else-if cannot miss a new minimum or
			// maximum.
			for (int i = 1; i < records.size(); i++) {
				MedicalRecord record = records.get(i);
				if (record.getValue1() < minValue) {
					minValue = record.getValue1();
				} else if (record.getValue1() > maxValue) {
					maxValue = record.getValue1();
				}
			}

			// Widens the range evenly around the target by its larger distance to either extreme,
			// so the target sits in the middle.
			double diffValue = Math.abs(target.getValue() - minValue);
			diffValue = Math.max(diffValue, Math.abs(target.getValue()
					- maxValue));

			minValue = target.getValue() - diffValue;
			maxValue = target.getValue() + diffValue;

			minValue = minValue - 5.0;
			if (minValue < 0) {
				minValue = 0f;
			}
			maxValue = maxValue + 5.0;

			final int count = 10;
			// The integer step rounds the padded range up over ten labels. Example: target 60 with
			// values 55–70 gives diff 10, range 50–70, padded to 45–75; (int)(30+9)/10 = 3, so the
			// labels are 45, 48 … 72.
			final int interval = (int) (maxValue - minValue + count - 1)
					/ count;
			for (int i = 0; i < count; i++) {
				String strWeight = MedicalRecordUtils.getWeightValue(
						minValue + i * interval, unit, context.getResources(),
						"###");
				yAxislist.add(strWeight);
			}
		} else {
			// no appropriate data.
			for (int value : TDLinkConst.WeightYAxis) {
				String strWeight = MedicalRecordUtils.getWeightValue(value,
						unit, context.getResources(), "###");
				yAxislist.add(strWeight);
			}
		}

		return yAxislist;
	}

	/**
	 * Splits the height into ten rows using integer division, with each label baseline half a text
	 * height below the row centre. Example: height 500 gives rows at 25, 75 … 475. If this runs
	 * before layout, the height is 0 and all labels share one spot.
	 */
	private void updateAxis() {
		if (mPoints == null) {
			mPoints = new ArrayList<PointF>();
		} else {
			mPoints.clear();
		}
		mYInterval = getHeight() / 10; // max 9 sections.
		mTopYAxis = mYInterval / 2;
		mBottomYAxis = getHeight() - mYInterval / 2;

		Rect rect = new Rect();
		mPaintYAxis.getTextBounds("000", 0, 3, rect);
		// compute y-axis weight label positions.
		for (int i = 0; i < 10; i++) {
			// The x is the right edge of the text, because the paint is right-aligned. It sits a
			// third of the width of "000" in from the view's right edge.
			mPoints.add(new PointF(getWidth() - rect.width() / 3, mTopYAxis + i
					* mYInterval + rect.height() / 2));
		}

		mYAxisView.invalidate();
	}

	/**
	 * Needs setData and setUnit first, because it reads mRecordsList and mUnit.
	 */
	public void setScaleDay(ScaleDay scaleDay, Target target) {
		mScaleDay = scaleDay;
		mYAxisList = updateYAxisList(mContext, mScaleDay, mRecordsList, mUnit,
				target);
		updateAxis();
	}

	public void setUnit(WeightUnit unit) {
		mUnit = unit;
	}

	public void setData(List<List<MedicalRecord>> recordsList) {
		mRecordsList = recordsList;
	}

}
