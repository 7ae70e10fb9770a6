/*
 * Transport choice; SOCKJS makes the registration handler add SockJS fallback.
 */
package com.galrivio.ap.components.webservice.websocket.server.model;

public enum WebSocketType {
    SOCKJS,
    RAW
}
