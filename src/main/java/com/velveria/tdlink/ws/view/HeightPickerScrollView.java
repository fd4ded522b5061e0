/*
 * A horizontal scroll view that reports scroll changes and finger-up events to an optional
 * ScrollViewListener. It can be locked with setScrollingEnabled, which makes it stop intercepting
 * touches and decline new gestures.
 */
package com.velveria.tdlink.ws.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

import com.velveria.interfaces.ScrollViewListener;

public class HeightPickerScrollView extends HorizontalScrollView {

	private ScrollViewListener scrollViewListener = null;
	private boolean scrollable = true;

	public HeightPickerScrollView(Context context) {
		super(context);
	}

	public HeightPickerScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public HeightPickerScrollView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onScrollChanged(int x, int y, int oldx, int oldy) {
		super.onScrollChanged(x, y, oldx, oldy);
		if (scrollViewListener != null) {
			scrollViewListener.onScrollChanged(this, x, y, oldx, oldy);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		int action = ev.getAction();
		boolean result = true;
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			if (scrollable) {
				return super.onTouchEvent(ev);
			}
			// When locked, the down event is declined with false, so the rest of that gesture is
			// not delivered here.
			result = scrollable;
			break;

		case MotionEvent.ACTION_UP:
			if (scrollable && scrollViewListener != null) {
				scrollViewListener.onTouch(this, ev);
			}
			// Up is never passed to the base class, so its own release handling, such as starting
			// a fling, does not run, and the event is reported as unhandled.
			result = false;
			break;
		default:
			return super.onTouchEvent(ev);
		}
		return result;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (!scrollable) {
			return false;
		}
		return super.onInterceptTouchEvent(ev);
	}

	public void setScrollViewListener(ScrollViewListener scrollViewListener) {
		this.scrollViewListener = scrollViewListener;
	}

	public void setScrollingEnabled(boolean enabled) {
		scrollable = enabled;
	}

	public boolean isScrollable() {
		return scrollable;
	}
}
