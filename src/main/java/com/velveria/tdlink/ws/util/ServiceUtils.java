package com.velveria.tdlink.ws.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.util.Arrays;
import java.util.List;

/**
 * 啟動 Service & 停止 Service
 * 
 */
public class ServiceUtils {
	
	private static final String TAG = "ServiceUtils";

	/**
	 * 判斷該服務是否存在，若否則啟動服務
	 * @param clss - service(server) 那一個服務
	 */
	public static void startService(Context context, Class<?> clss) {

      // 取得服務狀態
      boolean isServiceFound = isServiceFound(context, clss);
      // Skipping the start matters because startService on a running service delivers
      // onStartCommand again. The check and the start are not atomic.
      if (!isServiceFound) {
      	Log.d(TAG, "Starting Service: " + clss.getSimpleName());
      	
    		// 啟動服務
      	Intent intent = new Intent(context, clss);
      	context.startService(intent);
      }else{
      	Log.i(TAG, "Service: " + clss.getSimpleName() + " already running !!!!!");
      }
  }
	
	 /**
   * 停止服務
   */
	public static void stopService(Context context, Class<?> clss) {

    // 取得服務狀態
    boolean isServiceFound = isServiceFound(context, clss);
    if (isServiceFound) {
    	// 服務存在就直接關閉服務
    	Log.d(TAG, "Stopping Service: " + clss.getSimpleName());
    	
    	// 停止服務
    	Intent intent = new Intent(context, clss);
    	context.stopService(intent);
    }else{
    	Log.i(TAG, "Service: " + clss.getSimpleName() + " not running !!!!!");
    }
}

	  /**
	   * 取得 Service 的狀態
	   */
		private static boolean isServiceFound(Context context, Class<?> clss) {
	    // 取得系統服務列表
	    ActivityManager manager = (ActivityManager) context
	        .getSystemService(Context.ACTIVITY_SERVICE);
	    // Integer.MAX_VALUE asks for every entry. Since Android 8.0 only the caller's own services
	    // are returned, which is all this check compares against.
	    List<ActivityManager.RunningServiceInfo> services = manager
	        .getRunningServices(Integer.MAX_VALUE);

	    // 預設服務不存在
	    boolean isServiceFound = false;

	    // 本身應用程式的封包名稱
	    final String packageName = context.getPackageName();
	    // 服務的名稱
	    final String clssName = clss.getName();

	    // 依序走訪每個服務的資訊，尋找是否存在
	    for (ActivityManager.RunningServiceInfo service : services) {
	    	
	    	// 先判斷是否為這個應用程式，再求是否服務已存在
	      if (packageName.equals(service.service.getPackageName())
	          && clssName.equals(service.service.getClassName())) {
	        // Both the package and the class name must match, so a same-named service in another
	        // app is not counted.
	        isServiceFound = true;
	        break;
	      }
	    }

	    return isServiceFound;
	  }

	/**
	 * Broadcasts one step of a service's work, its text under extraName, to this app only.
	 * Gives the step's 1-based place in states, the order the steps are declared in.
	 */
	public static int sendStateBroadcast(Context context, String[] states, String action,
			String extraName, String message) {
		Intent intent = new Intent(action);
		intent.putExtra(extraName, message);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
		return Arrays.asList(states).indexOf(action) + 1;
	}
}
