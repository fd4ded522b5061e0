/*
 * Stand-in for the meter maker's library, which can't be had here: a detected meter and the
 * readings stored on it.
 */
package com.velveria.pclinklibrary.meter;

import com.velveria.pclinklibrary.meter.record.AbstractRecord;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractMeter {
    private final List<AbstractRecord> mRecords;

    protected AbstractMeter(List<? extends AbstractRecord> records) {
        mRecords = new ArrayList<AbstractRecord>(records);
    }

    /**
     * Every reading stored on the meter, oldest first.
     */
    public List<AbstractRecord> getStorageDataRecord() {
        return mRecords;
    }
}
