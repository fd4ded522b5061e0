/*
 * Creates demo data once on a worker thread and tells TDLinkActivity when it is done. The
 * constructor opens the database and builds a SettingService with the stored demo flag;
 * startProcessDemo starts CreateDemoThread only when no thread is running and SettingService does
 * not report demo data as created. The thread writes the data, stores the update time, then posts
 * MESSAGE_STATE_FINISH_CREATE to CreateDemoHandler. The static sCreateDemoThreadStarted flag is
 * shared by all instances, so a second thread refuses to run.
 */
package com.velveria.tdlink.ws;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Message;

import com.velveria.tdlink.ws.service.SettingService;
import com.velveria.tdlink.ws.util.DbHelper;
import com.velveria.tdlink.ws.util.SharePreferencesUtils;

import java.util.Calendar;

public class ProcessDemo {
	
	private Context mContext;
	public static final String START_BY_ALARM_RECEIVER = "START_BY_ALARM_RECEIVER";
	
	private DbHelper mDbHelper;
	private SQLiteDatabase mDb;
	private SettingService mSettingService;
	
	private CreateDemoHandler mCreateDemoHandler;
	private CreateDemoThread mCreateDemoThread;

	public static final int MESSAGE_STATE_FINISH_CREATE = 1;
	public static boolean sCreateDemoThreadStarted = false;
	
	 /**
     * Notifies the activity after the demo data is created.
     */
	private static class CreateDemoHandler extends Handler {
		
		private Context mContext;
		/**
		 * Built in startProcessDemo, so that method must run on a thread with a Looper, and
		 * completion is handled there.
		 */
		public CreateDemoHandler(Context context) {
			mContext = context;
		}
		
		@Override
        public void handleMessage(Message msg) {
			if(msg != null && mContext != null) {
				switch (msg.what) {
					case MESSAGE_STATE_FINISH_CREATE:
						afterCreateDemo();
						break;
				}
			}
		}
		
		public void afterCreateDemo() {
			// The context given to ProcessDemo must be a TDLinkActivity for this cast to succeed.
			TDLinkActivity activity = (TDLinkActivity) mContext; 
			activity.afterUpdatedDemoData();
		}
	}
	
	private class CreateDemoThread extends Thread {
		
		private Context mContext;
		public CreateDemoThread(Context context) {
			mContext = context;
		}
		
		@Override
		public void run() {
			if(!sCreateDemoThreadStarted) {
				sCreateDemoThreadStarted = true;
				createDemoData(mContext);
				
				// Store the demo update time
				Calendar cal = Calendar.getInstance();
				SharePreferencesUtils.setValueToSharedPreferences(
					mContext, 
					"DEMO_UPDATED_DATE", 
					cal.getTimeInMillis());
				
				mCreateDemoHandler.sendEmptyMessage(MESSAGE_STATE_FINISH_CREATE);
				// Clearing the flag lets a later startProcessDemo run again once SettingService no
				// longer reports demo data as created.
				sCreateDemoThreadStarted = false;
			}
		}
	}
	
	public ProcessDemo(Context context) {
		mContext = context;
		setInstance(context);
	}
	
	private void setInstance(Context context) {
		mContext = context;
		mDbHelper = DbHelper.getDbHelper(context);
		mDb = mDbHelper.openDb();
		
		// Read the demo flag from the shared preferences
		boolean isDemo = 
			Boolean.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(
					context, 
					"DEMO_MODE", 
					false).toString());
		mSettingService = SettingService.newInstance(mDb, isDemo);
	}
	
	public void startProcessDemo() {
		if(!sCreateDemoThreadStarted &&	// static variable
				!SettingService.isCreatedDemo(mContext)) {
			// The handler must exist before the thread can report completion
			mCreateDemoHandler = new CreateDemoHandler(mContext);
			mCreateDemoThread = new CreateDemoThread(mContext);
			mCreateDemoThread.start();
		}
	}
	
	public void stopProcessDemo() {
        if(sCreateDemoThreadStarted &&
        		mCreateDemoThread != null) {
            if(mCreateDemoThread.isAlive()) {
            	mCreateDemoThread.interrupt();
            	mCreateDemoThread = null;
            }
        }
	}
	
	private void createDemoData(Context context) {
		mSettingService.createDemoData(context);
	}
	
	public void clearDemoData(Context context) {
		// Read the demo flag from the shared preferences
		boolean isDemo = 
			Boolean.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(
					context, 
					"DEMO_MODE", 
					false).toString());
		mSettingService.clearDemoData(context, isDemo);
	}

}
