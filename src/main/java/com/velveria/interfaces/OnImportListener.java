package com.velveria.interfaces;

import com.velveria.pclinklibrary.connection.AndroidBluetoothConnection;

/**
 * Host side of a meter import; an implementation may return null when no connection is held.
 */
public interface OnImportListener {
	
	/**
	 * get meter connection instance
	 * 
	 * @return meter connection instance
	 */
	AndroidBluetoothConnection getMeterConnection();
	
	/**
	 * handle after import finish
	 */
	void onImportFinished();
	
	/**
	 * handle after start import
	 */
	void onImportStarted();
	
	/**
	 * show alert dialog
	 */
	void onShowAlertDialog();

}
