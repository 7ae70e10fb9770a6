package com.galrivio.ap.services.mqttclient.rest.contract.constants;

/**
 * REST methods a request received over MQTT may ask for.
 */
public enum RestRequestMethod {
    GET, POST
}
