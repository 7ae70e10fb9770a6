/*
 * Two-valued choice of XHR transport, carrying no fields or behavior.
 */
package com.galrivio.ap.components.webservice.websocket.client.model;

public enum XhrTransportType {
	REST_TEMPLATE,
	JETTY;
}
