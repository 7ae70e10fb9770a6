/*
 * Message formats recorded in the registry through setMessageFormat.
 */
package com.galrivio.ap.components.webservice.websocket.server.model;

public enum WebSocketMessageFormat {
    STOMP,
    AP_CUSTOM
}
