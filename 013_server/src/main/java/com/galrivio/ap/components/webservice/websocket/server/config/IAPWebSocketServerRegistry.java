/*
 * Fluent settings for one WebSocket endpoint; each setter returns the registry so that calls can
 * be chained inside a configurer's configure method.
 */
package com.galrivio.ap.components.webservice.websocket.server.config;

import com.galrivio.ap.components.webservice.websocket.server.model.StompOptions;
import com.galrivio.ap.components.webservice.websocket.server.model.WebSocketMessageBroker;
import com.galrivio.ap.components.webservice.websocket.server.model.WebSocketMessageFormat;
import com.galrivio.ap.components.webservice.websocket.server.model.WebSocketType;

import java.util.List;
import java.util.Map;

import org.springframework.web.socket.WebSocketHandler;

public interface IAPWebSocketServerRegistry {
	IAPWebSocketServerRegistry setEndPoint(String url);

	IAPWebSocketServerRegistry setAllowedOrigins(List<String> allowedOrigins);

	IAPWebSocketServerRegistry setWebSocketType(WebSocketType webSocketType);

	/**
	 * In WebSocketServerRegistration only one handler is kept, so a later call replaces an earlier
	 * one.
	 */
	IAPWebSocketServerRegistry addHandler(WebSocketHandler handler);

	IAPWebSocketServerRegistry setMessageFormat(WebSocketMessageFormat format, Map<StompOptions, String> options);

	IAPWebSocketServerRegistry setMessageBroker(WebSocketMessageBroker broker);

}
