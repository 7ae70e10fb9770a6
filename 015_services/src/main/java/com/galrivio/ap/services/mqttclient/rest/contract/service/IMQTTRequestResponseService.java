package com.galrivio.ap.services.mqttclient.rest.contract.service;

import org.eclipse.paho.client.mqttv3.MqttMessage;

/**
 * Carries out a request received on the request topic and publishes its answer.
 */
public interface IMQTTRequestResponseService {

    void handleMqttRequestResponse(MqttMessage message);
}
