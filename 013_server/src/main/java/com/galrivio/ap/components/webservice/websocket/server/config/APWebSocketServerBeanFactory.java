/*
 * Supplies the shared map from WebSocket session id to SessionObject, which the text message
 * handlers fill on connect and clear on close or transport error.
 */
package com.galrivio.ap.components.webservice.websocket.server.config;

import com.galrivio.ap.components.webservice.websocket.server.model.SessionObject;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class APWebSocketServerBeanFactory {

	@Bean
	public ConcurrentMap<String, SessionObject> webSocketSessionMap() {
		return new ConcurrentHashMap<String, SessionObject>();
	}
}
