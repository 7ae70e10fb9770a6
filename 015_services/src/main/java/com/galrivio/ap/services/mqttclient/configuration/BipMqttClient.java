package com.galrivio.ap.services.mqttclient.configuration;

import org.eclipse.paho.client.mqttv3.MqttClient;

/**
 * Holds one Paho client that is connected to the broker.
 */
public class BipMqttClient {

    private final MqttClient client;

    public BipMqttClient(MqttClient client) {
        this.client = client;
    }

    public MqttClient getClient() {
        return client;
    }
}
