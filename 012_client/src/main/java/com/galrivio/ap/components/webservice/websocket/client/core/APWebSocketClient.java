package com.galrivio.ap.components.webservice.websocket.client.core;

import java.net.URI;

import org.springframework.util.concurrent.ListenableFuture;
import org.springframework.web.socket.WebSocketHandler;
import org.springframework.web.socket.WebSocketHttpHeaders;
import org.springframework.web.socket.WebSocketSession;
import org.springframework.web.socket.client.WebSocketClient;

/**
 * The Class APWebSocketClient.
 *
 * @param <T> the client type
 */
public abstract class APWebSocketClient<T> implements WebSocketClient {

	/** The client type. */
	private T clientType;

	/**
	 * Gets the client type.
	 *
	 * @return the client type
	 */
	public T getClientType() {
		// APSockJSWebSocketClient binds T to the model enum WebSocketClientType. The value is null
		// unless setClientType is called.
		return clientType;
	}

	/**
	 * Sets the client type.
	 *
	 * @param clientType the new client type
	 */
	public void setClientType(T clientType) {
		this.clientType = clientType;
	}

	/**
	 * Do handshake.
	 *
	 * @param webSocketHandler the web socket handler
	 * @param uriTemplate the uri template
	 * @param uriVariables the uri variables
	 * @return the listenable future
	 */
	@Override
	public final ListenableFuture<WebSocketSession> doHandshake(WebSocketHandler webSocketHandler, String uriTemplate,
			Object... uriVariables) {

		// Both doHandshake overloads are final, so subclasses cannot replace them. Subclasses open
		// connections through connect() instead.
		return null;

	}

	/**
	 * Do handshake.
	 *
	 * @param webSocketHandler the web socket handler
	 * @param headers the headers
	 * @param uri the uri
	 * @return the listenable future
	 */
	@Override
	public final ListenableFuture<WebSocketSession> doHandshake(WebSocketHandler webSocketHandler,
			WebSocketHttpHeaders headers, URI uri) {

		return null;

	}

	/**
	 * Send message.
	 *
	 * @param event the event
	 * @param payload the payload
	 */
	public abstract void sendMessage(String event, Object payload);

	/**
	 * Connect.
	 *
	 * @param payloadResource the payload resource
	 * @param channel the channel
	 * @param webSocketHandler the web socket handler
	 * @param endPoint the end point
	 */
	public abstract void connect(String payloadResource, String channel, WebSocketHandler webSocketHandler,
			String endPoint);

	/**
	 * Close.
	 */
	public abstract void close();
	
	/**
	 * Checks whether the session is open.
	 *
	 * @return true if the session is open
	 */
	public abstract boolean isOpen();
	
	/**
	 * Stop
	 */
	public abstract void stop();
}
