/*
 * Animates a view along a circle and turns it by the angle it has swept. initialize fixes the
 * circle's centre from the view's position and padding. applyTransformation maps interpolated time
 * to currentUnit steps of 360/count degrees past startDegree, then translates the view and rotates
 * it about its middle. The last pose is cached so that a frame at time zero repeats it.
 */
package com.velveria.tdlink.ws.view;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class AlongCircleImage extends Animation {
	private View view;
	private float r;
	private float cx;
	private float cy;
	private int padding;
	private int count;
	private float prevDx;
	private float prevDy;
	private int mDegree;
	private int mPrevDegree;
	private int startDegree;
	private float currentUnit;
	
	public AlongCircleImage(View view, float r, int count, float currentUnit, int startDegree, int padding){
		this.view = view;
		this.r = r;
		this.count = count;
		this.currentUnit = currentUnit;
		this.startDegree = startDegree;
		this.padding = padding;
	}
	
	public boolean willChangeBounds() {
		return true;
	}

	/**
	 * The centre is the view's left or top plus padding plus half the inner size: width 100 and
	 * padding 10 give cxImage 40, so cx = left + 50.
	 */
	public void initialize(int width, int height, int parentWidth, int parentHeight) {
		int cxImage = (width - padding * 2) / 2;
		int cyImage = (height - padding * 2) / 2;
		cx = view.getLeft() + padding + cxImage;
		cy = view.getTop() + padding + cyImage;
	}
	
	// interpolatedTime 為0~1 代表的是變化比例
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		if(interpolatedTime == 0){
			t.getMatrix().setTranslate(prevDx, prevDy);
			t.getMatrix().preRotate(mPrevDegree,view.getWidth()/2, view.getHeight()/2);
		}else if(count > 0){
			float degree;
			// 360 / count is integer division, so count 7 gives 51 degrees per unit. A currentUnit
			// of 0 keeps the angle at startDegree.
			degree = interpolatedTime * (currentUnit != 0 ? (360 / count) * currentUnit : 0);//取的度數
			degree += startDegree;
			degree %= 360;
			float rads = (float) Math.toRadians(degree);
			// degree has already wrapped, so this can go negative: startDegree 300 and a 90 degree
			// sweep give 30 - 300 = -270, which is the same visual turn as 90.
			mDegree = ((int) (degree - startDegree))%360;
			float x = (float) (cx + r * Math.cos(rads));
	        float y = (float) (cy + r * Math.sin(rads));
	        // This is the offset from the centre, so every frame, a redraw after the end included,
	        // puts the view at the same place for the same time.
	        float dx = cx - x;
	        float dy = cy - y;
	        prevDx = dx;
	        prevDy = dy;
	        mPrevDegree = mDegree;
	        t.getMatrix().setTranslate(dx, dy);
	        t.getMatrix().preRotate(mDegree, view.getWidth()/2, view.getHeight()/2);
		}
	}
	
	public void setCurrentUnit(float currentUnit){
		this.currentUnit = currentUnit;
	}

}
