package com.velveria.interfaces;

import android.os.Bundle;

/**
 * Switches fragments by tag; fromTag names the fragment being left.
 */
public interface OnChangeFragmentListener {
	
	/**
	 * change fragment
	 * 
	 * @param tag new fragment tag
	 * @param fromTag current fragment tag
	 * @param data new fragment data
	 * @param goBack whether go back current fragment 
	 */
	void changeFragment(String tag, String fromTag, Bundle data, boolean goBack);
}
