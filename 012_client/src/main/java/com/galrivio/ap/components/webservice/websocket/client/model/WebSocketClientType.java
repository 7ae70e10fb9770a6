/*
 * Three-valued choice of client kind (STANDARD, SOCKJS or STOMP), with no fields.
 */
package com.galrivio.ap.components.webservice.websocket.client.model;

public enum WebSocketClientType {
	STANDARD,
	SOCKJS,
	STOMP;
}
