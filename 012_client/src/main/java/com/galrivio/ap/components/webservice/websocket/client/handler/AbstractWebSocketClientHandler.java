/*
 * Abstract Spring WebSocket handler whose subclasses supply the connection-established and
 * transport-error callbacks, while the close callback here decides whether to reconnect. A
 * reconnect happens only when the close code is not NORMAL, clientInfo has been set and its
 * keep-alive flag is true. The stored channel, endpoint, event, payload resource and retry
 * interval then go to the session factory along with this same handler, so the new session reports
 * back here and can retry again.
 */
package com.galrivio.ap.components.webservice.websocket.client.handler;

import com.galrivio.ap.components.webservice.websocket.client.api.WebSocketClientSessionFactory;
import com.galrivio.ap.components.webservice.websocket.client.model.WebSocketClientInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.socket.CloseStatus;
import org.springframework.web.socket.WebSocketSession;
import org.springframework.web.socket.handler.AbstractWebSocketHandler;

/**
 * This class would handle all the web socket client events.
 */

public abstract class AbstractWebSocketClientHandler extends AbstractWebSocketHandler {

	protected final static Logger LOG	= LoggerFactory.getLogger(AbstractWebSocketClientHandler.class);
	/**
	 * Stays null until setClientInfo is called; while it is null, a closed connection is never
	 * retried.
	 */
	protected	WebSocketClientInfo	clientInfo	= null;
	
	public abstract void afterConnectionEstablished(WebSocketSession session);

	@Override
	public void afterConnectionClosed(WebSocketSession session, CloseStatus status) {
		// Example: close code 1000 (NORMAL) ends quietly, while code 1006 with keep-alive on
		// starts a retry.
		if (!status.equalsCode(CloseStatus.NORMAL) && clientInfo != null && clientInfo.isKeepConnectionAlive()) {
			LOG.error("Web Socket connection error. Error Code (" + status.getCode() + "): Reason For Error: " + status.getReason());
			LOG.info("Retrying to establish WebSocket connection with channel: " + clientInfo.getChannel());
			WebSocketClientSessionFactory.createAndRunPersistantWebSocketClientThread(clientInfo.getChannel(), clientInfo.getEndPoint(), clientInfo.getEvent(), 
					clientInfo.getPayloadResource(), this, clientInfo.getRetryInterval());
			LOG.info("Established WebSocket connection to channel: " + clientInfo.getChannel());
		}
	}
	
	public abstract void handleTransportError(WebSocketSession session, Throwable exception);

	public void setClientInfo(WebSocketClientInfo clientInfo) {
		this.clientInfo = clientInfo;
	}
}
