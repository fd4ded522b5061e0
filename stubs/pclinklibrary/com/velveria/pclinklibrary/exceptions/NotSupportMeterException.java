/*
 * Stand-in for the meter maker's library, which can't be had here: thrown when the connected
 * device is no meter the library knows.
 */
package com.velveria.pclinklibrary.exceptions;

public class NotSupportMeterException extends Exception {
    private static final long serialVersionUID = 1L;
}
