/*
 * Shows a full-screen dialog with an animated progress bar that only a tap on its root view ends.
 * newInstance attaches the listener that is told of the tap; the listener is held only in a field,
 * not in the fragment's arguments.
 */
package com.velveria.tdlink.ws.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.velveria.tdlink.ws.R;
import com.velveria.tdlink.ws.fragment.FullScreenDialogFragmentBase;

public class RecordAnimView extends FullScreenDialogFragmentBase {
	public static final String Tag = RecordAnimView.class.getSimpleName();

	public static RecordAnimView newInstance(
			RecordAnimViewListener handler) {
		RecordAnimView f = new RecordAnimView();
		f.mHandler = handler;
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Back presses and outside touches do not close the dialog.
		setCancelable(false);
	}

	public interface RecordAnimViewListener {
		void onFinished();
	}

	private RecordAnimViewListener mHandler;
	private ProgressBar mProgress;
	private RelativeLayout mRoot;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		final View view = inflater.inflate(R.layout.record_anim, container,
				false);

		// Views must be found before setListeners, which uses mRoot.
		findViews(view);
		
		setListeners();
		
		mProgress.setIndeterminate(false);
		// The same animation drawable serves both the determinate and the indeterminate modes,
		// with determinate mode turned on.
		mProgress.setProgressDrawable(getResources().getDrawable(
				R.anim.anim_record));
		mProgress.setIndeterminateDrawable(getResources().getDrawable(
				R.anim.anim_record));
		mProgress.setMinimumHeight(20);

		return view;
	}

	private void findViews(View view) {
		mRoot = (RelativeLayout) view.findViewById(R.id.root);
		mProgress = (ProgressBar) view.findViewById(R.id.pb);
	}

	private void setListeners() {
		mRoot.setOnClickListener(mOnClickListener);
	}

	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The dialog does not dismiss itself; the listener must close it. One that the system
			// recreated has no listener, so it closes itself.
			if (mHandler != null) {
				mHandler.onFinished();
			} else {
				dismiss();
			}
		}
	};

}
