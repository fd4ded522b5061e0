/*
 * Forwards every scroll position change and every touch to an optional ScrollViewListener, so
 * another view can follow this one's scrolling. The listener sees each touch before the
 * HorizontalScrollView does.
 */
package com.velveria.tdlink.ws.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

import com.velveria.interfaces.ScrollViewListener;

/**
 * A HorizontalScrollView that reports its scrolling and the touches on it to its listener; a
 * touch the listener takes is not scrolled.
 */
public class HScrollView extends HorizontalScrollView {
	private ScrollViewListener mScrollViewListener;

	public HScrollView(Context context) {
		super(context);
	}

	public HScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setScrollViewListener(ScrollViewListener scrollViewListener) {
		mScrollViewListener = scrollViewListener;
	}

	@Override
	protected void onScrollChanged(int x, int y, int oldx, int oldy) {
		super.onScrollChanged(x, y, oldx, oldy);
		// With no listener set, the view scrolls as a plain HorizontalScrollView.
		if (mScrollViewListener != null) {
			mScrollViewListener.onScrollChanged(this, x, y, oldx, oldy);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Returning true here ends handling, so that event neither scrolls nor flings the view.
		if (mScrollViewListener != null && mScrollViewListener.onTouch(this, ev)) {
			return true;
		}
		return super.onTouchEvent(ev);
	}
}
