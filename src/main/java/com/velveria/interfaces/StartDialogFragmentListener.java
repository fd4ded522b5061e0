package com.velveria.interfaces;

/**
 * Single callback fired once the user completes a setting step.
 */
public interface StartDialogFragmentListener {
	
	/**
	 * handle after setting is completed
	 */
	void onSettingCompleted();
}
