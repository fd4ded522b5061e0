/*
 * Finds paired Bluetooth meters on a background thread, then either forwards a single meter's
 * address straight to the hosting activity or lists several meters for the user to pick. The first
 * show() call only starts the search. SearchPairedMeterThread filters the paired devices and posts
 * its outcome to PairedMeterHandler on the thread that built the dialog. The handler runs a
 * spinner and alert fragments. On success it sets getPairedMeter and calls show() again, which
 * this time displays the dialog before initValue fills the list.
 */
package com.velveria.tdlink.ws.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ListView;

import com.velveria.interfaces.OnManualImportClickListener;
import com.velveria.pclinklibrary.android.bluetooth.util.BluetoothUtil;
import com.velveria.pclinklibrary.exceptions.NotSupportBluetoothException;
import com.velveria.tdlink.ws.R;
import com.velveria.tdlink.ws.TDLinkActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Shows a list of paired Bluetooth devices and hands the picked address to the hosting activity,
 * which must implement OnManualImportClickListener. Rows map one-to-one to mPairedDevices, the
 * paired meters, by position.
 */
public class ListViewDialog extends Dialog {

	private FragmentActivity mActivity;
	/**
	 * Set by the handler just before its second show() call so that call displays the dialog
	 * instead of searching again. show() clears it each time.
	 */
	public boolean getPairedMeter;
	/**
	 * Filled by the search thread with only the accepted meters, in the same order as the
	 * name/address strings it posts. Row positions index into it.
	 */
	private List<BluetoothDevice> mPairedDevices;

	/**
	 * Cleared by stopSearchPairedMeterThread so the next search builds a fresh Thread, since a
	 * started Thread cannot be started again.
	 */
	private SearchPairedMeterThread mSearchPairedMeterThread;
	private PairedMeterHandler mPairedMeterHandler;
	private static final String PAIRED_METER_BUNDLE_KEY = "PAIRED_METER";

	/**
	 * Message codes from the search thread to PairedMeterHandler. GET_METER_LIST_FAIL and
	 * NOT_SUPPORT_BLUETOOTH share one branch.
	 */
	private static final int MESSAGE_STATE_GET_METER_LIST_SUCCESS = 0;
	private static final int MESSAGE_STATE_GET_METER_LIST_FAIL = 1;
	private static final int MESSAGE_STATE_NOT_SUPPORT_BLUETOOTH = 2;
	private static final int MESSAGE_STATE_PLEASE_WAIT = 3;
	private static final int MESSAGE_STATE_NO_PAIRED_METER = 4;
	/**
	 * Spinner shown while searching. The handler creates it lazily and reuses it across searches.
	 */
	public ProgressDialog getMeterProgressDialog;
	
private ListView mListView = null;
private Button mCancel;

	public ListViewDialog(Context context) {		
		super(context);		

		// The cast throws ClassCastException unless the context is a FragmentActivity. The handler
		// uses it for the support FragmentManager, and clicks cast it again to
		// OnManualImportClickListener.
		mActivity = (FragmentActivity) context;

		// Handler() binds to the Looper of the constructing thread, so the search results are
		// handled there.
		mPairedMeterHandler = new PairedMeterHandler(this);

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public void show() {		

		// Layout and listeners are set up on every call, including the handler's second call that
		// actually displays the dialog.
		setContentView(R.layout.listview_dialog);		

		findViews();
		setListeners();

		BluetoothAdapter localBluetoothAdapter = BluetoothUtil.getBluetoothAdapter();

		// With no adapter, nothing happens. A disabled adapter only raises a static flag in
		// TDLinkActivity and leaves the dialog hidden.
		if (localBluetoothAdapter != null) {
			if (!localBluetoothAdapter.isEnabled()) {
				TDLinkActivity.sCallFromManualImportEnabledBtRequest = true;
			} else if (!getPairedMeter) {
				// First call: start the asynchronous search. The handler calls show() again once
				// results arrive.
				getPairedMeter = false;
				searchPairedMeter();
			} else {
				// Second call, from the handler: clear the gate so the next show() searches again,
				// then display.
				getPairedMeter = false;
				super.show();
			}
		}
	}


	private void findViews() {
		
		mListView = (ListView)findViewById(R.id.lv_content);
		mCancel = (Button)findViewById(R.id.btn_cancel);
		
	}

	private void setListeners() {
		
		mListView.setOnItemClickListener(mListViewOnItemClickListener);	
		mCancel.setOnClickListener(mCancelOnClickListener);
		
	}

	private AdapterView.OnItemClickListener mListViewOnItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parentView, View view,
				int position, long id) {

			// position indexes mPairedDevices directly, because initValue builds the rows from it
			// in the same order.
			BluetoothDevice pairedDevice = mPairedDevices.get(position);
			String macAddress = pairedDevice.getAddress();

			// An address equal to "N/A" or empty is not forwarded, but the dialog is dismissed
			// either way.
			if (!macAddress.equals("N/A")) {
				if (!TextUtils.isEmpty(macAddress)) {

					OnManualImportClickListener callBack = (OnManualImportClickListener) mActivity;
					callBack.OnManualImportClicked(macAddress);

				}
			}

			ListViewDialog.this.dismiss();
		}
	};
	
	private View.OnClickListener mCancelOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {

			ListViewDialog.this.dismiss();
		}
	};
	
	/**
	 * With exactly one meter, its address goes straight to the activity and the dialog closes
	 * without a pick. Otherwise each meter's name becomes a row and the first row is selected, so
	 * two meters give two rows.
	 */
	private void initValue() {

		if (mListView.getAdapter() != null)
			if (mListView.getAdapter().getCount() > 0)
				mListView.removeAllViews();

		List<String> array = new ArrayList<String>();

		for (int i = 0; i < mPairedDevices.size(); i++) {
			BluetoothDevice pairedDevice = mPairedDevices.get(i);
			array.add(pairedDevice.getName());
		}

		if (array.size() == 1) {

			String macAddress = mPairedDevices.get(0).getAddress();
			if (!macAddress.equals("N/A")) {
				if (!TextUtils.isEmpty(macAddress)) {

					OnManualImportClickListener callBack = (OnManualImportClickListener) mActivity;
					callBack.OnManualImportClicked(macAddress);

				}
			}

			ListViewDialog.this.dismiss();
		} else {
			ListAdapter list = new ListAdapter(this.getContext(), array);
			mListView.setAdapter(list);
			mListView.setSelection(0);
		}
	}

	private void searchPairedMeter() {
		if (mSearchPairedMeterThread == null) {
			mSearchPairedMeterThread = new SearchPairedMeterThread();
		}
		mSearchPairedMeterThread.start();
	}

	/**
	 * getItem and getItemId both return the row position, which click handling maps back to
	 * mPairedDevices.
	 */
	public class ListAdapter extends BaseAdapter {
		private List<String> mList = null;
		private LayoutInflater inflater = null;

		public ListAdapter(Context context, List<String> list) {
			mList = list;
			inflater = ((LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
		}

		@Override
		public int getCount() {
			return mList.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View vi = convertView;

			// A recycled row keeps its view and only its text is replaced. New rows are inflated
			// without a parent.
			if (convertView == null) {
				vi = inflater.inflate(R.layout.listview_dialog_content, null);
			}

			CheckedTextView chkBshow = (CheckedTextView) vi
					.findViewById(R.id.ctv_item);

			chkBshow.setText(mList.get(position).toString());

			return vi;
		}
	}

	//Show Warning alert dialog fragment
	public static class AlertDialogFragment extends DialogFragment {
		private String mMessage;

		/**
		 * The message lives in the fragment's arguments, which the fragment framework keeps across
		 * recreation, and onCreate reads it back.
		 */
		public static AlertDialogFragment newInstance(String message) {

			AlertDialogFragment f = new AlertDialogFragment();
			Bundle args = new Bundle();
			args.putSerializable("MESSAGE", message);

			f.setArguments(args);

			return f;
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			mMessage = getArguments().getString("MESSAGE");

		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

			builder.setTitle(R.string.title_import)
					.setMessage(mMessage)
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								// Empty on purpose: AlertDialog dismisses itself after a button
								// click.
								public void onClick(DialogInterface dialog,
										int id) {

								}
							});

			return builder.create();
		}

	}

	/**
	 * Non-static inner class, so besides the weak dialog reference it reaches outer fields such as
	 * mActivity and mSearchPairedMeterThread directly.
	 */
	private class PairedMeterHandler extends Handler {

		/**
		 * Weak, so a queued message does not keep the dialog alive. Messages arriving after it is
		 * collected are dropped.
		 */
		private final WeakReference<ListViewDialog> mDialog;

		public PairedMeterHandler(ListViewDialog dialog) {
			mDialog = new WeakReference<ListViewDialog>(dialog);

		}

		@Override
		public void handleMessage(Message msg) {
			ListViewDialog dialog = mDialog.get();
			if (dialog != null) {
				switch (msg.what) {

				case MESSAGE_STATE_GET_METER_LIST_SUCCESS:

					String[] meterInformation;

					List<String> entryList = null;
					CharSequence[] entries = null;

					List<String> entryValueList = null;
					CharSequence[] entryValues = null;

					// Each entry is "name/address" as built by the search thread. Splitting on "/"
					// gives the name at index 0 and the address at index 1.
					ArrayList<String> meters = msg.getData().getStringArrayList(
							PAIRED_METER_BUNDLE_KEY);

					// Example: ["Foo/AB:CD"] gives entries ["Foo/AB:CD"] and entryValues
					// ["ab:cd"]. An empty list leaves both null and leads to the pairing alert
					// below.
					if (meters.size() > 0) {
						Locale locale = mActivity.getResources()
								.getConfiguration().locale;

						entryList = new ArrayList<String>();
						entryValueList = new ArrayList<String>();
						for (String s : meters) {
							meterInformation = s.split("/");
							entryList.add(meterInformation[0] + "/" + meterInformation[1]);
							entryValueList.add(meterInformation[1].toLowerCase(locale));
						}

						if (entryList.size() > 0) {
							entries = new CharSequence[entryList.size()];
							entryList.toArray(entries);
						}

						if (entryValueList.size() > 0) {
							entryValues = new CharSequence[entryValueList.size()];
							entryValueList.toArray(entryValues);
						}
					}

					// The spinner and the thread reference are cleared before the outcome is
					// shown.
					closeProcessDialog(dialog);

					stopSearchPairedMeterThread(dialog);

					if (entries != null && entryValues != null) {


						// Opens the gate so this show() displays the dialog. initValue must come
						// after show(), because show() runs setContentView and findViews, which
						// supply mListView.
						dialog.getPairedMeter = true;
						dialog.show();
						initValue();
					} else {
						dialog.getPairedMeter = false;

						showAlertDialog(
								dialog,
								mActivity
										.getString(R.string.confirm_pairing_and_selected_list));
					}

					break;

				// A failed search falls through to the unsupported-Bluetooth case and shows the
				// same message.
				case MESSAGE_STATE_GET_METER_LIST_FAIL:

				case MESSAGE_STATE_NOT_SUPPORT_BLUETOOTH:
					dialog.getPairedMeter = false;
					closeProcessDialog(dialog);
					showAlertDialog(
							dialog,
							mActivity
									.getString(R.string.android_device_not_support_bluetooth));

					stopSearchPairedMeterThread(dialog);

					break;
				// The search thread sends this first, so the spinner appears before the result is
				// handled.
				case MESSAGE_STATE_PLEASE_WAIT:
					showProcessDialog(dialog);

					break;
				// Sent only when no devices are paired at all. Paired non-meters reach the success
				// branch with an empty list instead.
				case MESSAGE_STATE_NO_PAIRED_METER:
					dialog.getPairedMeter = false;

					closeProcessDialog(dialog);

					showAlertDialog(
							dialog,
							mActivity
									.getString(R.string.confirm_pairing_and_selected_list));

					stopSearchPairedMeterThread(dialog);

					break;
				}
			}
		}

		private void closeProcessDialog(final ListViewDialog dialog) {
			if (dialog.getMeterProgressDialog != null) {
				dialog.getMeterProgressDialog.dismiss();
			}
		}

		private void showAlertDialog(final ListViewDialog dialog,
				String message) {

			DialogFragment dialogFragment = AlertDialogFragment
					.newInstance(message);
			FragmentManager fm = mActivity.getSupportFragmentManager();
			dialogFragment.show(fm, "FRAGMENT_ALERT_DIALOG");
		}

		private void showProcessDialog(final ListViewDialog dialog) {
			if (dialog.getMeterProgressDialog == null) {
				dialog.getMeterProgressDialog = new ProgressDialog(
						mActivity);
			}

			dialog.getMeterProgressDialog
					.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dialog.getMeterProgressDialog.setMessage(mActivity
					.getString(R.string.search_meter_please_wait));
			// Not cancelable, so only closeProcessDialog removes it.
			dialog.getMeterProgressDialog.setCancelable(false);
			dialog.getMeterProgressDialog.show();
		}

		/**
		 * Only drops the reference. The thread ends its run after posting the result that leads
		 * here.
		 */
		private void stopSearchPairedMeterThread(final ListViewDialog dialog) {
			if (mSearchPairedMeterThread != null) {
				mSearchPairedMeterThread = null;
			}
		}
	}

	private class SearchPairedMeterThread extends Thread {

		@Override
		public void run() {

			try {

				// Posted before the lookup so the spinner shows while it runs.
				mPairedMeterHandler.sendEmptyMessage(MESSAGE_STATE_PLEASE_WAIT);

				Message msg;
				Bundle bundle = new Bundle();

				List<BluetoothDevice> pairedDevices = BluetoothUtil.getPairedDevices();
				// A fresh list on each search, written on this background thread and read on the
				// handler's thread after the result message.
				mPairedDevices = new ArrayList<BluetoothDevice>();

				ArrayList<String> meters = new ArrayList<String>();
				Locale locale = getContext().getResources().getConfiguration().locale;
				for (BluetoothDevice pairedDevice : pairedDevices) {
					// Names are lowercased with the device locale before matching. Names
					// containing "test-" are also accepted. A device whose getName() returns null
					// is no meter. The list and the one-meter shortcut are built from the meters
					// alone.
					String name = pairedDevice.getName() == null ? "" : pairedDevice.getName().toLowerCase(locale);
					if (BluetoothUtil.checkMeterSeries(name) || name.contains("test-")) {
						meters.add(pairedDevice.getName() + "/" + pairedDevice.getAddress());
						mPairedDevices.add(pairedDevice);
					}
				}
				
				// Tests all paired devices, not the meter count, so paired non-meters produce a
				// success message with an empty list.
				if (pairedDevices.size() > 0) {

					msg = mPairedMeterHandler
							.obtainMessage(MESSAGE_STATE_GET_METER_LIST_SUCCESS);
					bundle.clear();
					bundle.putStringArrayList(PAIRED_METER_BUNDLE_KEY, meters);
					msg.setData(bundle);

					mPairedMeterHandler.sendMessage(msg);
				} else {
					mPairedMeterHandler
							.sendEmptyMessage(MESSAGE_STATE_NO_PAIRED_METER);

				}

			} catch (NotSupportBluetoothException e) {
				// Each catch still posts a message so the handler can close the spinner and show
				// an alert.
				Log.e(ListViewDialog.class.getName(),
						"not support bluetooth",
						e);

				mPairedMeterHandler
						.sendEmptyMessage(MESSAGE_STATE_NOT_SUPPORT_BLUETOOTH);

			} catch (Exception e) {
				Log.e(ListViewDialog.class.getName(),
						"get paried meter error",
						e);


				mPairedMeterHandler
						.sendEmptyMessage(MESSAGE_STATE_GET_METER_LIST_FAIL);

			}

		}

	}

}
