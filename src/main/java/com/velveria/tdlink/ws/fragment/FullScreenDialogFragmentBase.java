/*
 * Dialog fragment base that, on creation, drops the title and applies the full-screen dialog theme
 * before any dialog is built.
 */
package com.velveria.tdlink.ws.fragment;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.velveria.tdlink.ws.R;

public class FullScreenDialogFragmentBase extends DialogFragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);

	    setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Theme_FullScreenDialog);
	}
}
