/*
 * Stops paging by touch while mSwipeLocked is set, by refusing both to take touches from its
 * children and to handle touches itself; unlocked, it behaves as a plain ViewPager.
 */
package com.velveria.tdlink.ws.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager whose swiping can be locked, while a page's wheel is being turned.
 */
public class HViewPager extends ViewPager {
	private boolean mSwipeLocked;

	public HViewPager(Context context) {
		super(context);
	}

	public HViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setSwipeLocked(boolean locked) {
		mSwipeLocked = locked;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// Returning false while locked leaves the whole gesture to the child under the finger.
		return !mSwipeLocked && super.onInterceptTouchEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return !mSwipeLocked && super.onTouchEvent(event);
	}
}
