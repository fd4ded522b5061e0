/*
 * Callback contract that receives a view's scroll changes, with new and previous x/y offsets, and
 * its touch events.
 */
package com.velveria.interfaces;

import android.view.MotionEvent;
import android.view.View;

public interface ScrollViewListener {
	  
    void onScrollChanged(View scrollView, int x, int y, int oldx, int oldy);
    
    boolean onTouch(View v, MotionEvent event);
}
