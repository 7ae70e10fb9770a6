/*
 * Spring configuration that turns on WebSocket support and imports the shared session map bean. An
 * optional IAPWebSocketServerConfigurer fills a private registration during injection.
 * registerWebSocketHandlers then turns that registration into at most one handler mapping.
 */
package com.galrivio.ap.components.webservice.websocket.server.config;

import com.galrivio.ap.components.webservice.websocket.server.model.WebSocketType;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.web.socket.config.annotation.EnableWebSocket;
import org.springframework.web.socket.config.annotation.WebSocketConfigurer;
import org.springframework.web.socket.config.annotation.WebSocketHandlerRegistration;
import org.springframework.web.socket.config.annotation.WebSocketHandlerRegistry;

@Configuration
@EnableWebSocket
@Import(APWebSocketServerBeanFactory.class)
public class WebSocketServerRegistrationHandler implements WebSocketConfigurer {

	private final WebSocketServerRegistration customRegistry = new WebSocketServerRegistration();

	/**
	 * Optional, so the context starts without a configurer; in that case the registry stays empty
	 * and no handler is mapped.
	 */
	@Autowired(required = false)
	public void setConfigurer(IAPWebSocketServerConfigurer configurer) {
		configurer.configure(customRegistry);
	}

	@Override
	public void registerWebSocketHandlers(WebSocketHandlerRegistry registry) {
		WebSocketHandlerRegistration registration = null;
		// A handler is mapped only when both endpoint and handler are set; each allowed origin is
		// passed as an origin pattern.
		if (customRegistry.getEndPoint() != null && customRegistry.getHandler() != null) {
			registration = registry.addHandler(customRegistry.getHandler(), customRegistry.getEndPoint())
					.setAllowedOriginPatterns(customRegistry.getAllowedOrigins().toArray(new String[0]));
		}

		// SockJS fallback is added only when a mapping exists; the HTTP message cache size is
		// raised to Integer.MAX_VALUE.
		if (customRegistry.getWebSocketType() == WebSocketType.SOCKJS && registration != null) {
			registration.withSockJS().setHttpMessageCacheSize(Integer.MAX_VALUE);
		}
	}

}
