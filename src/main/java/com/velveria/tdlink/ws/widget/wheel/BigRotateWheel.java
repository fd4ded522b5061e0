/*
 * Adds to RotateWheel a touch filter and an animated turn: animRotateView sets the new angle at
 * once and, when asked, spins the image there from the old position.
 */
package com.velveria.tdlink.ws.widget.wheel;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * The large wheel of the Data and History tabs: a RotateWheel that takes only the touches that
 * start inside its touch range (in its parent's coordinates), and can be turned with a spin.
 */
public class BigRotateWheel extends RotateWheel {
	private Rect mTouchRange;

	public BigRotateWheel(Context context) {
		super(context);
	}

	public BigRotateWheel(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BigRotateWheel(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setTouchRange(Rect rect) {
		mTouchRange = rect;
	}

	/**
	 * Turns the wheel by this many degrees, spinning there when asked.
	 */
	public void animRotateView(float degree, boolean animate) {
		rotateView(degree);
		if (animate) {
			// The spin starts at -degree from the new angle, which is the old one. For example,
			// turning by 30 from 0 sets 30 and animates from 0 to 30.
			spin(-degree);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only the DOWN is tested, so a touch that starts inside keeps all its later events even
		// if it leaves the range. Adding getLeft and getTop moves the point into the parent's
		// coordinates.
		if (event.getAction() == MotionEvent.ACTION_DOWN && mTouchRange != null
				&& !mTouchRange.contains((int) event.getX() + getLeft(), (int) event.getY() + getTop())) {
			return false;
		}
		return super.onTouchEvent(event);
	}
}
