/*
 * Unchecked exception with a fixed message, thrown when Bluetooth is not enabled.
 */
package com.velveria.tdlink.ws.exception;

public class BluetoothNotEnabledException extends RuntimeException {
    private static final long serialVersionUID = 6451619776280639013L;

    public BluetoothNotEnabledException() {
        super("Bluetooth was not enalbed.");
    }

}
