/*
 * Unchecked exception carrying a message and an optional cause, thrown without needing a throws
 * clause.
 */
package com.galrivio.ap.components.webservice.websocket.client.exception;

public class InsufficientParameterException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public InsufficientParameterException(String msg) {
		super(msg);
	}
	
	public InsufficientParameterException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
