/*
 * Imports one scale's stored readings on a worker thread. The worker checks that Bluetooth is on
 * and the meter is paired, and connects unless the meter is already connected. It then reads the
 * meter's records, or in KNV mode takes the single record held by MonitorMeterConnectionService,
 * disconnects, and keeps only readings newer than the meter profile's last-import mark. The client
 * must call every setter before startImport, because the worker reads those fields. Each step goes
 * through report, which refreshes the static sLastState and sLastMessage so a client that binds
 * again can catch up. Failures that end in an alert go through reportAndUnbind.
 */
package com.velveria.tdlink.ws;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.velveria.pclinklibrary.android.bluetooth.util.BluetoothUtil;
import com.velveria.pclinklibrary.connection.AndroidBluetoothConnection;
import com.velveria.pclinklibrary.exceptions.NotSupportBluetoothException;
import com.velveria.pclinklibrary.meter.AbstractMeter;
import com.velveria.pclinklibrary.meter.record.AbstractRecord;
import com.velveria.pclinklibrary.meter.record.WeightScaleRecord;
import com.velveria.pclinklibrary.meter.util.MeterManager;
import com.velveria.tdlink.ws.fragment.ImportFragment;
import com.velveria.tdlink.ws.model.MeterProfile;
import com.velveria.tdlink.ws.service.ImportService;
import com.velveria.tdlink.ws.util.DbHelper;
import com.velveria.tdlink.ws.util.ServiceUtils;
import com.velveria.tdlink.ws.util.SharePreferencesUtils;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Bound by ImportFragment: reads the connected scale's readings, stores the new ones, and reports
 * each step with an ImportFragment.INTENT_* broadcast carrying its text as "IMPORT_MESSAGE".
 */
public class ImportMeterRecordService extends Service {

	/**
	 * The ImportFragment.INTENT_* actions in their declaration order; sLastState is the 1-based
	 * place of the last one sent, so 16 (INTENT_FINISH_IMPORT) means the import is over.
	 */
	private static final String[] STATES = { ImportFragment.INTENT_READY_START_IMPORT,
			ImportFragment.INTENT_NEED_TO_PAIR_DEVICE,
			ImportFragment.INTENT_NEED_TO_SELECT_ONE_METER_TO_IMPORT,
			ImportFragment.INTENT_CONNECTED_METER_NOT_CORRECT,
			ImportFragment.INTENT_CONNECTED_METER_NOT_PAIRED_WITH_ANDROID_PHONE,
			ImportFragment.INTENT_EXCEED_RETRY_TIMES, ImportFragment.INTENT_NOT_SUPPORT_METER,
			ImportFragment.INTENT_CONNECTING_METER, ImportFragment.INTENT_CONNECT_METER_SUCCESS,
			ImportFragment.INTENT_IMPORTING, ImportFragment.INTENT_IMPORT_SUCCESSFUL,
			ImportFragment.INTENT_NO_RECORD_TO_IMPORT, ImportFragment.INTENT_COMMUICATION_TIMEOUT,
			ImportFragment.INTENT_BT_NOT_ENABLED_EXCEPTION,
			ImportFragment.INTENT_NOT_SUPPORT_BLUETOOTH, ImportFragment.INTENT_FINISH_IMPORT,
			ImportFragment.INTENT_UNKNOWN_EXCEPTION };

	/**
	 * Read and cleared on the main thread in reportAndUnbind, so the client connection is unbound
	 * at most once per binding.
	 */
	public static boolean sBound = false;
	/**
	 * Whatever sendStateBroadcast returned for the last report; being static, it outlives this
	 * service instance.
	 */
	public static int sLastState = 0;
	/**
	 * INTENT_FINISH_IMPORT sends this text again, so the final state shows the last step's
	 * message.
	 */
	public static String sLastMessage = "";

	private final IBinder mBinder = new ImportBinder();
	private ServiceConnection mServiceConnection;
	private AndroidBluetoothConnection mMeterConnection;
	private String mMeterMACAddress;
	private boolean mStartByListenMode;
	/**
	 * Chooses the LE or the classic disconnect-and-listen pair in disconnect.
	 */
	private boolean mBLEMode;
	/**
	 * When set, the reading comes from MonitorMeterConnectionService.mWSRecord and the meter is
	 * not queried.
	 */
	private boolean mIsKNV;

	/**
	 * Hands the bound client this instance, so it can call the setters and startImport in the same
	 * process.
	 */
	public class ImportBinder extends Binder {
		public ImportMeterRecordService getService() {
			return ImportMeterRecordService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/**
	 * The client's connection, which the service unbinds when an import ends in an alert.
	 */
	public void setImportMeterRecordServiceConnection(ServiceConnection connection) {
		mServiceConnection = connection;
	}

	public void setMeterConnection(AndroidBluetoothConnection connection) {
		mMeterConnection = connection;
	}

	public void setMeterMACAddress(String macAddress) {
		mMeterMACAddress = macAddress;
	}

	public void setStartByListenMode(boolean startByListenMode) {
		mStartByListenMode = startByListenMode;
	}

	public void setBLEMode(boolean bleMode) {
		mBLEMode = bleMode;
	}

	public void setIsKNV(boolean isKNV) {
		mIsKNV = isKNV;
	}

	/**
	 * Called on the main thread; the import runs on a worker.
	 */
	public void startImport() {
		// Bluetooth I/O and database writes block, so each call runs a whole import on its own new
		// thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				importRecords();
			}
		}).start();
	}

	private void importRecords() {
		// Sent before any check, so the client has a state even if the next call throws.
		report(ImportFragment.INTENT_READY_START_IMPORT, getString(R.string.import_process_ready_to_import));
		try {
			// The catch below turns a NotSupportBluetoothException from these library calls into
			// INTENT_NOT_SUPPORT_BLUETOOTH.
			BluetoothAdapter adapter = BluetoothUtil.getBluetoothAdapter();
			if (!adapter.isEnabled()) {
				// Bluetooth off is reported without unbinding, and the return skips the finish
				// broadcast at the end.
				report(ImportFragment.INTENT_BT_NOT_ENABLED_EXCEPTION,
						getString(R.string.import_failed_confirm_bluetooth_turned_on));
				return;
			}
			report(ImportFragment.INTENT_READY_START_IMPORT, getString(R.string.import_process_check_paired_meter));
			if (BluetoothUtil.getPairedDevice(mMeterMACAddress) == null) {
				// Puts the connection back to listening before the pairing alert ends the import.
				disconnect();
				reportAndUnbind(ImportFragment.INTENT_NEED_TO_PAIR_DEVICE, getString(R.string.bluetooth_need_to_pair));
				return;
			}
			// A manual import connects the chosen scale itself.
			if (!mMeterMACAddress.equalsIgnoreCase(mMeterConnection.getConnectedDeviceAddress())) {
				report(ImportFragment.INTENT_CONNECTING_METER, getString(R.string.import_process_connecting_meter));
				// A failed connect is reported as the wrong meter, and no disconnect is done.
				if (!mMeterConnection.connect(mMeterMACAddress)) {
					reportAndUnbind(ImportFragment.INTENT_CONNECTED_METER_NOT_CORRECT, getString(R.string.import_failed));
					return;
				}
			}
			report(ImportFragment.INTENT_CONNECT_METER_SUCCESS,
					getString(R.string.import_process_connect_meter_successful));

			List<AbstractRecord> records = new ArrayList<AbstractRecord>();
			if (mIsKNV) {
				records.add(MonitorMeterConnectionService.mWSRecord);
			} else {
				// A null result means the library recognised no supported meter on this
				// connection.
				AbstractMeter meter = MeterManager.detectConnectedMeter(mMeterConnection, null);
				if (meter == null) {
					disconnect();
					reportAndUnbind(ImportFragment.INTENT_NOT_SUPPORT_METER,
							getString(R.string.import_failed_the_meter_is_not_support_in_tdlink_library));
					return;
				}
				records.addAll(meter.getStorageDataRecord());
			}
			// Read while still connected, because disconnect switches the connection back to
			// listening.
			String deviceName = mMeterConnection.getConnectedDeviceName();
			disconnect();
			report(ImportFragment.INTENT_IMPORTING, getString(R.string.importing));
			storeNewRecords(records, deviceName);
		} catch (NotSupportBluetoothException e) {
			reportAndUnbind(ImportFragment.INTENT_NOT_SUPPORT_BLUETOOTH,
					getString(R.string.android_device_not_support_bluetooth));
			return;
		}
		// Reached whether readings were stored or none were new; early returns and exceptions
		// never get here.
		report(ImportFragment.INTENT_FINISH_IMPORT, sLastMessage);
	}

	/**
	 * Stores the readings newer than the meter profile's last import, and moves that mark on.
	 */
	private void storeNewRecords(List<AbstractRecord> records, String deviceName) {
		// Boolean.valueOf is true only for the text "true" in any case, so the preference may hold
		// a Boolean or a String.
		boolean isDemo = Boolean.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(
				this, "DEMO_MODE", false).toString());
		ImportService importService = new ImportService(DbHelper.getDbHelper(this).openDb(), isDemo, this);
		// Called on every import; the profile is then looked up by the same MAC address.
		importService.insertMeterProfile(mMeterMACAddress, deviceName, mMeterMACAddress);
		MeterProfile meterProfile = importService.findImportMeterProfile(mMeterMACAddress);

		// The mark is 8 big-endian bytes, which is ByteBuffer's default order. With no mark,
		// Long.MIN_VALUE makes every reading count as new.
		long lastImport = meterProfile.getLastImport() == null ? Long.MIN_VALUE
				: ByteBuffer.wrap(meterProfile.getLastImport()).getLong();
		long newestImport = lastImport;
		List<AbstractRecord> newRecords = new ArrayList<AbstractRecord>();
		// Example: with mark 1000 and readings at 900, 1000 and 1200, only 1200 is kept and
		// newestImport becomes 1200.
		for (AbstractRecord record : records) {
			// Every record must be a WeightScaleRecord.
			long measureTime = ((WeightScaleRecord) record).getMeasureTime().getTime();
			// Strictly greater, so a reading taken exactly at the mark counts as already imported.
			if (measureTime > lastImport) {
				newRecords.add(record);
				newestImport = Math.max(newestImport, measureTime);
			}
		}

		// The mark is left as it was; importRecords still sends the finish broadcast afterwards.
		if (newRecords.isEmpty()) {
			report(ImportFragment.INTENT_NO_RECORD_TO_IMPORT,
					getString(R.string.import_successful_no_record_to_import));
			return;
		}
		importService.importMedicalRecords(newRecords, meterProfile, isDemo);
		// Written only after the insert returns, so if the insert throws, the same readings count
		// as new next time.
		meterProfile.setLastImport(ByteBuffer.allocate(8).putLong(newestImport).array());
		importService.updateMeterProfile(meterProfile);
		report(ImportFragment.INTENT_IMPORT_SUCCESSFUL, getString(R.string.import_successful));

		// With AUTO_UPLOAD on, the new readings go to the telehealth site with no screen.
		if (Boolean.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(this, "AUTO_UPLOAD", false).toString())) {
			// Set before startService, because UploadRecordService.onStartCommand uploads only
			// while this flag is true.
			UploadRecordService.sAutoUpload = true;
			startService(new Intent(this, UploadRecordService.class));
		}
	}

	/**
	 * Lets the scale go and puts the connection back to listening for the next one.
	 */
	private void disconnect() {
		// Each pair must match how the connection was opened, and each ends by listening for the
		// next meter.
		if (mBLEMode) {
			mMeterConnection.LeDisconnect();
			mMeterConnection.LeListen();
		} else {
			mMeterConnection.disconnect();
			mMeterConnection.listen();
		}
	}

	/**
	 * Ends the import with a message that ImportFragment shows in an alert while it stays bound,
	 * so the service lets its client go itself.
	 */
	private void reportAndUnbind(String action, String message) {
		report(action, message);
		// Posted so that sBound is read and cleared on the main thread rather than on the import
		// worker.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (sBound) {
					// Cleared before unbinding, so a second call finds it false and does nothing.
					sBound = false;
					getApplicationContext().unbindService(mServiceConnection);
				}
			}
		});
	}

	private void report(String action, String message) {
		// Set first, so sLastMessage already matches the broadcast when a client reads it.
		sLastMessage = message;
		sLastState = ServiceUtils.sendStateBroadcast(this, STATES, action, "IMPORT_MESSAGE", message);
	}
}
