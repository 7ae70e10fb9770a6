/*
 * Unchecked exception, with message and cause, that getWebSocketClient throws when the SockJS
 * handshake fails or never completes.
 */
package com.galrivio.ap.components.webservice.websocket.client.exception;

public class HandshakeException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public HandshakeException(String msg, Throwable cause) {
		super(msg, cause);
	}	
}
