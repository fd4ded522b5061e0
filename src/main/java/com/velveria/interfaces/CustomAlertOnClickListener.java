package com.velveria.interfaces;

import android.app.Dialog;
import android.view.View;

/**
 * Lets one listener serve several dialogs, told apart by their tag.
 */
public interface CustomAlertOnClickListener {
	
	/**
	 * OnClickListener of the CustomAlertDialog
	 * 
	 * @param locTag the tag of the dialog
	 * @param dialog the instance of the dialog
	 * @param v the view being clicked by user
	 */
	void onClick(String locTag, Dialog dialog, View v);
}
