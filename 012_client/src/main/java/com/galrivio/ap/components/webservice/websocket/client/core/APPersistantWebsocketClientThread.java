package com.galrivio.ap.components.webservice.websocket.client.core;

import com.galrivio.ap.components.webservice.websocket.client.api.WebSocketClientSessionFactory;
import com.galrivio.ap.components.webservice.websocket.client.handler.AbstractWebSocketClientHandler;
import com.galrivio.ap.components.webservice.websocket.client.model.WebSocketClientInfo;
import com.galrivio.ap.components.webservice.websocket.client.model.WebSocketClientType;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.client.RestOperations;

/**
 * The Class APPersistantWebsocketClientThread.
 */
public class APPersistantWebsocketClientThread implements Runnable {

	/** The Constant LOG. */
	private static final Logger LOG = LoggerFactory.getLogger(APPersistantWebsocketClientThread.class);

	/** The retry interval. */
	private int retryInterval;
	
	/** The channel. */
	private String channel;

	/** The end point. */
	private String endPoint;
	
	/** The event. */
	private String event;
	
	/** The payload resource. */
	private String payloadResource;
	
	/** The handler. */
	private AbstractWebSocketClientHandler handler;
	
	/** The rest operations. */
	private RestOperations restOperations;

	/** The ws client. */
	private APWebSocketClient<?> wsClient;

	/**
	 * Instantiates a new AP persistant websocket client thread.
	 */
	@SuppressWarnings("unused")
	private APPersistantWebsocketClientThread() {
	}

	/**
	 * Instantiates a new AP persistant websocket client thread.
	 *
	 * @param channel         the channel
	 * @param endPoint        the end point
	 * @param event           the event
	 * @param payloadResource the payload resource
	 * @param handler         the handler
	 * @param retryInterval   the retry interval
	 */
	public APPersistantWebsocketClientThread(String channel, String endPoint, String event, String payloadResource,
			AbstractWebSocketClientHandler handler, int retryInterval) {

		this.channel = channel;
		this.endPoint = endPoint;
		this.event = event;
		this.payloadResource = payloadResource;
		this.handler = handler;
		this.retryInterval = retryInterval;
		// A null handler throws NullPointerException here. Client info is stored on the handler
		// before any connection exists.
		this.handler.setClientInfo(
				new WebSocketClientInfo(channel, endPoint, event, payloadResource, retryInterval, true));

	}

	/**
	 * Method run
	 */
	@Override
	public void run() {
		// Runs the blocking retry loop on this thread. run() returns once a client is connected or
		// the thread is interrupted.
		createWsClient();
	}

	/**
	 * Method createWsClient
	 */
	public final void createWsClient() {
		// Each attempt builds a new factory and SockJS client. Any Exception, including
		// InsufficientParameterException for a missing channel or payloadResource, leads to
		// another attempt after retryInterval seconds. With retryInterval 5, attempts start about
		// every 5 seconds plus the time an attempt takes. An interrupt ends the attempts, leaving
		// wsClient null and the interrupt set.
		while (true) {
			try {
				LOG.info("Trying to connect to  websocket endpoint : {}", endPoint);
				wsClient = new WebSocketClientSessionFactory.Builder().channel(channel).endPoint(endPoint).event(event)
						.handler(this.handler).payloadResource(payloadResource).restOperations(restOperations).build()
						.getWebSocketClient(WebSocketClientType.SOCKJS);
				break;
			} catch (Exception e) {
				LOG.warn("Trying to reconnect to websocket endpoint : {}", endPoint);
				LOG.trace("Exception stacktrace: ", e);
				try {
					// A retryInterval of zero or less does not pause, so attempts follow back to
					// back.
					TimeUnit.SECONDS.sleep(retryInterval);
				} catch (InterruptedException ie) {
					LOG.error("Unable to connect. Exception: {}", ie.getMessage());
					LOG.trace(ie.getMessage(), ie);
					Thread.currentThread().interrupt();
					break;
				}
			}
		}
	}

	/**
	 * Method getWsClient
	 * 
	 * @return APWebSocketClient<?>
	 */
	public APWebSocketClient<?> getWsClient() {
		// Null until createWsClient has completed.
		return wsClient;
	}

	/**
	 * Gets the rest operations.
	 *
	 * @return the rest operations
	 */
	public RestOperations getRestOperations() {
		return restOperations;
	}

	/**
	 * Sets the rest operations.
	 *
	 * @param restOperations the new rest operations
	 */
	public void setRestOperations(RestOperations restOperations) {
		this.restOperations = restOperations;
	}

}
