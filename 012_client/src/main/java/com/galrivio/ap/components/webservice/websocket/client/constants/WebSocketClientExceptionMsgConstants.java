package com.galrivio.ap.components.webservice.websocket.client.constants;

/**
 * The Class WebSocketClientExceptionMsgConstants.
 */
public class WebSocketClientExceptionMsgConstants {
	
	/**
	 * Private constructor, because this class only holds message strings.
	 * INSUFFICIENT_PARAM_EXCEPTION is thrown when channel or payloadResource is null.
	 */
	private WebSocketClientExceptionMsgConstants() {
	}

	/** The Constant TRANSPORT_EXCEPTION. */
	public static final String TRANSPORT_EXCEPTION = "Transport Exception";
	
	/** The Constant HANDSHAKE_EXCEPTION. */
	public static final String HANDSHAKE_EXCEPTION = "Handshake Exception";
	
	/** The Constant SUBSCRIPTION_EXCEPTION. */
	public static final String SUBSCRIPTION_EXCEPTION = "Subscription Exception";
	
	/** The Constant INSUFFICIENT_PARAM_EXCEPTION. */
	public static final String INSUFFICIENT_PARAM_EXCEPTION = "System or Channel Not Found Exception";
	
	/** The Constant CLIENT_CLOSE_EXCEPTION. */
	public static final String CLIENT_CLOSE_EXCEPTION = "Client Close Exception";
}
