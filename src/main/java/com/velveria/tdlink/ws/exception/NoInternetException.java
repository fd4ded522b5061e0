/*
 * Unchecked exception with a fixed message for a missing internet connection.
 */
package com.velveria.tdlink.ws.exception;

public class NoInternetException extends RuntimeException {

	private static final long serialVersionUID = -4367686906003892334L;

	public NoInternetException() {
		super("No Internet Exception");
	}
}
