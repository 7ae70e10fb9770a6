package com.galrivio.ap.services.mqttclient.configuration;

import org.eclipse.paho.client.mqttv3.MqttCallback;

/**
 * Base of the callbacks that a broker client hands its events to: lost connection, arrived
 * message, delivered message.
 */
public abstract class BipServicesMqttClientCallback implements MqttCallback {
}
