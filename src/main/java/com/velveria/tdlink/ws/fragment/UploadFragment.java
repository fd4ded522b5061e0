/*
 * Shows a full-screen, non-cancellable progress screen while UploadRecordService uploads records,
 * then reports the outcome in a dialog with a single OK button. On start it registers a local
 * broadcast receiver for the upload actions. Then it does one of two things: it binds the service,
 * which starts the upload once connected and notifies the host activity, or, if the service's last
 * state already marks the end, it shows the last message at once. UploadReceiver maps each action
 * to two choices: whether the progress text stays visible and whether a dialog pops up. Progress
 * is shared through static flags and messages on UploadRecordService and UploadActivity. The host
 * activity must implement OnUploadListener.
 */
package com.velveria.tdlink.ws.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velveria.interfaces.OnUploadListener;
import com.velveria.tdlink.ws.R;
import com.velveria.tdlink.ws.UploadActivity;
import com.velveria.tdlink.ws.UploadRecordService;
import com.velveria.tdlink.ws.util.GuiUtils;

public class UploadFragment extends FullScreenDialogFragmentBase {

	private static final String TAG = "UploadFragment";

	/**
	 * Each of these actions is added to the filter in registerUploadReciver, and UploadReceiver
	 * decides per action how the screen reacts.
	 */
	public static final String INTENT_UPLOADING = "com.velveria.tdlink.ws.UPLOADING";
	public static final String INTENT_ONE_RECORD_UPLOAD_DONE = "com.velveria.tdlink.ws.ONE_RECORD_UPLOAD_DONE";
	public static final String INTENT_UPLOAD_DONE = "com.velveria.tdlink.ws.UPLOAD_DONE";
	public static final String INTENT_NO_RECORD_TO_UPLOAD = "com.velveria.tdlink.ws.NO_RECORD_TO_UPLOAD";
	public static final String INTENT_UPLOAD_FAIL = "com.velveria.tdlink.ws.UPLOAD_FAIL"; // Upload error
	public static final String INTENT_NO_INTERNET = "com.velveria.tdlink.ws.NO_INTERNET";
	public static final String INTENT_UPLOAD_PARAMS_ERROR = "com.velveria.tdlink.ws.UPLOAD_PARAMS_ERROR";
	public static final String INTENT_UPLOAD_EXCEPTION = "com.velveria.tdlink.ws.UPLOAD_EXCEPTION";
	public static final String INTENT_KEEP_SCREEN_ON = "com.velveria.tdlink.ws.KEEP_SCREEN_ON";
	public static final String INTENT_FINISH_UPLOAD = "com.velveria.tdlink.ws.FINISH_UPLOAD";
	public static final String INTENT_CONNECT_FAIL = "com.velveria.tdlink.ws.CONNECT_FAIL";

	/**
	 * Dialog fragment for Fragment UploadFragment used
	 */
	public static class AlertDialogFragment extends DialogFragment {

		/**
		 * Host activity, set in onAttach; pressing OK reports to it through onUploadFinished.
		 */
		OnUploadListener mCallBack;

		private String mMessage;

		/**
		 * The message is kept in the arguments under "MESSAGE" so it survives re-creation of the
		 * fragment; onCreate reads it back from there.
		 */
		static AlertDialogFragment newInstance(String message) {
			AlertDialogFragment f = new AlertDialogFragment();

			Bundle args = new Bundle();
			args.putString("MESSAGE", message);

			f.setArguments(args);

			return f;
		}

		/*
		 * (non-Javadoc)
		 * @see android.support.v4.app.DialogFragment#onAttach(android.app.Activity)
		 */
		@Override
		public void onAttach(Activity activity) {
			super.onAttach(activity);

			try {
				// An activity that lacks OnUploadListener fails here at attach time, with the
				// interface name in the message, rather than later when OK is pressed.
				mCallBack = (OnUploadListener)activity;
			}
			catch (ClassCastException e) {
				throw new ClassCastException(activity.toString() + " must implement " + OnUploadListener.class.getName());
			}
		}

		/*
		 * (non-Javadoc)
		 * @see android.support.v4.app.DialogFragment#onCreate(android.os.Bundle)
		 */
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			mMessage = getArguments().getString("MESSAGE");

			// Non-cancellable here and again in the builder, so back or an outside touch cannot
			// close the dialog; OK is the only way out.
			setCancelable(false);
		}

		/*
		 * (non-Javadoc)
		 * @see android.support.v4.app.DialogFragment#onCreateDialog(android.os.Bundle)
		 */
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.data_upload)
				.setMessage(mMessage)
				.setCancelable(false)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int id) {
						mCallBack.onUploadFinished();
					}
				});

			return builder.create();
		}

	}

	public static UploadFragment newInstance() {
		return new UploadFragment();
	}

	private OnUploadListener mCallBack;
	private ImageView mImportCircle;
	private TextView mProcessDescription;
	private RelativeLayout mRootView;
	private BroadcastReceiver mUploadReceiver;
	/**
	 * Set only in onServiceConnected; unbindService checks it for null so that an instance never
	 * connected does not unbind.
	 */
	private UploadRecordService mUploadRecordervice;

	/**
	 * Consume every key except "HOME" and "POWER".
	 */
	private View.OnKeyListener mRootViewKeyResponseOnKeyListener = new View.OnKeyListener() {

		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			// Returning true consumes the key, so back and other keys cannot leave the upload
			// screen; HOME and POWER return false and are passed on.
			boolean isInterceptEvent = true;

			if (keyCode == KeyEvent.KEYCODE_HOME ||
				keyCode == KeyEvent.KEYCODE_POWER) {

				isInterceptEvent = false;
			}

			return isInterceptEvent;
		}
	};

	private ServiceConnection mUploadRecordServiceConnection = new ServiceConnection() {

		/*
		 * (non-Javadoc)
		 * @see android.content.ServiceConnection#onServiceConnected(android.content.ComponentName, android.os.IBinder)
		 */
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Marks the service as bound and clears sAutoUpload. It then hands this connection to
			// the service, starts the upload and tells the host activity through onUploadStarted.
			UploadRecordService.UploadBinder binder = (UploadRecordService.UploadBinder) service;
			mUploadRecordervice = binder.getService();
			UploadRecordService.sBound = true;
			UploadRecordService.sAutoUpload = false;
			
			if (UploadRecordService.sBound) {
				mUploadRecordervice.setUploadRecordServiceConnection(this);
				mUploadRecordervice.startUpload();
				mCallBack.onUploadStarted();
			}
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.content.ServiceConnection#onServiceDisconnected(android.content.ComponentName)
		 */
		@Override
		public void onServiceDisconnected(ComponentName className) {

			// Resets the shared flags so a later onStart binds again, and stops listening, since
			// no more broadcasts are expected from this binding.
			UploadRecordService.sBound = false;
			UploadActivity.sStartUpload = false;
			UploadRecordService.sAutoUpload = false;
			
			unregisterUploadReciver();
		}
	};
	public UploadFragment() {

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.support.v4.app.Fragment#onAttach(android.app.Activity)
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			mCallBack = (OnUploadListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement " + OnUploadListener.class.getName());
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.support.v4.app.Fragment#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setCancelable(false);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		// findViews must run before setViews and setListeners, because both use the fields it
		// fills.
		View view = inflater.inflate(R.layout.upload_record, container, false);
		findViews(view);
		setViews();
		setListeners();

		return view;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.support.v4.app.Fragment#onStart()
	 */
	@Override
	public void onStart() {
		super.onStart();
		
		// Registered before binding so that broadcasts sent as soon as the upload starts are
		// already caught.
		registerUploadReciver();

		// Binds and spins only while the upload has not ended. If sLastState is 10, or
		// sLastMessage equals the upload_message_upload_successful string, it unbinds instead and
		// shows that last message in the dialog.
		if (UploadRecordService.sLastState != 10 &&
			!getString(R.string.upload_message_upload_successful).equals(UploadRecordService.sLastMessage)) {
			
			bindService();
			mImportCircle.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.rotate_self));
		}
		else {
			unbindService();
			showAlertDialog(UploadRecordService.sLastMessage);
		}

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.support.v4.app.Fragment#onStop()
	 */
	@Override
	public void onStop() {
		super.onStop();
		
		// onStart may show the dialog again from sLastMessage, so dismissing it here keeps a
		// second copy from stacking on top after a restart.
		GuiUtils.dismissDialogFragment(getChildFragmentManager(), "FRAGMENT_ALERT_DIALOG");

		// pause rotate
		mImportCircle.clearAnimation();
		
		// Broadcasts sent while stopped are not received; onStart catches up by reading the
		// service's static state instead.
		unregisterUploadReciver();
	}

	private void bindService() {
		// A set sBound means a binding already exists, so a repeated onStart does not bind a
		// second time.
		if (!UploadRecordService.sBound) {
			Intent intent = new Intent(getActivity(), UploadRecordService.class);
			
			/*
			 * Bind through the application context so the binding is not tied to the activity.
			 * BIND_AUTO_CREATE creates the service if it does not exist yet.
			 */
			getActivity().getApplicationContext().bindService(intent, mUploadRecordServiceConnection, Context.BIND_AUTO_CREATE);
		}
	}

	/**
	 * <p>
	 * Find views.
	 * 
	 * @param view
	 */
	private void findViews(View view) {
		mRootView = (RelativeLayout) view.findViewById(R.id.root_layout);
		mImportCircle = (ImageView) view.findViewById(R.id.import_circle);
		mProcessDescription = (TextView) view.findViewById(R.id.process_description);
	}

	private void registerUploadReciver() {
		// A fresh receiver is made on each call; unregisterUploadReciver nulls the field, which
		// keeps register and unregister paired.
		mUploadReceiver = new UploadReceiver();

		IntentFilter filter = new IntentFilter();
		filter.addAction(INTENT_UPLOADING);
		filter.addAction(INTENT_ONE_RECORD_UPLOAD_DONE);
		filter.addAction(INTENT_UPLOAD_DONE);
		filter.addAction(INTENT_UPLOAD_FAIL);
		filter.addAction(INTENT_NO_RECORD_TO_UPLOAD);
		filter.addAction(INTENT_NO_INTERNET);
		filter.addAction(INTENT_UPLOAD_PARAMS_ERROR);
		filter.addAction(INTENT_UPLOAD_EXCEPTION);
		filter.addAction(INTENT_KEEP_SCREEN_ON);
		filter.addAction(INTENT_FINISH_UPLOAD);
		filter.addAction(INTENT_CONNECT_FAIL);

		// Through LocalBroadcastManager, only broadcasts sent in this app process via the same
		// manager reach the receiver.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mUploadReceiver, filter);
	}

	/**
	 * Consume all keys on the root view except:
	 * <ul>
	 * <li>Home key.
	 * <li>Power key.
	 */
	private void setListeners() {
		mRootView.setOnKeyListener(mRootViewKeyResponseOnKeyListener);
	}

	/**
	 * Set views.
	 */
	private void setViews() {
		// Focusable in touch mode and focused, so the root view receives key events and its key
		// listener can consume them.
		mRootView.setFocusableInTouchMode(true);
		mRootView.requestFocus();

		mProcessDescription.setVisibility(View.VISIBLE);
		// Starts with the service's last message, so a re-created screen shows the current
		// progress text before any new broadcast arrives.
		mProcessDescription.setText(UploadRecordService.sLastMessage);
	}

	private void showAlertDialog(String message) {
		// Tells the activity first, stops the spinner and hides the progress text, then adds the
		// dialog under the tag that onStop dismisses.
		mCallBack.onShowAlertDialog();

		// pause rotate
		mImportCircle.clearAnimation();

		mProcessDescription.setVisibility(View.INVISIBLE);

		// pop up the alert dialog
		DialogFragment alertDialogFragment = AlertDialogFragment.newInstance(message);
		alertDialogFragment.show(getChildFragmentManager(), "FRAGMENT_ALERT_DIALOG");
	}

	/**
	 * <p>
	 * To unbind service.
	 */
	private void unbindService() {
		// Unbinds only when the flag is set and this instance holds the service. unbindService
		// does not trigger onServiceDisconnected, so the flags are cleared here by hand.
		if (UploadRecordService.sBound && mUploadRecordervice != null) {
			getActivity().getApplicationContext().unbindService(mUploadRecordServiceConnection);
			UploadRecordService.sBound = false;
			UploadRecordService.sAutoUpload = false;
		}
	}

	private void unregisterUploadReciver() {
		// This is called from both onStop and onServiceDisconnected. The null check turns the
		// second call into a no-op.
		if (mUploadReceiver != null) {
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mUploadReceiver);

			mUploadReceiver = null;
		}
	}

	public class UploadReceiver extends BroadcastReceiver {
		/*
		 * (non-Javadoc)
		 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean isShowProgressDescription = false;
			boolean isShowDialog = false;

			// A single extra, "UPLOAD_MESSAGE", feeds both the progress text and the dialog.
			String message = intent.getExtras().getString("UPLOAD_MESSAGE");

			// Broadcasts that arrive while the fragment is not visible are ignored completely,
			// including FINISH_UPLOAD's unbind.
			if (isVisible()) {
				// Progress actions keep the text visible with no dialog; done and fail show both;
				// error actions hide the text and show a dialog. For UPLOAD_DONE, the text is
				// first made visible and set, then showAlertDialog hides it again, so only the
				// dialog stays on screen.
				if (action.equals(INTENT_UPLOADING)) {
					isShowProgressDescription = true;
					isShowDialog = false;
				}
				else if (action.equals(INTENT_ONE_RECORD_UPLOAD_DONE)) {
					isShowProgressDescription = true;
					isShowDialog = false;
				}
				else if (action.equals(INTENT_UPLOAD_DONE)) {
					isShowProgressDescription = true;
					isShowDialog = true;
				}
				else if (action.equals(INTENT_UPLOAD_FAIL)) {
					isShowProgressDescription = true;
					isShowDialog = true;
				}
				else if (action.equals(INTENT_NO_RECORD_TO_UPLOAD)) {
					isShowProgressDescription = false;
					isShowDialog = true;
				}
				else if (action.equals(INTENT_UPLOAD_PARAMS_ERROR)) {
					isShowProgressDescription = false;
					isShowDialog = true;
				}
				else if (action.equals(INTENT_UPLOAD_EXCEPTION)) {
					isShowProgressDescription = false;
					isShowDialog = true;
				}
				else if (action.equals(INTENT_NO_INTERNET)) {
					isShowProgressDescription = false;
					isShowDialog = true;
				}
				else if (action.equals(INTENT_KEEP_SCREEN_ON)) {
					isShowProgressDescription = false;
					isShowDialog = false;
				}
				else if (action.equals(INTENT_FINISH_UPLOAD)) {
					isShowProgressDescription = false;
					isShowDialog = false;
					// Only FINISH_UPLOAD releases the service binding, and it shows no dialog.
					unbindService();
				}
				else if (action.equals(INTENT_CONNECT_FAIL)) {
					isShowProgressDescription = false;
					isShowDialog = true;
				}

				// Handle process description.
				if (isShowProgressDescription) {
					if (mProcessDescription.getVisibility() != View.VISIBLE) {
						mProcessDescription.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (mProcessDescription.getVisibility() != View.INVISIBLE) {
						mProcessDescription.setVisibility(View.INVISIBLE);
					}
				}
				// The text is set for every action, even when hidden, so it is already current
				// when it is next shown.
				mProcessDescription.setText(message);

				// Handle dialog.
				if (isShowDialog) {
					showAlertDialog(message);
				}
			}
		}
	}
}
