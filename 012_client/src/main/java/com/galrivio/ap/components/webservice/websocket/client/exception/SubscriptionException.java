/*
 * Unchecked exception that carries a message and the cause it wraps, so callers need not declare
 * it.
 */
package com.galrivio.ap.components.webservice.websocket.client.exception;

public class SubscriptionException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public SubscriptionException(String msg, Throwable cause) {
		super(msg, cause);
	}	
}
