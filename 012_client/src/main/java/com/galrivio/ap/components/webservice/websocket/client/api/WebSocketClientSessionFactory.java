package com.galrivio.ap.components.webservice.websocket.client.api;

import static com.galrivio.ap.components.webservice.websocket.client.constants.WebSocketClientExceptionMsgConstants.INSUFFICIENT_PARAM_EXCEPTION;

import com.galrivio.ap.components.webservice.websocket.client.core.APPersistantWebsocketClientThread;
import com.galrivio.ap.components.webservice.websocket.client.core.APSockJSWebSocketClient;
import com.galrivio.ap.components.webservice.websocket.client.core.APWebSocketClient;
import com.galrivio.ap.components.webservice.websocket.client.exception.InsufficientParameterException;
import com.galrivio.ap.components.webservice.websocket.client.handler.AbstractWebSocketClientHandler;
import com.galrivio.ap.components.webservice.websocket.client.model.TransportType;
import com.galrivio.ap.components.webservice.websocket.client.model.WebSocketClientType;
import com.galrivio.ap.components.webservice.websocket.client.model.XhrTransportType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.client.RestOperations;
import org.springframework.web.socket.WebSocketSession;

/**
 * The Class WebSocketClientSessionFactory.
 */
public class WebSocketClientSessionFactory {

	/** The Constant LOG. */
	protected static final Logger LOG = LoggerFactory.getLogger(WebSocketClientSessionFactory.class);
	
	/** The xhr transport. */
	private final XhrTransportType xhrTransport;
	
	/** The web socket transport. */
	private final TransportType webSocketTransport;
	
	/** The rest operations. */
	private final RestOperations restOperations;
	
	/** The handler. */
	private final AbstractWebSocketClientHandler handler;
	
	/** The end point. */
	private final String endPoint;
	
	/** The channel. */
	private final String channel;
	
	/** The event. */
	private final String event;
	
	/** The payload. */
	private final Object payload;

	/** The ws client session. */
	private WebSocketSession wsClientSession;
	
	/** The sock JS client. */
	private APSockJSWebSocketClient sockJSClient;
	
	/** The payload resource. */
	private String payloadResource;

	/**
	 * The Class Builder.
	 */
	public static class Builder {
		
		/** The xhr transport. */
		private XhrTransportType xhrTransport;
		
		/** The web socket transport. */
		private TransportType webSocketTransport;
		
		/** The handler. */
		private AbstractWebSocketClientHandler handler;
		
		/** The rest operations. */
		private RestOperations restOperations;
		
		/** The channel. */
		private String channel;
		
		/** The payload resource. */
		private String payloadResource;
		
		/** The end point. */
		private String endPoint;
		
		/** The event. */
		private String event;
		
		/** The payload. */
		private Object payload;

		/**
		 * Xhr transport.
		 *
		 * @param xhrTransport the xhr transport
		 * @return the builder
		 */
		public Builder xhrTransport(XhrTransportType xhrTransport) {
			this.xhrTransport = xhrTransport;
			return this;
		}

		/**
		 * Rest operations.
		 *
		 * @param restOperations the rest operations
		 * @return the builder
		 */
		public Builder restOperations(RestOperations restOperations) {
			this.restOperations = restOperations;
			return this;
		}

		/**
		 * Web socket transport.
		 *
		 * @param webSocketTransport the web socket transport
		 * @return the builder
		 */
		public Builder webSocketTransport(TransportType webSocketTransport) {
			this.webSocketTransport = webSocketTransport;
			return this;
		}

		/**
		 * Handler.
		 *
		 * @param handler the handler
		 * @return the builder
		 */
		public Builder handler(AbstractWebSocketClientHandler handler) {
			this.handler = handler;
			return this;
		}
		
		/**
		 * Payload resource.
		 *
		 * @param payloadResource the payload resource
		 * @return the builder
		 */
		public Builder payloadResource(String payloadResource) {
			this.payloadResource = payloadResource;
			return this;
		}

		/**
		 * Channel.
		 *
		 * @param channel the channel
		 * @return the builder
		 */
		public Builder channel(String channel) {
			this.channel = channel;
			return this;
		}

		/**
		 * End point.
		 *
		 * @param endPoint the end point
		 * @return the builder
		 */
		public Builder endPoint(String endPoint) {
			this.endPoint = endPoint;
			return this;
		}
		
		/**
		 * Event.
		 *
		 * @param event the event
		 * @return the builder
		 */
		public Builder event(String event) {
			this.event = event;
			return this;
		}
		
		/**
		 * Payload.
		 *
		 * @param payload the payload
		 * @return the builder
		 */
		public Builder payload(Object payload) {
			this.payload = payload;
			return this;
		}

		/**
		 * Builds the.
		 *
		 * @return the web socket client session factory
		 */
		public WebSocketClientSessionFactory build() {
			// Performs no validation. A missing channel or payloadResource is only detected when
			// getWebSocketClient is called with SOCKJS.
			return new WebSocketClientSessionFactory(this);
		}

	}

	/**
	 * Instantiates a new web socket client session factory.
	 *
	 * @param builder the builder
	 */
	private WebSocketClientSessionFactory(Builder builder) {
		// Copies every builder field, so changing the builder later does not affect this factory.
		handler = builder.handler;
		xhrTransport = builder.xhrTransport;
		webSocketTransport = builder.webSocketTransport;
		channel = builder.channel;
		payloadResource = builder.payloadResource;
		event = builder.event;
		endPoint = builder.endPoint;
		payload = builder.payload;
		restOperations = builder.restOperations;
	}

	/**
	 * 
	 * Method getWebSocketClient.
	 * 
	 * @param wsClientType
	 * @return APSockJSWebSocketClient
	 */
	public final APWebSocketClient getWebSocketClient(WebSocketClientType wsClientType) {
		// A null wsClientType makes the switch throw NullPointerException. Only SOCKJS builds and
		// connects a client here; each call replaces the stored sockJSClient.
		switch (wsClientType) {
		case SOCKJS:
			// RestTemplateXhrTransport needs a non-null RestOperations, so the constructor without
			// it is used when none was given.
			if (restOperations == null) {
				sockJSClient = new APSockJSWebSocketClient(xhrTransport, webSocketTransport);
			}
			else {
				sockJSClient = new APSockJSWebSocketClient(xhrTransport, webSocketTransport, restOperations);
			}
			// channel and payloadResource are both required. endPoint is not checked here; it
			// fails later inside connect() if it cannot be turned into a URI.
			if (channel != null && payloadResource != null) {

				// connect() waits for the handshake and then sends the SUBSCRIBE message, so the
				// returned client is already subscribed.
				sockJSClient.connect(payloadResource, channel, this.handler, endPoint);
			} else {
				throw new InsufficientParameterException(INSUFFICIENT_PARAM_EXCEPTION);
			}
			return sockJSClient;

		case STOMP:
			if (LOG.isDebugEnabled()) {
				LOG.debug("STOMPJS");
			}
			break;

		default:
			break;
		}
		return sockJSClient;
	}

	/**
	 * Persistant WebSocket Client Thread SecuredViaSSL
	 */
	public static final void createAndRunPersistantWebSocketClientThreadSecuredViaSSL(String channel,
			String endPoint, String event, String payloadResource, AbstractWebSocketClientHandler handler,
			int retryInterval, RestOperations restOperations) {

		// The thread constructor stores client info on the handler, so handler must not be null.
		APPersistantWebsocketClientThread client = new APPersistantWebsocketClientThread(channel, endPoint, event,
				payloadResource, handler, retryInterval);
		// Must be set before the thread starts, because createWsClient reads restOperations again
		// on every connection attempt.
		client.setRestOperations(restOperations);
		Thread newClient = new Thread(client);
		// For example, channel "alarms" gives the thread name
		// "PersistantWebSocketClientThread-alarms".
		newClient.setName("PersistantWebSocketClientThread-" + channel);
		// Returns at once. Connecting and retrying happen on the new thread, and its client is not
		// handed back to the caller.
		newClient.start();
	}

	/**
	 * Persistant WebSocket Client Thread
	 */
	public static final void createAndRunPersistantWebSocketClientThread(String channel, String endPoint, String event,
			String payloadResource, AbstractWebSocketClientHandler handler, int retryInterval) {

		APPersistantWebsocketClientThread client = new APPersistantWebsocketClientThread(channel, endPoint, event,
				payloadResource, handler, retryInterval);

		Thread newClient = new Thread(client);
		newClient.setName("PersistantWebSocketClientThread-" + channel);
		newClient.start();
	}

	/**
	 * Persistant WebSocket Client
	 */
	public static final APWebSocketClient<?> createWebSocketClient(String channel, String endPoint, String event,
			String payloadResource, AbstractWebSocketClientHandler handler, int retryInterval) {

		APPersistantWebsocketClientThread client = new APPersistantWebsocketClientThread(channel, endPoint, event,
				payloadResource, handler, retryInterval);
		// Blocks the calling thread until a connection succeeds, retrying every retryInterval
		// seconds.
		client.createWsClient();
		return client.getWsClient();
	}

	/**
	 * Persistant WebSocket Client SecuredViaSSL
	 */
	public static final APWebSocketClient<?> createWebSocketClientSecuredViaSSL(String channel, String endPoint,
			String event, String payloadResource, AbstractWebSocketClientHandler handler, int retryInterval,
			RestOperations restOperations) {

		APPersistantWebsocketClientThread client = new APPersistantWebsocketClientThread(channel, endPoint, event,
				payloadResource, handler, retryInterval);
		// Set before createWsClient so the given RestOperations carries the XHR transport from the
		// first attempt.
		client.setRestOperations(restOperations);
		client.createWsClient();
		return client.getWsClient();
	}

}
