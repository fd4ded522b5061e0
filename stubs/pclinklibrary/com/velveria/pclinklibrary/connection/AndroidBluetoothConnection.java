/*
 * Stand-in for the meter maker's library and the scales it talks to, which can't be had here.
 * A test or a try puts a scale in range (its name, address and stored readings), where a
 * connection asked for its address connects it; or the scale calls the phone (the user steps on
 * it), and a listening connection accepts it and reports to its handler (what 1, arg1 4:
 * connected by listen mode). Nothing is sent over the air: the readings are the ones the scale
 * was given.
 */
package com.velveria.pclinklibrary.connection;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Context;
import android.os.Handler;

import com.velveria.pclinklibrary.meter.record.WeightScaleRecord;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AndroidBluetoothConnection {

    private static final int STATE_NONE = 0;
    private static final int STATE_LISTEN = 1;
    private static final int STATE_CONNECTED = 3;

    private static final int MESSAGE_STATE_CHANGE = 1;
    private static final int STATE_CONNECTED_BY_LISTEN_MODE = 4;

    private static final List<Scale> sScalesInRange = new ArrayList<Scale>();
    private static final List<Scale> sScalesCalling = new ArrayList<Scale>();
    private static final List<AndroidBluetoothConnection> sListening = new ArrayList<AndroidBluetoothConnection>();

    /**
     * A scale within reach: its name, address and the readings stored on it, oldest first.
     */
    public static class Scale {
        private final String mName;
        private final String mAddress;
        private final List<WeightScaleRecord> mRecords;

        public Scale(String name, String address, List<WeightScaleRecord> records) {
            mName = name;
            mAddress = address;
            mRecords = records;
        }

        public List<WeightScaleRecord> getRecords() {
            return mRecords;
        }

        public boolean isKnv() {
            return mName.equalsIgnoreCase("knv v125") || mName.equalsIgnoreCase("diamond balance");
        }
    }

    public interface LeConnectedListener {
        void onConnectionTimeout();

        void onDescriptorWrite_Complete(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status);

        void onCharacteristicChanged_Notify(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);

        void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);

        void onConnectionStateChange_Disconnect(BluetoothGatt gatt, int status, int newState);
    }

    private final Handler mHandler;
    private LeConnectedListener mLeConnectedListener;
    private Map<String, String> mPairedList;
    private int mState = STATE_NONE;
    private Scale mConnectedScale;

    public AndroidBluetoothConnection(Handler handler) {
        mHandler = handler;
    }

    /**
     * Puts a scale in range, to be connected by its address.
     */
    public static void putScaleInRange(Scale scale) {
        synchronized (sScalesInRange) {
            sScalesInRange.add(scale);
        }
    }

    /**
     * The scale comes in range and calls the phone; a listening connection accepts it at once,
     * or as soon as it listens.
     */
    public static void callFromScale(Scale scale) {
        AndroidBluetoothConnection listener;
        synchronized (sScalesInRange) {
            sScalesCalling.add(scale);
            listener = sListening.isEmpty() ? null : sListening.get(0);
        }
        if (listener != null) {
            listener.accept();
        }
    }

    public void setLeConnectedListener(LeConnectedListener listener) {
        mLeConnectedListener = listener;
    }

    public void updatePairedList(Map<String, String> pairedList, int count) {
        mPairedList = pairedList;
    }

    public synchronized int getState() {
        return mState;
    }

    /**
     * Waits for a scale to connect; one already in range connects at once.
     */
    public void listen() {
        synchronized (sScalesInRange) {
            mState = STATE_LISTEN;
            sListening.add(this);
        }
        accept();
    }

    private void accept() {
        Scale scale;
        synchronized (sScalesInRange) {
            if (mState != STATE_LISTEN || sScalesCalling.isEmpty()) {
                return;
            }
            scale = sScalesCalling.remove(0);
            sListening.remove(this);
            mConnectedScale = scale;
            mState = STATE_CONNECTED;
        }
        mHandler.obtainMessage(MESSAGE_STATE_CHANGE, STATE_CONNECTED_BY_LISTEN_MODE, -1).sendToTarget();
    }

    /**
     * Connects the scale in range at this address; false when none is.
     */
    public boolean connect(String address) {
        synchronized (sScalesInRange) {
            for (Scale scale : sScalesInRange) {
                if (scale.mAddress.equalsIgnoreCase(address)) {
                    sListening.remove(this);
                    mConnectedScale = scale;
                    mState = STATE_CONNECTED;
                    return true;
                }
            }
        }
        return false;
    }

    public void disconnect() {
        synchronized (sScalesInRange) {
            sListening.remove(this);
            mConnectedScale = null;
            mState = STATE_NONE;
        }
    }

    public void LeListen() {
    }

    public void LeDisconnect() {
    }

    public void LeConnect(Context context, BluetoothDevice device) {
    }

    public void LeConnected(BluetoothDevice device) {
    }

    public Scale getConnectedScale() {
        return mConnectedScale;
    }

    public String getConnectedDeviceName() {
        Scale scale = mConnectedScale;
        return scale == null ? null : scale.mName;
    }

    public String getConnectedDeviceAddress() {
        Scale scale = mConnectedScale;
        return scale == null ? null : scale.mAddress;
    }
}
