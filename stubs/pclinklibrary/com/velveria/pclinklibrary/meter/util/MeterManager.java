/*
 * Stand-in for the meter maker's library, which can't be had here: detects the meter on a
 * connection.
 */
package com.velveria.pclinklibrary.meter.util;

import com.velveria.pclinklibrary.connection.AndroidBluetoothConnection;
import com.velveria.pclinklibrary.interfaces.getStorageDataRecordInterface;
import com.velveria.pclinklibrary.meter.AbstractMeter;
import com.velveria.pclinklibrary.meter.record.WeightScaleRecord;

import java.util.List;

public class MeterManager {

    /**
     * The meter connected on the connection, or null when none is. A KNV scale also hands its
     * latest reading (null when it holds none) to the callback.
     */
    public static AbstractMeter detectConnectedMeter(AndroidBluetoothConnection connection,
            getStorageDataRecordInterface callback) {
        AndroidBluetoothConnection.Scale scale = connection.getConnectedScale();
        if (scale == null) {
            return null;
        }
        List<WeightScaleRecord> records = scale.getRecords();
        if (callback != null && scale.isKnv()) {
            callback.onFinish(records.isEmpty() ? null : records.get(records.size() - 1));
        }
        return new AbstractMeter(records) {
        };
    }
}
