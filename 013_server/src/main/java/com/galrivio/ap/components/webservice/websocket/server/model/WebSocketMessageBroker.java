/*
 * Broker kinds the registry records; SIMPLE is the only one.
 */
package com.galrivio.ap.components.webservice.websocket.server.model;

public enum WebSocketMessageBroker {
    SIMPLE
}
