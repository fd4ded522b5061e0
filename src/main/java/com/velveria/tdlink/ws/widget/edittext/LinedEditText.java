/*
 * Draws ruled lines under the text of an EditText. Like AEditText, it reports a Back key release
 * to its listener before the keyboard handles it, and still passes the key on.
 */
package com.velveria.tdlink.ws.widget.edittext;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

/**
 * A ruled, multi-line note field that tells its listener when Back closes the keyboard.
 */
public class LinedEditText extends EditText {
	/**
	 * Shared by every line; setLineColor changes it and redraws.
	 */
	private final Paint mPaint = new Paint();
	private LinedEditTextListener mOnImeBack;

	public interface LinedEditTextListener {
		void onImeBack(LinedEditText ctrl, String text);
	}

	public LinedEditText(Context context) {
		super(context);
	}

	public LinedEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setLineColor(int color) {
		mPaint.setColor(color);
		invalidate();
	}

	public void setOnEditTextImeBackListener(LinedEditTextListener listener) {
		mOnImeBack = listener;
	}

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && mOnImeBack != null) {
			mOnImeBack.onImeBack(this, getText().toString());
		}
		return super.onKeyPreIme(keyCode, event);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int lineHeight = getLineHeight();
		// Draws one rule per line height, starting one line below the top padding, down to the
		// bottom edge, so empty space below the text is ruled too. For example, with padding 10
		// and line height 40 on a 130 px view, lines fall at 50 and 90.
		for (int y = getPaddingTop() + lineHeight; y < getHeight(); y += lineHeight) {
			canvas.drawLine(getPaddingLeft(), y, getWidth() - getPaddingRight(), y, mPaint);
		}
		// Called after the lines, so the text is painted over them.
		super.onDraw(canvas);
	}
}
