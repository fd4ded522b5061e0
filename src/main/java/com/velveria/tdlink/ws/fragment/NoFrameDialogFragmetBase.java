/*
 * Subclasses get a dialog fragment with no title and the Theme_NoBorderDialog theme, set in
 * onCreate before any dialog is built.
 */
package com.velveria.tdlink.ws.fragment;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.velveria.tdlink.ws.R;

/**
 * A dialog without a frame or title, over the screen it is shown on.
 */
public class NoFrameDialogFragmetBase extends DialogFragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Theme_NoBorderDialog);
	}
}
