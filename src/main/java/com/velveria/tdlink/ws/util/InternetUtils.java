/*
 * getActiveNetworkInfo returns null when no network is active, which counts as offline; otherwise
 * the result is that network's own connected flag.
 */
package com.velveria.tdlink.ws.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The device's own network state; no outside host is probed.
 */
public class InternetUtils {

    public static boolean isOnLine(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }
}
