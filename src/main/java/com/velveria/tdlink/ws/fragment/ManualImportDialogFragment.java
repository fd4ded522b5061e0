/*
 * Shows a dialog that lists paired Bluetooth devices whose names pass
 * BluetoothUtil.checkMeterSeries, and hands the chosen device's lower-cased address to the hosting
 * activity. onCreate starts a SearchPairedMeterThread, which posts PLEASE_WAIT and then one result
 * code to PairedMeterHandler. The handler runs on the thread that created it and drives a spinner
 * ProgressDialog and child alert dialogs; on success it fills mPairedMeters and calls
 * setMeterList. The getPairedMeter flag, set by the handler, decides whether setMeterList fills
 * the list. Entries leave the worker as "name,address" and are rewritten to "name/address" for
 * display, and the click handler keeps only the text after the slash.
 */
package com.velveria.tdlink.ws.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.velveria.pclinklibrary.android.bluetooth.util.BluetoothUtil;
import com.velveria.pclinklibrary.exceptions.NotSupportBluetoothException;
import com.velveria.tdlink.ws.R;
import com.velveria.tdlink.ws.TDLinkActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ManualImportDialogFragment extends DialogFragment {

	private static final String PAIRED_METER_BUNDLE_KEY = "PAIRED_METER";
	/**
	 * Message.what codes the worker posts to PairedMeterHandler; each one has its own case in
	 * handleMessage.
	 */
	private static final int MESSAGE_STATE_GET_METER_LIST_SUCCESS = 0x0;
	private static final int MESSAGE_STATE_GET_METER_LIST_FAIL = 0x1;
	private static final int MESSAGE_STATE_NOT_SUPPORT_BLUETOOTH = 0x2;
	private static final int MESSAGE_STATE_PLEASE_WAIT =  0x3;
	private static final int MESSAGE_STATE_NO_PAIRED_METER=  0x4;

	private ListView mPairedList;
	private OnManualImportClickListener mCallBack;
	private List<String> mPairedMeters;
	private SearchPairedMeterThread mSearchPairedMeterThread;
	private PairedMeterHandler mPairedMeterHandler;
	public ProgressDialog getMeterProgressDialog;
	/**
	 * True only after a success message produced a non-empty mPairedMeters; every failure case and
	 * the empty case set it back to false.
	 */
	public boolean getPairedMeter;


	public static ManualImportDialogFragment newInstance() {
		return new ManualImportDialogFragment();
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			// The host activity must implement the listener, because a click hands the address
			// straight to it.
			mCallBack = (OnManualImportClickListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement "
					+ OnManualImportClickListener.class.getName());
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created in onCreate, so the worker's messages are handled on the UI thread, where
		// dialogs and the ListView can be touched.
		mPairedMeterHandler = new PairedMeterHandler(this);
		BluetoothAdapter bluetoothAdapter=BluetoothUtil.getBluetoothAdapter();
		if(bluetoothAdapter!=null){
			if(!bluetoothAdapter.isEnabled()){
				// With Bluetooth off, only the static flag is raised and no search starts; with no
				// adapter at all, nothing happens and the list stays empty.
				TDLinkActivity.sCallFromManualImportEnabledBtRequest = true;
			} else{
				// A true value set from outside before onCreate is reset here and the search is
				// skipped for this creation.
				if(!getPairedMeter){
					getPairedMeter=false;
				searchPairedMeter();
				} else{
					getPairedMeter=false;
				}
			}
		}
		
		
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The manual_import layout's root must be a ListView; it stays empty until setMeterList
		// fills it.
		mPairedList = (ListView) getActivity().getLayoutInflater().inflate(R.layout.manual_import, null);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		
		builder.setTitle(R.string.sel_meter_to_import);
		builder.setView(mPairedList);
		return builder.create();
	}
	
	private void searchPairedMeter(){
		// A Thread can be started only once, so after a result stopSearchPairedMeterThread clears
		// this field and the next call builds a fresh thread.
		if (mSearchPairedMeterThread == null) {
			mSearchPairedMeterThread = new SearchPairedMeterThread();
		}
		mSearchPairedMeterThread.start();
		
	}
	
	private void setMeterList() {

		// Relies on onCreateDialog having already inflated mPairedList before the success message
		// is handled.
		if (getPairedMeter) {
			// The array copies mPairedMeters in order, so a clicked position indexes the same
			// entry in mPairedMeters.
			final String[] meters = new String[mPairedMeters.size()];

			mPairedMeters.toArray(meters);
			mPairedList.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.meter_list_item, meters));

			mPairedList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// entries are "name/address"
					String meterAddress = mPairedMeters.get(position).split("/")[1].toLowerCase(Locale.US);

					// Entries come from the handler's "name/address" form, so index 1 is the
					// address after lower-casing. An empty address leaves the dialog open;
					// otherwise the callback runs and then the dialog is dismissed.
					if(!meterAddress.equals("N/A") && !TextUtils.isEmpty(meterAddress)){
						mCallBack.OnManualImportClicked(meterAddress);
						dismiss();
					}
			}});
		}
		
	}
	
	/**
	 * Receives the lower-cased address taken from the clicked entry.
	 */
	public interface OnManualImportClickListener {
		public void OnManualImportClicked(String macAddress);
	}
	
	
	/**
	 * Queries paired devices off the UI thread and reports every outcome, including exceptions,
	 * only through mPairedMeterHandler.
	 */
	private class SearchPairedMeterThread extends Thread {

        @Override
        public void run() {

            try {
                // Posted first, so the spinner shows before the possibly slow device query.
                mPairedMeterHandler.sendEmptyMessage(MESSAGE_STATE_PLEASE_WAIT);


                Bundle bundle = new Bundle();
                List<BluetoothDevice> devices = BluetoothUtil.getPairedDevices();
                ArrayList<String> ret = new ArrayList<String>();
                // The name is lowercased in the current locale only for the series check; the
                // stored entry keeps the original name. A device with no name is no meter.
                Locale locale = getResources().getConfiguration().locale;

                for (BluetoothDevice device : devices) {
                    String lowDeviceName = device.getName() == null ? "" : device.getName().toLowerCase(locale);
                    if (BluetoothUtil.checkMeterSeries(lowDeviceName)) {
                        // A device named "Meter A" is stored as "Meter A,<address>"; the handler
                        // later splits on the comma.
                        ret.add(device.getName() + "," + device.getAddress());
                    }
                }

                // The test is on all paired devices, not on matches. If devices are paired but
                // none matches, SUCCESS is still sent with an empty list, and the handler turns
                // that into the confirm-pairing alert.
                if (devices.size() > 0) {
                    Message message = mPairedMeterHandler.obtainMessage(MESSAGE_STATE_GET_METER_LIST_SUCCESS);
                    bundle.clear();
                    bundle.putStringArrayList(PAIRED_METER_BUNDLE_KEY, ret);
                    message.setData(bundle);
                    mPairedMeterHandler.sendMessage(message);
                } else {
                    mPairedMeterHandler.sendEmptyMessage(MESSAGE_STATE_NO_PAIRED_METER);
                }
            } catch (NotSupportBluetoothException e) {
                Log.e(ManualImportDialogFragment.class.getName(), "not support bluetooth", e);
                mPairedMeterHandler.sendEmptyMessage(MESSAGE_STATE_NOT_SUPPORT_BLUETOOTH);
            } catch (Exception e) {
                Log.e(ManualImportDialogFragment.class.getName(), "get paried meter error", e);
                mPairedMeterHandler.sendEmptyMessage(MESSAGE_STATE_GET_METER_LIST_FAIL);
            }
        }


	}
	
	 /**
	  * Holds the fragment weakly so queued messages do not keep it alive; a message that arrives
	  * after the fragment has been collected is ignored.
	  */
	 private static class PairedMeterHandler extends Handler {

	        private final WeakReference<ManualImportDialogFragment> mFragment;

	        public PairedMeterHandler(ManualImportDialogFragment fragment) {
	            mFragment = new WeakReference<ManualImportDialogFragment>(fragment);
	        }

	        @Override
	        public void handleMessage(Message msg) {
	            ManualImportDialogFragment fragment = mFragment.get();

	            if (fragment != null) {

	                switch (msg.what) {
	                    case MESSAGE_STATE_PLEASE_WAIT:
	                        showProcessDialog(fragment);
	                        break;
	                    case MESSAGE_STATE_GET_METER_LIST_FAIL:
	                    	fragment.getPairedMeter = false;
	                        closeProcessDialog(fragment);
	                        showAlertDialog(fragment, fragment.getString(R.string.android_device_not_support_bluetooth));
	                        break;
	                    case MESSAGE_STATE_NO_PAIRED_METER:
	                    	fragment.getPairedMeter = false;
	                        closeProcessDialog(fragment);
	                        showAlertDialog(fragment, fragment.getString(R.string.confirm_pairing_and_selected_list));
	                        stopSearchPairedMeterThread(fragment);
	                        break;
	                    case MESSAGE_STATE_NOT_SUPPORT_BLUETOOTH:
	                        fragment.getPairedMeter = false;
	                        closeProcessDialog(fragment);
	                        showAlertDialog(fragment, fragment.getString(R.string.android_device_not_support_bluetooth));
	                        break;
	                    case MESSAGE_STATE_GET_METER_LIST_SUCCESS:
	                        List<String> ret = msg.getData().getStringArrayList(PAIRED_METER_BUNDLE_KEY);

	                        // "name,address" is rewritten as "name/address". mPairedMeters is
	                        // replaced only when the new list has entries, so an empty result
	                        // leaves it as it was.
	                        if (ret.size() > 0) {
	                            List<String> entryList = new ArrayList<String>();

	                            for (String meter : ret) {
	                                String[] meterInformation = meter.split(",");

	                                entryList.add(meterInformation[0] + "/" + meterInformation[1]);

	                            }
	                            if (entryList.size() > 0) {
	                                if (fragment.mPairedMeters == null) {
	                                	fragment.mPairedMeters = new ArrayList<String>();
	                                } else {
	                                	fragment.mPairedMeters.clear();
	                                }
	                                fragment.mPairedMeters = entryList;
	                            }
	                        }

	                        closeProcessDialog(fragment);
	                        stopSearchPairedMeterThread(fragment);
	                        // Only a non-empty list enables setMeterList; otherwise the user is
	                        // told to check pairing.
	                        if(fragment.mPairedMeters != null && fragment.mPairedMeters.size() > 0){
	                        	fragment.getPairedMeter = true;
	                        	fragment.setMeterList();
	                        } else{
	                        	fragment.getPairedMeter = false;
	                        	showAlertDialog(fragment, fragment.getString(R.string.confirm_pairing_and_selected_list));
	                        }
	                        break;
	                    default:
	                        break;
	                }
	            }
	        }

	        /**
	         * Null-safe because a result can arrive without PLEASE_WAIT ever having created the
	         * dialog.
	         */
	        private void closeProcessDialog(ManualImportDialogFragment fragment) {
	            if (fragment.getMeterProgressDialog != null) {
	                fragment.getMeterProgressDialog.dismiss();
	            }
	        }

	        /**
	         * Uses the child fragment manager, so the alert is tied to this dialog fragment rather
	         * than to the activity.
	         */
	        private void showAlertDialog(ManualImportDialogFragment fragment, String message) {
	            DialogFragment newFragment = AlertDialogFragment.newInstance(message);
	            FragmentManager fm = fragment.getChildFragmentManager();

	            newFragment.show(fm, "FRAGMENT_ALERT_DIALOG");
	        }

	        /**
	         * One ProgressDialog is reused across searches. It is non-cancelable, so the user
	         * cannot dismiss it while the worker runs; it is closed when a result arrives.
	         */
	        private void showProcessDialog(ManualImportDialogFragment fragment) {
	            if (fragment.getMeterProgressDialog == null) {
	            	fragment.getMeterProgressDialog = new ProgressDialog(fragment.getActivity());
	            }

	            fragment.getMeterProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	            fragment.getMeterProgressDialog.setMessage(fragment.getString(R.string.search_meter_please_wait));
	            fragment.getMeterProgressDialog.setCancelable(false);
	            fragment.getMeterProgressDialog.show();
	        }

	        /**
	         * Only drops the reference, so the next searchPairedMeter creates a new thread; the
	         * old thread's run has already finished posting.
	         */
	        private void stopSearchPairedMeterThread(ManualImportDialogFragment fragment) {
	            if (fragment.mSearchPairedMeterThread != null) {
	                fragment.mSearchPairedMeterThread = null;
	            }
	        }
	    }
	 
	 /**
	  * Takes its text through fragment arguments, which are kept when the fragment is recreated,
	  * and onCreate reads it back into mMessage.
	  */
	 public static class AlertDialogFragment extends DialogFragment {

	        static AlertDialogFragment newInstance(String message) {
	            AlertDialogFragment f = new AlertDialogFragment();
	            Bundle args = new Bundle();

	            args.putSerializable("MESSAGE", message);
	            f.setArguments(args);

	            return f;
	        }

	        private String mMessage;

	        @Override
	        public void onCreate(Bundle savedInstanceState) {
	            super.onCreate(savedInstanceState);
	            mMessage = getArguments().getString("MESSAGE");
	        }

	        @Override
	        public Dialog onCreateDialog(Bundle savedInstanceState) {
	            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

	            // The empty listener still gets the standard AlertDialog behaviour, so OK simply
	            // closes the alert.
	            builder.setTitle(R.string.title_import).setMessage(mMessage).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int id) {
	                }
	            });

	            return builder.create();
	        }
	    }
}
