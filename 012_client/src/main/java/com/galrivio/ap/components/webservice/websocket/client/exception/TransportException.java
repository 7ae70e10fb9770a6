/*
 * Unchecked exception, with or without a cause; APSockJSWebSocketClient's constructor throws it
 * for a null first argument with the Jetty transport.
 */
package com.galrivio.ap.components.webservice.websocket.client.exception;

public class TransportException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public TransportException(String msg) {
		super(msg);
	}
	
	public TransportException(String msg, Throwable cause) {
		super(msg, cause);
	}	
}
