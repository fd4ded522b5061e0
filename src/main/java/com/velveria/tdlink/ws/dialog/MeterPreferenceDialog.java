/*
 * The search button toggles between startSearch and stopSearch, and mSearching records which state
 * applies. The scan callback appends matching scales to mFound and mListAdapter together on the UI
 * thread, so a list position indexes mFound directly. Picking a row calls pair, which stops the
 * scan, chooses a preference slot, writes the address and name, restarts
 * MonitorMeterConnectionService and dismisses the dialog. onStop also calls stopSearch, so leaving
 * the dialog stops any running scan.
 */
package com.velveria.tdlink.ws.dialog;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.velveria.pclinklibrary.android.bluetooth.util.BluetoothUtil;
import com.velveria.tdlink.ws.MonitorMeterConnectionService;
import com.velveria.tdlink.ws.R;
import com.velveria.tdlink.ws.util.ServiceUtils;
import com.velveria.tdlink.ws.util.SharePreferencesUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Pairs a Bluetooth LE scale: searches with Android's LE scan, lists the scales found, and stores
 * the one picked in the BLE_PAIRED_METER_ADDR_n / BLE_PAIRED_METER_NAME_n preferences. The meter
 * monitor reads them when it starts, so it is started afresh.
 */
public class MeterPreferenceDialog extends DialogFragment {
	private BluetoothAdapter mAdapter;
	/**
	 * Kept in the same order as mListAdapter's rows; both are only appended to, on the UI thread,
	 * so list row n is mFound.get(n).
	 */
	private final List<BluetoothDevice> mFound = new ArrayList<BluetoothDevice>();
	private ArrayAdapter<String> mListAdapter;
	private Button mBtnSearch;
	private ProgressBar mPBSearch;
	/**
	 * Holds startLeScan's result, so stopLeScan is called only for a scan that actually started.
	 */
	private boolean mSearching;

	public static MeterPreferenceDialog newInstance() {
		return new MeterPreferenceDialog();
	}

	private BluetoothAdapter.LeScanCallback mScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
			// A result can arrive after the dialog has detached, when getActivity is null; such
			// results are dropped.
			if (getActivity() == null) {
				return;
			}
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					String name = device.getName();
					// Skips unnamed devices and names that BluetoothUtil.checkMeterSeries rejects.
					// The contains check stops a device that advertises repeatedly from being
					// listed twice.
					if (name != null && BluetoothUtil.checkMeterSeries(name.toLowerCase()) && !mFound.contains(device)) {
						mFound.add(device);
						mListAdapter.add(name + "\n" + device.getAddress());
					}
				}
			});
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NO_TITLE, 0);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The label shows the name stored in slot 0, or nothing when no name is stored.
		View view = inflater.inflate(R.layout.setting_meter, container, false);
		((TextView) view.findViewById(R.id.tv_meter)).setText(getString(R.string.setting_current_ble_meter) + " "
				+ SharePreferencesUtils.getValueFromSharedPreferences(getActivity(), "BLE_PAIRED_METER_NAME_0", ""));
		mPBSearch = (ProgressBar) view.findViewById(R.id.pb_search);
		mListAdapter = new ArrayAdapter<String>(getActivity(), R.layout.search_meter, R.id.tv);
		ListView list = (ListView) view.findViewById(R.id.meter_list);
		list.setAdapter(mListAdapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				pair(mFound.get(position));
			}
		});
		mBtnSearch = (Button) view.findViewById(R.id.btn_search);
		mBtnSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mSearching) {
					stopSearch();
				} else {
					startSearch();
				}
			}
		});
		return view;
	}

	@Override
	public void onStop() {
		super.onStop();
		stopSearch();
	}

	private void startSearch() {
		mAdapter = BluetoothUtil.getBluetoothAdapter();
		// With Bluetooth off, the user sees a toast and neither the scan nor the views change.
		if (!mAdapter.isEnabled()) {
			Toast.makeText(getActivity(), R.string.turn_on_bt, Toast.LENGTH_SHORT).show();
			return;
		}
		// The progress bar and Stop label appear even when the scan did not start; the next click
		// then goes to stopSearch, which only resets the views.
		mSearching = mAdapter.startLeScan(mScanCallback);
		mPBSearch.setVisibility(View.VISIBLE);
		mBtnSearch.setText(R.string.setting_meter_stop);
	}

	private void stopSearch() {
		if (mSearching) {
			mAdapter.stopLeScan(mScanCallback);
			mSearching = false;
		}
		mPBSearch.setVisibility(View.INVISIBLE);
		mBtnSearch.setText(R.string.setting_meter_search);
	}

	/**
	 * Stores the scale in the slot that has its address, or else in the first empty one.
	 */
	private void pair(BluetoothDevice device) {
		stopSearch();
		int slot = 0;
		// Checks slots 0 to 8 and stops at the first empty slot or the one already holding this
		// address, ignoring case. If none of the nine qualifies, the loop ends at 9 and slot 9 is
		// written. Example: slot 0 holds another scale and slot 1 is empty, so the scale goes to
		// slot 1.
		for (; slot < 9; slot++) {
			String address = SharePreferencesUtils.getValueFromSharedPreferences(
					getActivity(), "BLE_PAIRED_METER_ADDR_" + slot, "").toString();
			if (address.length() == 0 || address.equalsIgnoreCase(device.getAddress())) {
				break;
			}
		}
		SharePreferencesUtils.setValueToSharedPreferences(getActivity(), "BLE_PAIRED_METER_ADDR_" + slot, device.getAddress());
		SharePreferencesUtils.setValueToSharedPreferences(getActivity(), "BLE_PAIRED_METER_NAME_" + slot, device.getName());
		// Stopping before starting makes the monitor run afresh, so it reads the slot just
		// written.
		ServiceUtils.stopService(getActivity(), MonitorMeterConnectionService.class);
		ServiceUtils.startService(getActivity(), MonitorMeterConnectionService.class);
		dismiss();
	}
}
