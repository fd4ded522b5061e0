/*
 * Stand-in for the meter maker's library, which can't be had here: the phone's Bluetooth
 * adapter and its paired devices, read through Android's own Bluetooth classes.
 */
package com.velveria.pclinklibrary.android.bluetooth.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.velveria.pclinklibrary.exceptions.NotSupportBluetoothException;

import java.util.ArrayList;
import java.util.List;

public class BluetoothUtil {

    /**
     * Lower-case name parts of the meter series this stand-in knows: weight scales.
     */
    private static final String[] METER_SERIES = { "scale", "knv", "balance" };

    public static BluetoothAdapter getBluetoothAdapter() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            throw new NotSupportBluetoothException();
        }
        return adapter;
    }

    public static List<BluetoothDevice> getPairedDevices() {
        return new ArrayList<BluetoothDevice>(getBluetoothAdapter().getBondedDevices());
    }

    /**
     * The paired device with this address, or null when none is paired.
     */
    public static BluetoothDevice getPairedDevice(String address) {
        for (BluetoothDevice device : getPairedDevices()) {
            if (device.getAddress().equalsIgnoreCase(address)) {
                return device;
            }
        }
        return null;
    }

    /**
     * Whether a device of this lower-case name is a meter the library supports.
     */
    public static boolean checkMeterSeries(String deviceName) {
        for (String series : METER_SERIES) {
            if (deviceName.contains(series)) {
                return true;
            }
        }
        return false;
    }
}
