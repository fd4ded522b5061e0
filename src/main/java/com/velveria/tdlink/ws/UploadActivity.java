/*
 * Hosts UploadFragment and keeps the screen on while it works. It clears UploadRecordService's
 * static progress when the upload ends, then brings TDLinkActivity back and finishes itself.
 */
package com.velveria.tdlink.ws;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.WindowManager;

import com.velveria.interfaces.OnUploadListener;
import com.velveria.tdlink.ws.fragment.UploadFragment;

/**
 * Holds UploadFragment while the readings are uploaded, and returns to TDLinkActivity when the
 * user closes the last alert.
 */
public class UploadActivity extends FragmentActivity implements OnUploadListener {

	/**
	 * True from onUploadStarted until onUploadFinished.
	 */
	public static boolean sStartUpload = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.fragment_stack);
		// Cleared again in onStop and when an alert dialog is shown.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// After recreation the fragment manager already holds the fragment, so it is attached
		// again rather than added a second time.
		Fragment frag = getSupportFragmentManager().findFragmentByTag("FRAGMENT_UPLOAD_DIALOG");
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		if (frag == null) {
			ft.add(R.id.fragment_stack, UploadFragment.newInstance(), "FRAGMENT_UPLOAD_DIALOG");
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		} else {
			ft.attach(frag);
		}
		ft.commit();
	}

	@Override
	public void onUploadStarted() {
		sStartUpload = true;
	}

	@Override
	public void onUploadFinished() {
		sStartUpload = false;
		// Reset, so the next UploadFragment does not find the finished state of this upload.
		UploadRecordService.sLastState = 0;
		UploadRecordService.sLastMessage = "";

		Intent i = new Intent(this, TDLinkActivity.class);
		// Brings the existing TDLinkActivity forward; finish then removes this activity.
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
		startActivity(i);
		finish();
	}

	@Override
	public void onShowAlertDialog() {
		clearKeepScreenOnFlag();
	}

	@Override
	public void onStop() {
		super.onStop();
		clearKeepScreenOnFlag();
	}

	private void clearKeepScreenOnFlag() {
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
}
