/*
 * Forwards a Back key release, with the current text, to an optional listener before the IME
 * handles it. The event still goes on to EditText, so the keyboard closes as usual.
 */
package com.velveria.tdlink.ws.widget.edittext;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

/**
 * An EditText that tells its listener when Back closes the keyboard, with the text it holds.
 */
public class AEditText extends EditText {
	private AEditTextListener mOnImeBack;

	public interface AEditTextListener {
		void onImeBack(AEditText ctrl, String text);
	}

	public AEditText(Context context) {
		super(context);
	}

	public AEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setOnEditTextImeBackListener(AEditTextListener listener) {
		mOnImeBack = listener;
	}

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		// Only ACTION_UP is reported, so one press of Back gives one call rather than two.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && mOnImeBack != null) {
			mOnImeBack.onImeBack(this, getText().toString());
		}
		return super.onKeyPreIme(keyCode, event);
	}
}
