/*
 * Callback an application bean implements to fill the server registry.
 */
package com.galrivio.ap.components.webservice.websocket.server.config;

@FunctionalInterface
public interface IAPWebSocketServerConfigurer {
	void configure(IAPWebSocketServerRegistry registry);
}
