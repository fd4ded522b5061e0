/*
 * Infers the keyboard's state from this layout's size changes, which happen when the window is
 * resized for the soft keyboard. It keeps no state of its own, so each qualifying change is
 * reported on its own.
 */
package com.velveria.tdlink.ws.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * A RelativeLayout that tells its listener when the keyboard shows (it shrinks by more than a
 * quarter of its height) or hides (it grows back).
 */
public class KeyboardAwareRelativeLayout extends RelativeLayout {
	public static final int KEYBOARD_STATE_SHOW = -3;
	public static final int KEYBOARD_STATE_HIDE = -2;

	private OnKeyboardStateChangedListener mListener;

	public interface OnKeyboardStateChangedListener {
		void onKeyboardStateChanged(int keyboardShowStatus);
	}

	public KeyboardAwareRelativeLayout(Context context) {
		super(context);
	}

	public KeyboardAwareRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnKeyboardStateChangedListener(OnKeyboardStateChangedListener listener) {
		mListener = listener;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Skips the first layout (oldh is 0) and any change of width, such as a rotation. For
		// example, going from 1000 to 600 px changes by 400, which is more than 1000 / 4 = 250, so
		// it reports SHOW; going from 1000 to 900 is ignored.
		if (mListener != null && oldh > 0 && w == oldw && Math.abs(h - oldh) > Math.max(h, oldh) / 4) {
			mListener.onKeyboardStateChanged(h < oldh ? KEYBOARD_STATE_SHOW : KEYBOARD_STATE_HIDE);
		}
	}
}
