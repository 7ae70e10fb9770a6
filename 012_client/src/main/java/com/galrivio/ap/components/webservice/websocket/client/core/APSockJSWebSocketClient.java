/*
 * Wraps Spring's SockJsClient so a caller can open one SockJS session, send a subscribe message,
 * then send event messages, close the session or stop the client. Each constructor builds a
 * transport list with a standard WebSocket transport followed by a RestTemplate XHR transport,
 * throws TransportException for any other transport choice, and starts the client. connect must
 * succeed before sendMessage, close or isOpen are used, because it sets the session and the
 * channel and payloadResource that every message carries. Failures are rethrown as this module's
 * own exception types, each with a fixed message from the constants class.
 */
package com.galrivio.ap.components.webservice.websocket.client.core;

import static com.galrivio.ap.components.webservice.websocket.client.constants.WebSocketClientExceptionMsgConstants.CLIENT_CLOSE_EXCEPTION;
import static com.galrivio.ap.components.webservice.websocket.client.constants.WebSocketClientExceptionMsgConstants.HANDSHAKE_EXCEPTION;
import static com.galrivio.ap.components.webservice.websocket.client.constants.WebSocketClientExceptionMsgConstants.SUBSCRIPTION_EXCEPTION;
import static com.galrivio.ap.components.webservice.websocket.client.constants.WebSocketClientExceptionMsgConstants.TRANSPORT_EXCEPTION;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.galrivio.ap.components.webservice.websocket.client.exception.ClientCloseException;
import com.galrivio.ap.components.webservice.websocket.client.exception.HandshakeException;
import com.galrivio.ap.components.webservice.websocket.client.exception.SubscriptionException;
import com.galrivio.ap.components.webservice.websocket.client.exception.TransportException;
import com.galrivio.ap.components.webservice.websocket.client.model.ChannelMessage;
import com.galrivio.ap.components.webservice.websocket.client.model.TransportType;
import com.galrivio.ap.components.webservice.websocket.client.model.WebSocketClientType;
import com.galrivio.ap.components.webservice.websocket.client.model.XhrTransportType;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.client.RestOperations;
import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketHandler;
import org.springframework.web.socket.WebSocketHttpHeaders;
import org.springframework.web.socket.WebSocketSession;
import org.springframework.web.socket.client.standard.StandardWebSocketClient;
import org.springframework.web.socket.sockjs.client.RestTemplateXhrTransport;
import org.springframework.web.socket.sockjs.client.SockJsClient;
import org.springframework.web.socket.sockjs.client.Transport;
import org.springframework.web.socket.sockjs.client.WebSocketTransport;

/**
 * The Class APSockJSWebSocketClient.
 */
public class APSockJSWebSocketClient extends APWebSocketClient<WebSocketClientType> {

	/** The sock js client. */
	private SockJsClient sockJsClient;

	/** The web socket transport. */
	private TransportType webSocketTransport;

	/** The xhr transport. */
	private XhrTransportType xhrTransport;

	/** The session. */
	private WebSocketSession session;

	/** The channel. */
	private String channel;

	/** The payload resource. */
	private String payloadResource;

	/** The Constant LOG. */
	private static final Logger LOG = LoggerFactory.getLogger(APSockJSWebSocketClient.class);

	/**
	 * Instantiates a new AP sock JS web socket client.
	 *
	 * @param xhrTransport the xhr transport
	 * @param webSocketTransport the web socket transport
	 */
	public APSockJSWebSocketClient(XhrTransportType xhrTransport, TransportType webSocketTransport) {

		// SockJsClient tries transports in list order, so WebSocket is attempted first and XHR is
		// the fallback.
		List<Transport> transports = new ArrayList<>(2);

		// A null choice counts as the standard client; any other value throws before any transport
		// is created.
		if (TransportType.STANDARD_WEBSOCKET_CLIENT.equals(webSocketTransport) || webSocketTransport == null) {

			transports.add(new WebSocketTransport(new StandardWebSocketClient()));
		} else {
			throw new TransportException(TRANSPORT_EXCEPTION);
		}

		// Same rule for XHR: null or REST_TEMPLATE is accepted, anything else throws and the
		// partly built list is discarded.
		if (XhrTransportType.REST_TEMPLATE.equals(xhrTransport) || xhrTransport == null) {
			transports.add(new RestTemplateXhrTransport());
		} else {
			throw new TransportException(TRANSPORT_EXCEPTION);
		}

		// SockJsClient rejects a bad transport list with IllegalArgumentException, which is
		// rewrapped here with the original as its cause.
		try {

			this.sockJsClient = new SockJsClient(transports);

		} catch (IllegalArgumentException e) {
			if (LOG.isErrorEnabled()) {
				LOG.error("Incorrect transport :", e);
			}
			throw new TransportException(TRANSPORT_EXCEPTION, e);
		}
		// The client is started here, before any handshake in connect; stop() is the matching
		// call.
		sockJsClient.start();
	}
	
	/**
	 * Instantiates a new AP sock JS web socket client.
	 *
	 * @param xhrTransport the xhr transport
	 * @param webSocketTransport the web socket transport
	 * @param restOperations the rest operations
	 */
	public APSockJSWebSocketClient(XhrTransportType xhrTransport, TransportType webSocketTransport,
			RestOperations restOperations) {

		// Same as the other constructor except that the XHR transport sends its HTTP requests
		// through the given RestOperations.
		List<Transport> transports = new ArrayList<>(2);

		if (TransportType.STANDARD_WEBSOCKET_CLIENT.equals(webSocketTransport) || webSocketTransport == null) {

			transports.add(new WebSocketTransport(new StandardWebSocketClient()));
		} else {
			throw new TransportException(TRANSPORT_EXCEPTION);
		}

		if (XhrTransportType.REST_TEMPLATE.equals(xhrTransport) || xhrTransport == null) {
			// The factory picks this constructor only when its RestOperations is non-null, so a
			// null is not passed here from that path.
			transports.add(new RestTemplateXhrTransport(restOperations));
		} else {
			throw new TransportException(TRANSPORT_EXCEPTION);
		}

		try {

			this.sockJsClient = new SockJsClient(transports);

		} catch (IllegalArgumentException e) {
			if (LOG.isErrorEnabled()) {
				LOG.error("Incorrect transport :", e);
			}
			throw new TransportException(TRANSPORT_EXCEPTION, e);
		}
		sockJsClient.start();
	}

	/**
	 * Sets the web socket transport.
	 *
	 * @param webSocketTransport the new web socket transport
	 */
	public void setWebSocketTransport(TransportType webSocketTransport) {
		this.webSocketTransport = webSocketTransport;
	}

	/**
	 * Sets the xhr transport.
	 *
	 * @param xhrTransport the new xhr transport
	 */
	public void setXhrTransport(XhrTransportType xhrTransport) {
		this.xhrTransport = xhrTransport;
	}

	/**
	 * Gets the web socket transport.
	 *
	 * @return the web socket transport
	 */
	public TransportType getWebSocketTransport() {
		return webSocketTransport;
	}

	/**
	 * Gets the xhr transport.
	 *
	 * @return the xhr transport
	 */
	public XhrTransportType getXhrTransport() {
		return xhrTransport;
	}

	/* (non-Javadoc)
	 * @see com.galrivio.ap.components.webservice.websocket.client.core.APWebSocketClient#connect(java.lang.String, java.lang.String, org.springframework.web.socket.WebSocketHandler, java.lang.String)
	 */
	@Override
	public void connect(String payloadResource, String channel, WebSocketHandler webSocketHandler, String endPoint) {

		try {
			// Blocks for at most 3000 ms waiting for the handshake. A late handshake gives
			// TimeoutException and a malformed endPoint gives URISyntaxException. A null endPoint
			// gives NullPointerException, which this catch does not wrap.
			session = sockJsClient.doHandshake(webSocketHandler, new WebSocketHttpHeaders(), new URI(endPoint))
					.get(3000, TimeUnit.MILLISECONDS);
			// These are stored only after a session exists, so the SUBSCRIBE message below carries
			// them. A failed handshake leaves the earlier values in place.
			this.channel = channel;
			this.payloadResource = payloadResource;
			// The subscribe message has a null payload. If sending fails, sendMessage throws
			// SubscriptionException rather than HandshakeException.
			sendMessage("SUBSCRIBE", null);
		} catch (ExecutionException | InterruptedException | TimeoutException | URISyntaxException
				| IllegalArgumentException e) {
			// Handshake failures, interrupts, timeouts and unparsable URIs all surface as
			// HandshakeException; an interrupt stays set for the caller.
			if (e instanceof InterruptedException) {
				// Restores the interrupt flag that Future.get cleared, so callers such as the
				// retry loop can see it.
				Thread.currentThread().interrupt();
			}
			throw new HandshakeException(HANDSHAKE_EXCEPTION, e);
		}
	}

	/* (non-Javadoc)
	 * @see com.galrivio.ap.components.webservice.websocket.client.core.APWebSocketClient#sendMessage(java.lang.String, java.lang.Object)
	 */
	@Override

	public void sendMessage(String event, Object payload) {

		try {
			// channel and payloadResource come from the last successful connect, while event and
			// payload come from each call.
			ChannelMessage clientMessage = new ChannelMessage();
			clientMessage.setPayloadResource(payloadResource);
			clientMessage.setChannel(channel);
			clientMessage.setEvent(event);
			clientMessage.setPayload(payload);
			// Jackson builds the JSON from the ChannelMessage bean properties, using a new
			// ObjectMapper on each call.
			String message = new ObjectMapper().writeValueAsString(clientMessage);
			// session is null until connect succeeds; the resulting NullPointerException is caught
			// below.
			session.sendMessage(new TextMessage(message));
			if (LOG.isInfoEnabled()) {
				LOG.info("Subscribed to the channel: " + channel);
			}
		} catch (Exception e) {
			// Any failure, whether serialization, I/O or a missing session, is wrapped as
			// SubscriptionException with the cause kept.
			throw new SubscriptionException(SUBSCRIPTION_EXCEPTION, e);
		}
	}

	/* (non-Javadoc)
	 * @see com.galrivio.ap.components.webservice.websocket.client.core.APWebSocketClient#close()
	 */
	@Override
	public void close() {
		try {
			// Ends the session only; the SockJsClient stays started until stop() is called.
			session.close();
		} catch (IOException e) {
			throw new ClientCloseException(CLIENT_CLOSE_EXCEPTION, e);
		}
	}
	
	/* (non-Javadoc)
	 * @see com.galrivio.ap.components.webservice.websocket.client.core.APWebSocketClient#stop()
	 */
	@Override
	public void stop() {
		// Stops the SockJsClient that the constructor started.
		sockJsClient.stop();
	}

	/* (non-Javadoc)
	 * @see com.galrivio.ap.components.webservice.websocket.client.core.APWebSocketClient#isOpen()
	 */
	@Override
	public boolean isOpen() {
		// Requires a prior successful connect; before that, session is null and this call throws
		// NullPointerException.
		return session.isOpen();
	}

}
