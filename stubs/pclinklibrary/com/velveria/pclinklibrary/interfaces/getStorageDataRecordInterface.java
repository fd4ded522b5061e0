/*
 * Stand-in for the meter maker's library, which can't be had here: receives the reading a KNV
 * scale hands over when it is detected.
 */
package com.velveria.pclinklibrary.interfaces;

import com.velveria.pclinklibrary.meter.record.WeightScaleRecord;

public interface getStorageDataRecordInterface {
    void onFinish(WeightScaleRecord record);
}
