package com.velveria.interfaces;

/**
 * Receives the name of the meter the user chose to import.
 */
public interface OnManualImportClickListener {
	
	/**
	 * handle manual import of the given meter
	 * 
	 * @param meterName meter name
	 */
	void OnManualImportClicked(String meterName);

}
