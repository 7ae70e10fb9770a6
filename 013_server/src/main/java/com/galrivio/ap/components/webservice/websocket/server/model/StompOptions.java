/*
 * Keys for the option map passed to setMessageFormat.
 */
package com.galrivio.ap.components.webservice.websocket.server.model;

public enum StompOptions {
    APP_DESTINATION_PREFIX,
    PUB_SUB_ENDPOINT,
    POINT_TO_POINT_ENDPOINT
}
