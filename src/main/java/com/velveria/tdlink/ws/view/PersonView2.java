/*
 * Draws a character bitmap that climbs from a start value toward a target value, with an optional
 * dashed guide line to the target and a badge showing the latest value. The group holds one child
 * DrawView, which paints from fields it shares with its outer class. setData stores the values,
 * turns them into pixel steps per unit from the current size, and invalidates the child. onDraw
 * then places the bitmap from those steps, and -1 marks target, first or last as unset.
 */
package com.velveria.tdlink.ws.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import com.velveria.tdlink.ws.R;
import com.velveria.tdlink.ws.util.GuiUtils;

public class PersonView2 extends ViewGroup {

	private Context mContext;

	private Bitmap mPerson;
	private Paint mPaintLine;
	private Paint mPaintText;

	private boolean mShowLine;

	private float mTarget;
	private float mFirst;
	private float mLast;
	private String mLastStr;
	private boolean mMovePerson;

	private DrawView mDrawView;

	/**
	 * Pixels moved per unit of value change, set by setData; the offsets give the bitmap's start
	 * position, with yOffset measured up from the bottom edge.
	 */
	private float xInterval;
	private float yInterval;
	private float xOffset;
	private float yOffset;
	private Bitmap mValue;

	public PersonView2(Context context, AttributeSet attrs) {
		super(context, attrs);
		initAttrs(context, attrs);
		init();
	}

	public PersonView2(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initAttrs(context, attrs);
		init();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// onLayout does nothing, so this is where the child gets its bounds, covering the whole
		// group.
		if (w > 0) {
			setSubViewLayout(w, h);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {

	}

	private void initAttrs(Context context, AttributeSet attrs) {
		mContext = context;
	}

	private void init() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		if (mPerson == null) {
			mPerson = BitmapFactory.decodeResource(getResources(),
					R.drawable.target_bear);
		}
		if (mValue == null) {
			mValue = BitmapFactory.decodeResource(getResources(),
					R.drawable.target_block3);
		}
		initPaints();
		initViews();
		mTarget = -1;
		mFirst = -1;
		mLast = -1;
	}

	/**
	 * After this, onDraw returns at once because mPerson is null.
	 */
	public void destroy() {
		if (mPerson != null) {
			mPerson.recycle();
			mPerson = null;
		}
		if (mValue != null) {
			mValue.recycle();
			mValue = null;
		}
	}

	private void initViews() {
		mDrawView = new DrawView(mContext);
		addView(mDrawView);
	}

	private void setSubViewLayout(final float w, final float h) {
		RectF r = new RectF(0, 0, w, h);
		mDrawView.layout((int) r.left, (int) r.top, (int) r.right,
				(int) r.bottom);
	}

	private void initPaints() {
		mPaintLine = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaintLine.setStyle(Paint.Style.FILL_AND_STROKE);
		mPaintLine.setStrokeWidth(5f);
		mPaintLine.setColor(Color.GRAY);
		mPaintLine.setPathEffect(new DashPathEffect(new float[] { 10f, 10f,
				10f, 10f }, 0f));

		mPaintText = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaintText.setStyle(Paint.Style.FILL_AND_STROKE);
		mPaintText.setTextAlign(Paint.Align.LEFT);
		mPaintText.setTextSize(30f);
		mPaintText.setColor(Color.BLACK);
	}

	/**
	 * Must run after layout, since the steps divide the current width and height by the distance
	 * from first to target.
	 */
	public void setData(float target, float first, float last, String lastStr,
			boolean showLine, boolean movePerson, boolean locked) {

		mTarget = target;
		mFirst = first;
		mLast = last;
		mLastStr = lastStr;
		mShowLine = showLine;
		mMovePerson = movePerson;

		float tmpFirst = first;
		// An unset first value counts as zero for the distance.
		if (tmpFirst == -1) {
			tmpFirst = 0;
		}

		// First above target means values fall toward it, and each branch checks whether last has
		// passed the target in that direction. When locked, the bitmap is swapped for the other
		// bear drawable, and nothing here restores the first one.
		if (first > mTarget) {
			if (last < mTarget) {
				if (locked) {
					if (mPerson != null) {
						mPerson.recycle();
						mPerson = BitmapFactory.decodeResource(getResources(),
								R.drawable.target_bear1);
					}
				}
			}
		} else {
			if (last > mTarget) {
				if (locked) {
					if (mPerson != null) {
						mPerson.recycle();
						mPerson = BitmapFactory.decodeResource(getResources(),
								R.drawable.target_bear1);
					}
				}
			}
		}

		float paddingRight = GuiUtils.convertTypeValueToPixel(mContext, 50.0f,
				TypedValue.COMPLEX_UNIT_DIP);
		float paddingLeft = GuiUtils.convertTypeValueToPixel(mContext, 30.0f,
				TypedValue.COMPLEX_UNIT_DIP);
		float paddingBottom = GuiUtils.convertTypeValueToPixel(mContext, 35.0f,
				TypedValue.COMPLEX_UNIT_DIP);
		float personPaddingTop = GuiUtils.convertTypeValueToPixel(mContext,
				60.0f, TypedValue.COMPLEX_UNIT_DIP);
		// Calculate interval
		float diff = Math.abs(target - tmpFirst);
		// At density 1, with a 100 px wide bitmap, width 1000, target 60 and first 80, this gives
		// (1000 - 50 - 30 - 50) / 20 = 43.5 px per unit.
		xInterval = (getWidth() - paddingRight - paddingLeft - (mPerson
				.getWidth() / 2))
		/ diff;
		// At the target, the bitmap's top lands at personPaddingTop + 70 minus its own height.
		yInterval = (getHeight() - paddingBottom - 70.0f - personPaddingTop)
		/ diff;
		xOffset = paddingLeft + (mPerson.getWidth() / 2);
		yOffset = paddingBottom + mPerson.getHeight();

		mDrawView.invalidate();
	}

	public interface AfterUpdateTarget {
		public void xPosChanged(float newX);
	}

	private class DrawView extends View {

		public DrawView(Context context) {
			super(context);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);

			if (mPerson == null) {
				return;
			}

			if (mTarget == -1) {
				return;
			}

			float tmpFirst = mFirst;
			float tmpLast = mLast;
			if (tmpFirst == -1) {
				tmpFirst = 0f;
			}
			if (tmpLast == -1) {
				tmpLast = 0f;
			}

			// A last value past the target is clamped so the bitmap stops there, and the line is
			// hidden; mShowLine stays false until the next setData.
			if (tmpFirst > mTarget) {
				if (tmpLast < mTarget) {
					tmpLast = mTarget;
					mShowLine = false;
				}
			} else {
				if (tmpLast > mTarget) {
					tmpLast = mTarget;
					mShowLine = false;
				}
			}

			float x = xOffset;
			float y = getHeight() - yOffset;

			// Without movement the bitmap stays at its start position, and y is clamped so its top
			// never goes above the view.
			if (mMovePerson) {
				x = xOffset + xInterval * Math.abs(tmpLast - tmpFirst);
				y = (getHeight() - yOffset) - yInterval
						* Math.abs(tmpLast - tmpFirst);
				if (y < 0) {
					y = 0;
				}
			}

			canvas.drawBitmap(mPerson, x, y, null);

			if (mShowLine) {
				float personPaddingTop = GuiUtils.convertTypeValueToPixel(
						mContext, 60.0f, TypedValue.COMPLEX_UNIT_DIP);
				// The line runs from the bitmap's lower-right corner to the target's step
				// position, shifted right by the bitmap width, near the top padding.
				float startX = x + mPerson.getWidth();
				float startY = y + mPerson.getHeight();
				float endX = xOffset + xInterval
						* Math.abs(mTarget - tmpFirst) + mPerson.getWidth();
				float endY = personPaddingTop + mPerson.getHeight() - 15;
				canvas.drawLine(startX, startY, endX, endY, mPaintLine);
			}

			// Tests the raw last value, so a clamped last still gets its badge, and mLastStr must
			// then be non-null.
			if (mLast != -1) {
				// The badge is centred on the bitmap's right edge and sits right above it.
				float mvX = (x + mPerson.getWidth() - mValue.getWidth() / 2);
				float mvY = y - mValue.getHeight();
				canvas.drawBitmap(mValue, mvX, mvY, null);
				Rect bounds = new Rect();
				mPaintText.getTextBounds(mLastStr, 0, mLastStr.length(), bounds);
				int height = bounds.height();
				int width = bounds.width();
				float bx = mvX + (mValue.getWidth() - width) / 2;
				// Integer arithmetic puts the baseline two thirds down the spare height: a 60 px
				// badge with 21 px text gives 39 / 3 * 2 = 26.
				float by = mvY + (mValue.getHeight() - height) / 3 * 2;
				canvas.drawText(mLastStr, bx, by, mPaintText);
			}
		}

	}
}
