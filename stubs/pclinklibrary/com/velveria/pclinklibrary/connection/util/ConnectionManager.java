/*
 * Stand-in for the meter maker's library, which can't be had here.
 */
package com.velveria.pclinklibrary.connection.util;

import android.os.Handler;

import com.velveria.pclinklibrary.connection.AndroidBluetoothConnection;

public class ConnectionManager {

    public static AndroidBluetoothConnection createAndroidBluetoothConnection(Handler handler) {
        return new AndroidBluetoothConnection(handler);
    }
}
