/*
 * Keeps one angle in [0, 360) and draws the image rotated by it about its centre. A drag turns the
 * wheel by the change in the finger's angle around the centre, and each step goes through
 * rotateView, which normalises the angle, redraws and tells the listener. setInitDegree and
 * spinView change the angle without calling onRotateChanged.
 */
package com.velveria.tdlink.ws.widget.wheel;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import com.velveria.interfaces.RotateWheelListener;

/**
 * A wheel image the user turns by touch. Its angle is 0 at twelve o'clock and grows clockwise;
 * the listener hears of it when a turn starts, while it turns, when it ends, and after the
 * initial positioning.
 */
public class RotateWheel extends ImageView {
	private RotateWheelListener mListener;
	private float mCurrentDegree;
	/**
	 * The finger's angle at the previous event, so each MOVE turns by the change since the last
	 * event, not since the DOWN.
	 */
	private float mLastTouchDegree;
	private boolean mLocked;
	private boolean mScrollingEnabled = true;

	public RotateWheel(Context context) {
		super(context);
	}

	public RotateWheel(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RotateWheel(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setRotateWheelListener(RotateWheelListener listener) {
		mListener = listener;
	}

	public void setLocked(boolean locked) {
		mLocked = locked;
	}

	public boolean isLocked() {
		return mLocked;
	}

	public void setScrollingEnabled(boolean enabled) {
		mScrollingEnabled = enabled;
	}

	public float getCurrentDegree() {
		return mCurrentDegree;
	}

	public void setInitDegree(float degree) {
		mCurrentDegree = normalize(degree);
		invalidate();
		if (mListener != null) {
			mListener.afterSetInitDegree(mCurrentDegree);
		}
	}

	/**
	 * Turns by minus the current angle, back to 0, and tells the listener as any turn does.
	 */
	public void resetDegree() {
		rotateView(-mCurrentDegree);
	}

	/**
	 * Turns the wheel by this many degrees.
	 */
	public void rotateView(float degree) {
		mCurrentDegree = normalize(mCurrentDegree + degree);
		invalidate();
		if (mListener != null) {
			mListener.onRotateChanged(mCurrentDegree);
		}
	}

	/**
	 * Turns the wheel by the angle from one degree to the other, as a one-second spin; the listener
	 * is not told, as the wheel only settles where its owner puts it.
	 */
	public void spinView(float fromDegrees, float toDegrees) {
		// The angle jumps at once, then spin animates the image from the old position. For
		// example, going from 10 to 40 adds 30 and spins from -30 back to 0.
		mCurrentDegree = normalize(mCurrentDegree + toDegrees - fromDegrees);
		invalidate();
		spin(fromDegrees - toDegrees);
	}

	/**
	 * A one-second spin of the image from this many degrees away to where the wheel stands.
	 */
	protected void spin(float fromDegrees) {
		RotateAnimation animation = new RotateAnimation(fromDegrees, 0,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		animation.setInterpolator(new LinearInterpolator());
		animation.setDuration(1000);
		startAnimation(animation);
	}

	public void refreshImage(int degree) {
		invalidate();
	}

	public void onDestroy() {
		mListener = null;
		clearAnimation();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.save();
		// Rotates the canvas, not the view, so the view's bounds and touch area stay unrotated.
		canvas.rotate(mCurrentDegree, getWidth() / 2f, getHeight() / 2f);
		super.onDraw(canvas);
		canvas.restore();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!mScrollingEnabled) {
			return false;
		}
		// atan2(dx, -dy) gives 0 at twelve o'clock and 90 at three, matching the wheel's angle; a
		// touch straight right of the centre gives 90.
		float touchDegree = (float) Math.toDegrees(Math.atan2(event.getX() - getWidth() / 2f,
				getHeight() / 2f - event.getY()));
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastTouchDegree = touchDegree;
			if (mListener != null) {
				mListener.onRotateStart(mCurrentDegree);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			float delta = touchDegree - mLastTouchDegree;
			mLastTouchDegree = touchDegree;
			// atan2 jumps between 180 and -180 at six o'clock. Folding the delta turns a step from
			// 170 to -170 into +20 rather than -340.
			rotateView(delta > 180 ? delta - 360 : delta < -180 ? delta + 360 : delta);
			break;
		case MotionEvent.ACTION_UP:
			if (mListener != null) {
				mListener.onRotateFinish(mCurrentDegree);
			}
			break;
		}
		// All touches are consumed while scrolling is enabled, so MOVE and UP keep arriving.
		return true;
	}

	private static float normalize(float degree) {
		// Java's % keeps the sign, so this adds 360 and reduces again: -30 becomes 330, and 370
		// becomes 10.
		return ((degree % 360) + 360) % 360;
	}
}
