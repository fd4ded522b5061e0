package com.velveria.interfaces;

/**
 * Upload callbacks, matching OnImportListener but without a connection getter.
 */
public interface OnUploadListener {
	
	/**
	 * handle after start upload
	 */
	void onUploadStarted();
	
	/**
	 * handle after finish upload
	 */
	void onUploadFinished();
	
	/**
	 * show alert dialog
	 */
	void onShowAlertDialog();
}
