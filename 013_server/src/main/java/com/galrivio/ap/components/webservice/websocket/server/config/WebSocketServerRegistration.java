/*
 * Mutable holder behind IAPWebSocketServerRegistry. The setters store values and return this for
 * chaining, and the getters let WebSocketServerRegistrationHandler read them back when Spring
 * registers handlers. Nothing is validated, and every field left unset stays null except the
 * origin list, which starts empty.
 */
package com.galrivio.ap.components.webservice.websocket.server.config;

import com.galrivio.ap.components.webservice.websocket.server.model.StompOptions;
import com.galrivio.ap.components.webservice.websocket.server.model.WebSocketMessageBroker;
import com.galrivio.ap.components.webservice.websocket.server.model.WebSocketMessageFormat;
import com.galrivio.ap.components.webservice.websocket.server.model.WebSocketType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.web.socket.WebSocketHandler;

public final class WebSocketServerRegistration implements IAPWebSocketServerRegistry {

	private String endPoint;
	private WebSocketType webSocketType;
	private WebSocketMessageFormat messageFormat;
	private WebSocketMessageBroker broker;
	private Map<StompOptions, String> options;
	private WebSocketHandler handler;
	/**
	 * Starts as an empty list, so the handler can call toArray on it even when no origins were
	 * ever set.
	 */
	private List<String> allowedOrigins = new ArrayList<String>();

	@Override
	public IAPWebSocketServerRegistry setEndPoint(String url) {
		this.endPoint = url;
		return this;
	}

	@Override
	public IAPWebSocketServerRegistry setAllowedOrigins(List<String> allowedOrigins) {
		// Keeps the caller's list reference without copying it, so later changes to that list show
		// up here.
		this.allowedOrigins = allowedOrigins;
		return this;
	}

	@Override
	public IAPWebSocketServerRegistry setWebSocketType(WebSocketType webSocketType) {
		this.webSocketType = webSocketType;
		return this;
	}

	@Override
	public IAPWebSocketServerRegistry addHandler(WebSocketHandler handler) {
		// Despite the name, this replaces any handler set before; only one handler is held.
		this.handler = handler;
		return this;
	}

	@Override
	public IAPWebSocketServerRegistry setMessageFormat(WebSocketMessageFormat format, Map<StompOptions, String> options) {
		// The format and its option map are stored as a pair; the map is kept by reference.
		this.messageFormat = format;
		this.options = options;
		return this;
	}

	@Override
	public IAPWebSocketServerRegistry setMessageBroker(WebSocketMessageBroker broker) {
		this.broker = broker;
		return this;
	}

	public String getEndPoint() {
		return endPoint;
	}

	public WebSocketType getWebSocketType() {
		return webSocketType;
	}

	public WebSocketMessageFormat getMessageFormat() {
		return messageFormat;
	}

	public WebSocketMessageBroker getBroker() {
		return broker;
	}

	public List<String> getAllowedOrigins() {
		return allowedOrigins;
	}

	public Map<StompOptions, String> getOptions() {
		return options;
	}

	public WebSocketHandler getHandler() {
		return handler;
	}
}
