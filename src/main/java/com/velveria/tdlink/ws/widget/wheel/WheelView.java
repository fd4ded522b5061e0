/*
 * Shows the current item in the middle row, with half the visible count of rows above and below
 * it. Any change of adapter, item, count or alignment removes all rows and builds them again, so
 * the wheel moves in whole-row jumps. It takes every touch from its rows. A drag past the touch
 * slop is a scroll, reported to the scrolling listeners when it starts and ends; a release without
 * a scroll is a tap on a row.
 */
package com.velveria.tdlink.ws.widget.wheel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

import com.velveria.tdlink.ws.constant.TDLinkEnum;
import com.velveria.tdlink.ws.widget.wheel.adapter.AbstractWheelTextAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A wheel of text items: it shows the visible items around the current one, which sits in the
 * middle row. Dragging up or down turns it one item per row height; a tap on a row makes that
 * item current and reports it to the clicking listeners.
 */
public class WheelView extends LinearLayout {
	private AbstractWheelTextAdapter mAdapter;
	private int mVisibleItems = 5;
	private int mCurrentItem;
	private int mGravity = Gravity.CENTER_HORIZONTAL;
	private String mCenterRectText;
	private final Paint mCenterPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * 40dp per row, used for layout, for turning drag distance into steps and for mapping a tap to
	 * a row.
	 */
	private final int mRowHeight;
	private final List<OnWheelClickedListener> mClickingListeners = new ArrayList<OnWheelClickedListener>();
	private final List<OnWheelScrollListener> mScrollingListeners = new ArrayList<OnWheelScrollListener>();
	private float mLastY;
	private float mDragged;
	private boolean mScrolling;

	public WheelView(Context context) {
		this(context, null);
	}

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		setWillNotDraw(false);
		mRowHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40,
				getResources().getDisplayMetrics());
		mCenterPaint.setColor(Color.DKGRAY);
	}

	public void setViewAdapter(AbstractWheelTextAdapter adapter) {
		mAdapter = adapter;
		mCurrentItem = 0;
		rebuild();
	}

	public AbstractWheelTextAdapter getViewAdapter() {
		return mAdapter;
	}

	public void setVisibleItems(int count) {
		mVisibleItems = count;
		rebuild();
	}

	public int getCurrentItem() {
		return mCurrentItem;
	}

	public void setCurrentItem(int index) {
		if (mAdapter == null || mAdapter.getItemsCount() == 0) {
			return;
		}
		// Clamped into range: with 7 items, -2 gives 0 and 9 gives 6. The call is ignored when
		// there is no adapter or no items.
		mCurrentItem = Math.max(0, Math.min(index, mAdapter.getItemsCount() - 1));
		rebuild();
	}

	public void setTextAlign(TDLinkEnum.Alignment alignment) {
		mGravity = alignment == TDLinkEnum.Alignment.Left ? Gravity.LEFT
				: alignment == TDLinkEnum.Alignment.Right ? Gravity.RIGHT : Gravity.CENTER_HORIZONTAL;
		rebuild();
	}

	/**
	 * A label drawn at the right end of the middle row, such as a unit.
	 */
	public void setCenterRectText(String text, int textSize) {
		mCenterRectText = text;
		mCenterPaint.setTextSize(textSize);
		invalidate();
	}

	public void addClickingListener(OnWheelClickedListener listener) {
		mClickingListeners.add(listener);
	}

	/**
	 * Returns the live list, which is how TeleHealthWheelButton avoids adding its listener twice.
	 */
	public List<OnWheelClickedListener> getClickingListeners() {
		return mClickingListeners;
	}

	public void addScrollingListener(OnWheelScrollListener listener) {
		mScrollingListeners.add(listener);
	}

	private void rebuild() {
		removeAllViews();
		if (mAdapter == null) {
			return;
		}
		// Builds the rows from current minus half the count to current plus half. With an even
		// count such as 4, half is 2 and five rows are built. Indices outside the items give null,
		// which is replaced by an empty view so the middle row stays in the middle.
		for (int i = mCurrentItem - mVisibleItems / 2; i <= mCurrentItem + mVisibleItems / 2; i++) {
			View row = mAdapter.getItem(i, null, this);
			LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, mRowHeight);
			lp.gravity = mGravity;
			addView(row != null ? row : new View(getContext()), lp);
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		// The top of the middle row: with 5 visible items and 40 px rows, the frame lines are at
		// 80 and 120.
		float top = (mVisibleItems / 2) * mRowHeight;
		canvas.drawLine(0, top, getWidth(), top, mCenterPaint);
		canvas.drawLine(0, top + mRowHeight, getWidth(), top + mRowHeight, mCenterPaint);
		if (mCenterRectText != null) {
			canvas.drawText(mCenterRectText, getWidth() - mCenterPaint.measureText(mCenterRectText) - mRowHeight / 4,
					top + (mRowHeight + mCenterPaint.getTextSize()) / 2, mCenterPaint);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// Taking every touch keeps row views from consuming them, so all gestures reach
		// onTouchEvent.
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mAdapter == null) {
			return false;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = event.getY();
			mDragged = 0;
			break;
		case MotionEvent.ACTION_MOVE:
			float dy = event.getY() - mLastY;
			mDragged += Math.abs(dy);
			// mDragged adds up absolute moves, so a back-and-forth wiggle can also pass the slop
			// and make a tap into a scroll.
			if (!mScrolling && mDragged > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
				mScrolling = true;
				for (OnWheelScrollListener listener : mScrollingListeners) {
					listener.onScrollingStarted(this);
				}
			}
			// Only whole rows count. A 95 px drag down with 40 px rows gives 2 steps: the item
			// moves 2 back and mLastY advances 80, so the remaining 15 px carries into the next
			// move.
			int steps = (int) (dy / mRowHeight);
			if (mScrolling && steps != 0) {
				setCurrentItem(mCurrentItem - steps);
				mLastY += steps * mRowHeight;
			}
			break;
		case MotionEvent.ACTION_UP:
			if (mScrolling) {
				mScrolling = false;
				for (OnWheelScrollListener listener : mScrollingListeners) {
					listener.onScrollingFinished(this);
				}
			} else {
				// Maps y to a row and the row to an item. With 5 visible rows, current item 3 and
				// 40 px rows, y 10 is row 0 and item 1. Padding rows outside the items do nothing.
				int index = mCurrentItem + (int) (event.getY() / mRowHeight) - mVisibleItems / 2;
				if (index >= 0 && index < mAdapter.getItemsCount()) {
					setCurrentItem(index);
					// Iterates over a copy, so a listener may add or remove listeners during the
					// call.
					for (OnWheelClickedListener listener : new ArrayList<OnWheelClickedListener>(mClickingListeners)) {
						listener.onItemClicked(this, index);
					}
				}
			}
			break;
		}
		return true;
	}
}
