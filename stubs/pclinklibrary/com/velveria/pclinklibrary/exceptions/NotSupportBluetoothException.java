/*
 * Stand-in for the meter maker's library, which can't be had here: thrown when the device has
 * no Bluetooth adapter. Unchecked, as callers reach the adapter without a try.
 */
package com.velveria.pclinklibrary.exceptions;

public class NotSupportBluetoothException extends RuntimeException {
    private static final long serialVersionUID = 1L;
}
