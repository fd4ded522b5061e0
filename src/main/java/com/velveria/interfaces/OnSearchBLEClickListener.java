package com.velveria.interfaces;

import android.bluetooth.BluetoothDevice;

/**
 * Receives the Bluetooth device the user picked.
 */
public interface OnSearchBLEClickListener {
	
	/**
	 * set select BLE device information
	 * 
	 * @param bt BLE device information
	 */
	void OnSearchBLEClicked(BluetoothDevice bt);
}
