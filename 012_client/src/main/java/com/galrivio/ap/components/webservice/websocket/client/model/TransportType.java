/*
 * Two-valued choice of WebSocket client transport, with no fields or behavior.
 */
package com.galrivio.ap.components.webservice.websocket.client.model;

public enum TransportType {
	STANDARD_WEBSOCKET_CLIENT,
	JETTY_WEBSOCKET_CLIENT;
}
