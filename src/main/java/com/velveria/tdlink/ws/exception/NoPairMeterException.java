/*
 * Unchecked exception with a fixed message for when no meter is paired.
 */
package com.velveria.tdlink.ws.exception;

public class NoPairMeterException extends RuntimeException {
    private static final long serialVersionUID = 1588355691711556733L;

    public NoPairMeterException() {
    	super("no pair meter exception.");
    }

}
