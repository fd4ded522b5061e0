/*
 * Keeps a Bluetooth meter connection listening in the background and, when a meter connects,
 * either starts record detection or opens ImportActivity. onStartCommand queues
 * MESSAGE_START_MONITOR to a background ServiceHandler, which creates the connection and starts
 * listening only while TDLinkActivity.sOnResume is set; screen and Bluetooth-state broadcasts
 * pause or restart listening under the same check. Classic connection events arrive on
 * MeterConnectionHandler and go through bringAppToForeground, while BLE events start a
 * v4BringThread that opens a GATT connection whose first notification is posted to v4BringHandler.
 * mMeterConnection, mBLEMode and the v4 thread and handler pair are shared by these threads and
 * callbacks, and detection results come back through getKNVRecordHandler.
 */
package com.velveria.tdlink.ws;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;

import com.velveria.pclinklibrary.android.bluetooth.util.BluetoothUtil;
import com.velveria.pclinklibrary.connection.AndroidBluetoothConnection;
import com.velveria.pclinklibrary.connection.util.ConnectionManager;
import com.velveria.pclinklibrary.exceptions.NotSupportBluetoothException;
import com.velveria.pclinklibrary.exceptions.NotSupportMeterException;
import com.velveria.pclinklibrary.interfaces.getStorageDataRecordInterface;
import com.velveria.pclinklibrary.meter.AbstractMeter;
import com.velveria.pclinklibrary.meter.record.WeightScaleRecord;
import com.velveria.pclinklibrary.meter.util.MeterManager;
import com.velveria.tdlink.ws.util.SharePreferencesUtils;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class MonitorMeterConnectionService extends Service {
	
    // Debugging
    private static final String TAG = "MonitorMeterConnectionService";

	/**
	 * Returned from every bind, so clients in the same process reach this instance through
	 * LocalBinder.getService.
	 */
	private final IBinder mBinder = new LocalBinder();
    
    /**
     * Class for clients to access.
     */
    public class LocalBinder extends Binder {
        MonitorMeterConnectionService getService() {
            return MonitorMeterConnectionService.this;
        }
    }
    
	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
	
	private BroadcastReceiver mBluetoothStateReceiver;
	
	private BroadcastReceiver mScreenStateReceiver;
    
    /**
     * Holds the last value passed to getKNVRecordHandler.onFinish, including null when no record
     * came back; being static, it outlives this service instance.
     */
    public static WeightScaleRecord mWSRecord;
    
    /**
     * Handler of incoming messages from clients.
     */
    private static final class ServiceHandler extends Handler {
    	
    	/**
    	 * Weak, so a queued message does not keep a destroyed service reachable; handleMessage
    	 * drops the message once the reference is cleared.
    	 */
    	private final WeakReference<MonitorMeterConnectionService> mService; 

        public ServiceHandler(Looper looper, MonitorMeterConnectionService service) {
            super(looper);
            mService = new WeakReference<MonitorMeterConnectionService>(service);
        }
        @Override
        public void handleMessage(Message msg) {
        	MonitorMeterConnectionService service = mService.get();            
            if (service == null) {
                return;
            }    
            switch (msg.what) {
            case MESSAGE_START_MONITOR:
            	// While the activity flag is clear the start request is dropped, and monitoring
            	// waits for a later screen-on or Bluetooth-on broadcast, which repeat the same
            	// check.
            	if(TDLinkActivity.sOnResume) {
            		service.setupAndroidBluetoothConnection();
                    service.switchToListenMode();
            	}
                break;            	
            }
        }
    }
    
    /**
     * Returns null until setupAndroidBluetoothConnection has created the connection.
     */
    public AndroidBluetoothConnection getMeterConnection() {
    	return mMeterConnection;
    }
	
	public static final int MESSAGE_START_MONITOR = 0;
	
	private MeterConnectionHandler mMeterConnectionHandler;
	
	/**
	 * What codes for v4BringHandler: a GATT notification from a device with one of the two listed
	 * names, one from any other named device, or a failed or timed-out connection; the fail code
	 * has no case there, so it only clears the v4 thread and handler.
	 */
	private static final int MESSAGE_STATE_DEVICE_KNV = 1;
	private static final int MESSAGE_STATE_DEVICE_NORMAL = 2;
	private static final int MESSAGE_STATE_FAIL = 3;
	
	/**
	 * Created in onCreate without a looper argument, so it runs on the thread that created the
	 * service; it acts only on what == 1 and maps each arg1 state code to one foreground path.
	 */
	private static class MeterConnectionHandler extends Handler {
		private final WeakReference<MonitorMeterConnectionService> mService; 

        public MeterConnectionHandler(MonitorMeterConnectionService service) {
            mService = new WeakReference<MonitorMeterConnectionService>(service);
        }
        @Override
        public void handleMessage(Message msg) {
        	MonitorMeterConnectionService service = mService.get();
            if (service == null) {
                return;
            }    
        	switch (msg.what) {
            case 1:	// state change
                Log.i(TAG, "MESSAGE_STATE_CHANGE: " + msg.arg1);
                switch (msg.arg1) {
                // Code 3 is acted on only in classic mode; while mBLEMode is still set from an
                // earlier BLE connection it is ignored.
                case 3:
                	if(!service.mBLEMode) {	// Classic Bluetooth mode
	                	service.bringAppToForeground(false);	        		
                	}
                	break;
                case 4:
            		service.writeLog("get connection by listen mode");
                	service.bringAppToForeground(false);
                	break;
                // This is the only path that passes true, which reaches ImportActivity as the
                // BLUETOOTH_STACK_FAIL extra.
                case 5:
                	service.writeLog("get bluetooth stack null exception");
                	service.bringAppToForeground(true);
                	break;
                // Code 6 takes the BLE path, which sets mBLEMode and starts the v4 thread.
                case 6:
                	service.bringAppToForegroundV4(false);
                	break;
                default:
                	break;
                }
                break;
        	}
		}
	}
	
    // Detect BLE device in the connected event
 	private AndroidBluetoothConnection.LeConnectedListener mLeConnectedListener = new AndroidBluetoothConnection.LeConnectedListener() {

		// A timeout puts the BLE side back to listening, then sends the fail code so the v4
		// handler ends the v4 thread's loop and clears both fields, letting the next BLE
		// connection start a fresh thread.
		@Override
		public void onConnectionTimeout() {
			mMeterConnection.LeDisconnect();
			mMeterConnection.LeListen();
			if(mV4BringHandler != null)
    			mV4BringHandler.sendEmptyMessage(MESSAGE_STATE_FAIL);
		}
		
		@SuppressLint("NewApi")
		@Override
		public void onDescriptorWrite_Complete(BluetoothGatt gatt,
				BluetoothGattDescriptor descriptor, int status) {			
		}
		
		@SuppressLint("NewApi")
		@Override
		public void onCharacteristicChanged_Notify(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic) {			
			// A notification from a device with no name is ignored entirely, without calling
			// LeConnected or posting to the v4 handler.
			if(gatt != null && gatt.getDevice() != null && gatt.getDevice().getName() != null) {
                boolean isKNV = false;
    			BluetoothDevice device = gatt.getDevice();				
    			if(device.getName().equalsIgnoreCase("knv v125") ||
    					device.getName().equalsIgnoreCase("diamond balance")) {
    				isKNV = true;
    			}	
    			mMeterConnection.LeConnected(device);
				// Only the first notification of a connection is reported: the v4 handler
				// clears itself when it handles it.
				if(mV4BringHandler == null)
					return;
				if(isKNV) {
					mV4BringHandler.sendEmptyMessage(MESSAGE_STATE_DEVICE_KNV);
				}
				else {
					mV4BringHandler.sendEmptyMessage(MESSAGE_STATE_DEVICE_NORMAL);
				}
            }
		}
		
		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic) {
		}

		@Override
		public void onConnectionStateChange_Disconnect(BluetoothGatt gatt,
				int status, int newState) {
			// Same reset as a timeout: back to BLE listening, and the pending bring is ended
			// through the fail code.
			mMeterConnection.LeDisconnect();
			mMeterConnection.LeListen();
			if(mV4BringHandler != null)
    			mV4BringHandler.sendEmptyMessage(MESSAGE_STATE_FAIL);
		}
	};
	
	// KNV: Define the KNV import data handler
	private getStorageDataRecordInterface getKNVRecordHandler = new getStorageDataRecordInterface() {
		
		// Called when detection started by detectConnectedMeter ends; a record opens
		// ImportActivity with IS_KNV true, no record returns whichever side mBLEMode names to
		// listening.
		@Override
		public void onFinish(WeightScaleRecord record) {
			mWSRecord = record;
			if(mWSRecord != null) {
				// Bring the app to the foreground
				final Intent intent = new Intent(MonitorMeterConnectionService.this, ImportActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);
				// START_IMPORT_BY_LISTEN_MODE is false here, unlike the classic non-matching path
				// in bringAppToForeground, and BLE_MODE carries the mode set by the last
				// connection.
				intent.putExtra("METER_MAC_ADDRESS", mMeterConnection.getConnectedDeviceAddress());
				intent.putExtra("START_IMPORT_BY_LISTEN_MODE", false);
				intent.putExtra("BLE_MODE", mBLEMode);
	            intent.putExtra("BLUETOOTH_STACK_FAIL", false);
	            intent.putExtra("IS_KNV", true);
				startActivity(intent);
			}
			else {
				// Go back to listen mode
				if(mBLEMode) {
					mMeterConnection.LeDisconnect();
					mMeterConnection.LeListen();
				}
				else {
					mMeterConnection.disconnect();
					mMeterConnection.listen();
				}
			}			
		}
		
	};
	
	/**
	 * Both are null between BLE connections; they are set together in startV4BringThread and
	 * cleared together when v4BringHandler handles any message or an ACL disconnect arrives.
	 */
	private v4BringThread mV4BringThread;
	private v4BringHandler mV4BringHandler;
	
	/**
	 * The handler is created on the calling thread, which for the code 6 path is
	 * MeterConnectionHandler's, so v4BringHandler messages run there and not on the v4 thread.
	 */
	private void startV4BringThread() {
		// Prevent from starting the mV4BringThread thread twice
		if(mV4BringThread == null) {
			mV4BringThread = new v4BringThread();
			mV4BringHandler = new v4BringHandler(MonitorMeterConnectionService.this);
			mV4BringThread.start();
		}
	}
	
	/**
	 * Gives the GATT connect its own looper thread; the loop keeps the thread alive until quitLoop
	 * is called from v4BringHandler or the ACL-disconnect branch.
	 */
	private class v4BringThread extends Thread {
		private Looper mLooper;

		@Override
		public void run() {
			Looper.prepare();
			// mLooper is stored before any early return, so quitLoop can end the loop once it is
			// running.
			mLooper = Looper.myLooper();
			if(mMeterConnection != null) {
				String deviceName = mMeterConnection.getConnectedDeviceName();
				if(deviceName != null) {
					// Diamond and FORA devices go back to listen mode
					if(deviceName.toLowerCase().contains("diamond") || 
	        				deviceName.toLowerCase().contains("fora")) {
						mMeterConnection.LeDisconnect();
	                    mMeterConnection.LeListen();
	                    // Sending the fail code here clears the thread and handler fields, so a
	                    // later BLE connection can start a new bring; the loop is never entered
	                    // and the thread ends.
	                    mV4BringHandler.sendEmptyMessage(MESSAGE_STATE_FAIL);
	                    return;
					}
					BluetoothDevice device = BluetoothUtil.getPairedDevice(mMeterConnection.getConnectedDeviceAddress());
       				// LeConnect is issued from this thread, with its looper started right after;
       				// the outcome arrives through mLeConnectedListener, set when the connection
       				// was created.
       				mMeterConnection.LeConnect(
       						getApplicationContext(),
    						device);
				}
			}
			Looper.loop();
		}

		/**
		 * Ends the loop once the bring is over; before the loop is prepared there is none to end.
		 */
		void quitLoop() {
			if(mLooper != null)
				mLooper.quit();
		}
	}

	/**
	 * Screen off stops listening; screen on restarts it under the same activity flag check as a
	 * service start.
	 */
	public class ScreenStateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			 boolean screenOn = false;
			 if(intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
				 // Clear all connection
				 pauseListenMode();
	          }
			 else if(intent.getAction().equals(Intent.ACTION_SCREEN_ON)){
				 screenOn = true;
				 // Start the socket to listen mode if the device is not connected
				 if(TDLinkActivity.sOnResume) {
					 setupAndroidBluetoothConnection();
	                 switchToListenMode();
	             }
			 }
			 if(screenOn){
				 writeLog("screen on");
				}
			 else{
				 writeLog("screen off");
			 }
		}
	}
	
	public class BluetoothStateReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
            	// A missing state extra yields BluetoothAdapter.ERROR, which matches no case, so
            	// only an empty log message is written.
            	final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                    BluetoothAdapter.ERROR);
            	String logMessage = "";
            	switch (state) {
	        	case BluetoothAdapter.STATE_ON:
	        		 logMessage = "Bluetooth on";
	        		 // Start the socket to listen mode if the device is not connected
	        		 if(TDLinkActivity.sOnResume) {
	        			 setupAndroidBluetoothConnection();
		                 switchToListenMode();
	        		 }     		 
	        		 break;
	        	case BluetoothAdapter.STATE_TURNING_ON:
	        		 logMessage = "Turning Bluetooth on...";
	        		 break;
	        	// Off and turning-off share one branch, so listening is paused as soon as the
	        	// adapter starts to turn off.
	        	case BluetoothAdapter.STATE_OFF:
	        	case BluetoothAdapter.STATE_TURNING_OFF:
	        		 logMessage = "Turning Bluetooth off...";
	        		// Clear all connection
	        		pauseListenMode();
	        		break;
            	}
            	writeLog(logMessage);
            } 
            else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
 				// Clear the V4 bring thread and handler
 	    		if(mV4BringThread != null) {
	    			mV4BringThread.quitLoop();
	    			mV4BringThread = null;
	    			mV4BringHandler = null;
	    		}
            	// The delayed reset runs only when the current device name exactly matches one of
            	// the two listed names and the disconnect is for that same address.
            	if(mMeterConnection != null && mMeterConnection.getConnectedDeviceName() != null &&
            			(mMeterConnection.getConnectedDeviceName().equalsIgnoreCase("knv v125") ||               			
            			mMeterConnection.getConnectedDeviceName().equalsIgnoreCase("diamond balance"))) {
            		BluetoothDevice disconnectedDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            		if(disconnectedDevice.getAddress().equals(mMeterConnection.getConnectedDeviceAddress())) {
            			// new Handler() binds to the receiver's thread, and the reset and return
            			// to listening run 500 ms after the disconnect broadcast.
            			new Handler().postDelayed(new Runnable() {
            				@Override
            				public void run() {
            					// KNV: Reset the connection after the device disconnects
                				if(mMeterConnection != null) {
                					mMeterConnection.disconnect();
                		        	if(getPackageManager().
                		    				hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                		    			mMeterConnection.LeDisconnect();
                		    		}
                				}
            					
                				// switchToListenMode starts listening only when getState() reports
                				// 0, so this relies on the disconnects above having returned the
                				// connection to that state.
                				switchToListenMode();
            				}
                    		
                    	}, 500);
            		}
            		
            	}
            }
		}
	}
	
	 /**
     * Handler of incoming messages for V4 devices
     */
    private class v4BringHandler extends Handler {
    	
    	private final WeakReference<MonitorMeterConnectionService> mService; 

        public v4BringHandler(MonitorMeterConnectionService service) {
            mService = new WeakReference<MonitorMeterConnectionService>(service);
        }
        /**
         * Clearing comes before every check, so any message, including the fail code, ends the
         * current bring and lets a new one start.
         */
        @Override
        public void handleMessage(Message msg) {
        	// End the v4 thread's loop, then clear the v4 thread and handler
        	if(mV4BringThread != null)
        		mV4BringThread.quitLoop();
        	mV4BringThread = null;
        	mV4BringHandler = null;
        	
        	if(msg == null)
       			return;
        	else if(mService == null)
        		return;
        	MonitorMeterConnectionService service = mService.get();            
            if (service == null) {
                return;
            }
        	
    		final Intent intent;
            switch(msg.what) {
            case MESSAGE_STATE_DEVICE_KNV:
				try {
					// Detection reports its record later through getKNVRecordHandler.onFinish; a
					// null meter or any exception returns the BLE side to listening at once.
					AbstractMeter meter = MeterManager.detectConnectedMeter(mMeterConnection, getKNVRecordHandler);
					if(meter == null)
    					throw new NotSupportMeterException();
				} catch (Exception e) {
					// There is no connected meter
					mMeterConnection.LeDisconnect();
					mMeterConnection.LeListen();
				}
				break;
            case MESSAGE_STATE_DEVICE_NORMAL:
            	intent = new Intent(MonitorMeterConnectionService.this, ImportActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("METER_MAC_ADDRESS", mMeterConnection.getConnectedDeviceAddress());
				intent.putExtra("START_IMPORT_BY_LISTEN_MODE", false);
				// BLE_MODE is fixed to true because this handler is reached only from the BLE
				// listener path.
				intent.putExtra("BLE_MODE", true);
	            intent.putExtra("BLUETOOTH_STACK_FAIL", false);
	            intent.putExtra("IS_KNV", false);
				startActivity(intent);
            	break;	            	
    		}	
        }
    };
	
	/**
	 * Handlers are created before either receiver is registered, because a broadcast can call
	 * setupAndroidBluetoothConnection, which hands mMeterConnectionHandler to the new connection.
	 */
	@Override
	public void onCreate() {
		try {
			// Start up the thread running the service.  Note that we create a
			// separate thread because the service normally runs in the process's
			// main thread, which we don't want to block.
			HandlerThread handlerThread = new HandlerThread("MonitorMeterConnectionServiceStartArguments",
					Process.THREAD_PRIORITY_BACKGROUND);
			handlerThread.start();

			// Get the HandlerThread's Looper and use it for our Handler 
			mServiceLooper = handlerThread.getLooper();
			mServiceHandler = new ServiceHandler(mServiceLooper, MonitorMeterConnectionService.this);
			
			mMeterConnectionHandler =  new MeterConnectionHandler(MonitorMeterConnectionService.this);
			
			// Get local Bluetooth adapter
			mLocalBluetoothAdapter = BluetoothUtil.getBluetoothAdapter();
			// mSupportBT becomes true only when getBluetoothAdapter returns without
			// NotSupportBluetoothException; on that exception neither receiver is registered and
			// the pause, setup and listen methods do nothing.
			mSupportBT = true;
			
			// Register for broadcasts on BluetoothAdapter state change
			mBluetoothStateReceiver = new BluetoothStateReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
			filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
			registerReceiver(mBluetoothStateReceiver, filter);
			
			// Add broadcast receiver to detect whether the screen is off or not
			mScreenStateReceiver = new ScreenStateReceiver();
			IntentFilter screenFilter = new IntentFilter();
    		screenFilter.addAction(Intent.ACTION_SCREEN_ON);
    		screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
    		registerReceiver(mScreenStateReceiver, screenFilter);
		}catch (NotSupportBluetoothException ex) {
			mSupportBT = false;
			writeLog("not support bt");
		}
		
	}
	
	@Override
	public void onDestroy() {
		writeLog("service done");
		// Receivers are unregistered only when onCreate registered them, as recorded by
		// mSupportBT.
		if (mSupportBT) {
			unregisterReceiver(mBluetoothStateReceiver);
			unregisterReceiver(mScreenStateReceiver);
		}
		// Quitting the looper ends the background HandlerThread, and start messages still queued
		// are not handled.
		mServiceLooper.quit();
	}
	
	// Local Bluetooth adapter
    private BluetoothAdapter mLocalBluetoothAdapter;
    private boolean mSupportBT;
	
	/**
     * Incoming meter connection.
     */
    private AndroidBluetoothConnection mMeterConnection;
    private Looper mServiceLooper;
	private ServiceHandler mServiceHandler;
	
	// Whether the meter is connected in BLE mode
 	private boolean mBLEMode;
    
    /**
     * Called by the system every time a client explicitly starts the service by calling
     * {@link android.content.Context#startService}, providing the arguments it supplied and a
     * unique integer token representing the start request.  Do not call this method directly.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	writeLog("service starting");
        // Each start call queues another start message; repeats create no second connection, and
        // listening starts only from state 0.
        Message msg = mServiceHandler.obtainMessage();
        msg.arg1 = startId;
        msg.what = MESSAGE_START_MONITOR;
        mServiceHandler.sendMessage(msg);
        
        // We want this service to continue running until it is explicitly
        // stopped, so return sticky.
        return START_STICKY;
    }
    
    /**
     * Acts only when the adapter is on and the connection reports state 1; the BLE side is
     * disconnected too when the device has the BLE feature.
     */
    public void pauseListenMode() {
    	if(mSupportBT) {
	    	if (mMeterConnection != null && mLocalBluetoothAdapter.isEnabled() &&
	        		mMeterConnection.getState() == 1) {
	            // Only pause while the connection is listening
	        	mMeterConnection.disconnect();
	        	if(getPackageManager().
	    				hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
	    			mMeterConnection.LeDisconnect();
	    		}
	        	writeLog("pause listen mode");
	        }
    	}
	}
    
    /**
     * Creates the connection only once; later calls keep the existing one. Any exception during
     * creation is swallowed, and while mMeterConnection stays null, switchToListenMode does
     * nothing.
     */
    public void setupAndroidBluetoothConnection() {
    	if(mSupportBT) {
			if(mMeterConnection == null) {
				Log.i(TAG, "setupAndroidBluetoothConnection()");
				try {
					mMeterConnection = ConnectionManager.createAndroidBluetoothConnection(mMeterConnectionHandler);
					// Add BLE Support
					mMeterConnection.setLeConnectedListener(mLeConnectedListener);
					updatePairedList();
				}catch(Exception ex) {}
			}
    	}
    }
    
    /**
     * Reads preference keys with suffixes 0 to 9 in order and stops at the first missing or empty
     * slot. Example: slots 0 and 1 set, slot 2 empty, slot 3 set gives two map entries and
     * listCount 2. mMeterConnection must already be non-null.
     */
    public void updatePairedList() {
    	Map<String, String> meterList;
    	// Get all paired device address
		String key; int listCount = 0;
		meterList = new HashMap<String, String>();
		for(int i=0; i<10; i++){
			key = "BLE_PAIRED_METER_ADDR_" + i;
			if(SharePreferencesUtils.checkSharedPreferencesKey(getApplicationContext(), key)) {
				String address  = SharePreferencesUtils.getValueFromSharedPreferences(getApplicationContext(), key, "").toString();
				if(!TextUtils.isEmpty(address)) {
					// Key by slot because different meters may share the same paired address
					meterList.put(key, address);
					listCount++;
				}
				else {
					break;
				}
			}
			else {
				break;
			}
		}
		// Update the paired list
		mMeterConnection.updatePairedList(meterList, listCount);
    }
    
    /**
     * Needs a created connection and an enabled adapter; classic listening always starts from
     * state 0, and BLE listening only when the device reports the BLE feature.
     */
    public void switchToListenMode() {
    	if(mSupportBT) {
			if (mMeterConnection != null && mLocalBluetoothAdapter.isEnabled()) {
	            // Only start listening if the connection is idle
	            if (mMeterConnection.getState() == 0) {
            		// Start the Bluetooth connection services
                    mMeterConnection.listen();
            		if(getPackageManager().
            				hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            			mMeterConnection.LeListen();
            		}
                    writeLog("start monitor and listen bt connection");
	            }
	        }
		}
	}
    
    private void bringAppToForegroundV4(boolean isBTConnectionIOException) {
 		// Set the BLE flag
 		mBLEMode = true;
 		
 		startV4BringThread();
    }
    
    /**
     * The substring test runs first and sends matching names back to classic listening; only names
     * that pass it reach the exact-name test, which starts record detection, and every other name
     * opens ImportActivity in listen mode.
     */
    private void bringAppToForeground(boolean isBTConnectionIOException) {
 		// Clear the BLE flag
 		mBLEMode = false;
 		
 		if(mMeterConnection != null) {
        	final Intent intent;
    		String deviceName = mMeterConnection.getConnectedDeviceName();
    		if(deviceName != null) {
    			// Diamond and FORA devices go back to listen mode
    			if(deviceName.toLowerCase().contains("diamond") || 
        				deviceName.toLowerCase().contains("fora")) {
    				mMeterConnection.disconnect();
    				mMeterConnection.listen();
        		}
        		else {
        			boolean isKNV = false;
            		// Check whether the device is KNV or not
            		if(deviceName.equalsIgnoreCase("knv v125") ||               			
                			deviceName.equalsIgnoreCase("diamond balance")) {
            			isKNV = true;
            		}
            		
            		if(isKNV) {
        				try {
        					AbstractMeter meter = MeterManager.detectConnectedMeter(mMeterConnection, getKNVRecordHandler);
        					if(meter == null)
    	    					throw new NotSupportMeterException();
        				} catch (Exception e) {
    						// There is no connected meter
        					mMeterConnection.disconnect();
        					mMeterConnection.listen();
    					}
            		}
            		else {
            			intent = new Intent(this, ImportActivity.class);
                		intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);
                		
                		// put intent extra data
                		intent.putExtra("METER_MAC_ADDRESS", mMeterConnection.getConnectedDeviceAddress());
                		intent.putExtra("START_IMPORT_BY_LISTEN_MODE", true);
                   		intent.putExtra("BLE_MODE", false);
                        intent.putExtra("BLUETOOTH_STACK_FAIL", isBTConnectionIOException);
                        intent.putExtra("IS_KNV", isKNV);
                        startActivity(intent);
            		}
        		}
        	}
        }
    }
    
    private void writeLog(String logString ) {
    }

}
