/*
 * Runs the meter import screen. onCreate hosts an ImportFragment under the tag
 * FRAGMENT_IMPORT_DIALOG, and onStart reads the meter extras and binds
 * MonitorMeterConnectionService. Once the binding connects, startImportProcess asks that fragment
 * to begin importing over the service's Bluetooth connection. The fragment reports back through
 * the OnImportListener callbacks, and onImportFinished clears the import service's static state,
 * unbinds and returns to TDLinkActivity. onStop unbinds, so each onStart binds again and the
 * import is started anew.
 */
package com.velveria.tdlink.ws;

import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.WindowManager;

import com.velveria.interfaces.OnImportListener;
import com.velveria.pclinklibrary.connection.AndroidBluetoothConnection;
import com.velveria.tdlink.ws.fragment.ImportFragment;

public class ImportActivity extends FragmentActivity implements OnImportListener{
	private static final String TAG = "ImportActivity";
	
	/**
	 * Set true in onResume and false in onCreate and onStop; being static, it reflects whichever
	 * instance changed it last.
	 */
	public static boolean sOnResume = false;
	/**
	 * True from onImportStarted until onImportFinished.
	 */
	public static boolean sStartImport = false; 
	
	private MonitorMeterConnectionService mMonitorMeterConnectionService;
	/**
	 * Set true by bindService as soon as the bind is requested, before onServiceConnected;
	 * unbindService checks it so one binding is released only once.
	 */
	private boolean mBound = false;	
	private boolean mStartByListenMode;
	private boolean mBLEMode;
	private String mMACAddress;
	private boolean mIsKNV;
	
	/**
	 * On connect it keeps the service from the LocalBinder and calls startImportProcess, so the
	 * import begins only after the binding is live.
	 */
	private ServiceConnection mMonitorMeterConnectionServiceConnection = new ServiceConnection() {
	    @Override
	    public void onServiceConnected(ComponentName className,
	            IBinder service) {
	        MonitorMeterConnectionService.LocalBinder binder = (MonitorMeterConnectionService.LocalBinder) service;
	        mMonitorMeterConnectionService = binder.getService();
	        mBound = true;
	        startImportProcess();
	    }
	
	    @Override
	    public void onServiceDisconnected(ComponentName className) {
		    mMonitorMeterConnectionService = null;
		    mBound = false;
	    }
	};
	
	@Override
	public AndroidBluetoothConnection getMeterConnection() {
		// Stays null unless mBound is set.
		AndroidBluetoothConnection androidBluetoothConnection = null;
		if (mBound) {
			androidBluetoothConnection = mMonitorMeterConnectionService.getMeterConnection();
		}		
		return androidBluetoothConnection;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		sOnResume = false;
		
		cancelNotification();
        
		// Check bundle to confirm if import was finished
        Bundle bundle = getIntent().getExtras();
        // When the import service starts this activity with a STATE extra of 16, onImportFinished
        // runs at once: it resets the shared state, launches TDLinkActivity and calls finish.
        if (bundle != null) {
	        boolean isStartByImportService = bundle.getBoolean("START_BY_IMPORT_SERVICE", false);
	        if (isStartByImportService) {
	        	int state = bundle.getInt("STATE", 0);
	        	if (state == 16) {
	        		onImportFinished();
	        	}
	        }
        }
        
        // Keep screen on before import is finished
        setContentView(R.layout.fragment_stack);		
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Start import dialog fragment
		Fragment frag = getSupportFragmentManager().findFragmentByTag("FRAGMENT_IMPORT_DIALOG");
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		// On first creation the fragment is built from the intent extras, with absent boolean
		// extras read as false; if the fragment manager already holds the tagged fragment, it is
		// reattached instead of added twice.
		if (frag == null) {
	        boolean bluetoothStackFail = getIntent().getExtras().getBoolean("BLUETOOTH_STACK_FAIL");
			
			// Get parameters from bundle of import intent
			mMACAddress = getIntent().getExtras().getString("METER_MAC_ADDRESS");
			mStartByListenMode = getIntent().getExtras().getBoolean("START_IMPORT_BY_LISTEN_MODE");
	        mBLEMode = getIntent().getExtras().getBoolean("BLE_MODE"); 
	        mIsKNV = getIntent().getExtras().getBoolean("IS_KNV");
			
			Fragment newFragment = ImportFragment.newInstance(mMACAddress, mStartByListenMode, mBLEMode, bluetoothStackFail, mIsKNV);
			ft.add(R.id.fragment_stack, newFragment, "FRAGMENT_IMPORT_DIALOG");
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		} else {
			ft.attach(frag);
		}
		ft.commit();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onImportFinished() {
		sStartImport = false;
		
		// The last state is read before being reset so it can still be passed on as
		// IMPORT_LAST_STATE.
		int lastState = ImportMeterRecordService.sLastState;
		ImportMeterRecordService.sLastState = 0;
		ImportMeterRecordService.sLastMessage = "";
		
		unbindService();
		cancelNotification();
		
		Intent i = new Intent(this, TDLinkActivity.class);
		// Relaunches TDLinkActivity with the finished import's state and the IS_KNV flag, then
		// this activity finishes.
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
		i.putExtra("BACK_FROM_IMPORT_ACTIVITY", true);
		i.putExtra("IMPORT_LAST_STATE", lastState);
		i.putExtra("IS_KNV", mIsKNV);
		startActivity(i);
		finish();
	}
	
	@Override
	public void onImportStarted() {
		sStartImport = true;
	}
	
	@Override
    public synchronized void onPause() {
    	super.onPause();
    }
	
	@Override
	public void onShowAlertDialog() {
		// Lets the screen turn off while an alert waits for the user.
		clearKeepScreenOnFlag();
	}
	
    @Override
    public void onStop() {
        super.onStop();
        sOnResume = false;
        clearKeepScreenOnFlag();
        // Pairs with the bind in onStart, so the service stays bound only while this activity is
        // started.
        unbindService();
    }
	
	// /////////////////////////////// Private methods ///////////////////////////////////
	private void bindService() {
		Intent intent = new Intent(this, MonitorMeterConnectionService.class);
		bindService(intent, mMonitorMeterConnectionServiceConnection, Context.BIND_AUTO_CREATE);
        mBound = true;
	}
	
	/**
	 * Cancels notification id 1387; it runs both when the activity is created and when the import
	 * finishes.
	 */
	private void cancelNotification() {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(1387);
	}
	
	private void clearKeepScreenOnFlag() {
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	
	private void startImportProcess() {
		// Does nothing unless bound, the service returns a connection and the import fragment
		// exists; the fragment then gets the MAC address and mode flags that onStart read.
		if (mBound) {
			AndroidBluetoothConnection androidBluetoothConnection = mMonitorMeterConnectionService.getMeterConnection();		
			if (androidBluetoothConnection != null) {				
				Fragment frag = getSupportFragmentManager().findFragmentByTag("FRAGMENT_IMPORT_DIALOG");
				if (frag != null) {
					((ImportFragment)frag).startImport(mMACAddress, mStartByListenMode, mBLEMode, mIsKNV);
				}
			}
		}
	}
	
	private void unbindService() {
		if (mBound) {
			// A bind still waiting for the service is released too.
			unbindService(mMonitorMeterConnectionServiceConnection);
			mBound = false;
		}
	}
	
	@Override
    protected void onResume() {
    	super.onResume();
    	sOnResume = true;
    }
	
	@Override
	protected void onStart() {
		super.onStart();
        
        // Re-reads the extras on every start, overwriting the values read in onCreate, then binds;
        // without extras nothing is bound, so no import starts.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
        	mMACAddress = getIntent().getExtras().getString("METER_MAC_ADDRESS");
        	mStartByListenMode = getIntent().getExtras().getBoolean("START_IMPORT_BY_LISTEN_MODE");
	        mBLEMode = getIntent().getExtras().getBoolean("BLE_MODE"); 
	        mIsKNV = getIntent().getExtras().getBoolean("IS_KNV");
	        
	        bindService();		
        }
	}

}
