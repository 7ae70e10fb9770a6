/*
 * Declares the one operation for sending heartbeat text to a topic through a given client, with
 * the QoS and retain flag chosen by the caller.
 */
package com.galrivio.ap.services.mqttclient.service;

import com.galrivio.ap.services.mqttclient.configuration.BipMqttClient;
import com.galrivio.bip.components.mqtt.client.exception.ClientNotFoundException;
import com.galrivio.bip.components.mqtt.client.exception.EmptyMessegeException;
import com.galrivio.bip.components.mqtt.client.exception.EmptyTopicException;

import java.io.IOException;

import org.eclipse.paho.client.mqttv3.MqttException;

/**
 * Publishes a heartbeat.
 */
public interface IHeartBeatPublishDataService {

    /**
     * qos is an MQTT level of 0, 1 or 2, as in QualityOfService; the declared exceptions cover an
     * empty message or topic, a missing client, and broker or I/O failures.
     */
    void publish(String heartBeat, BipMqttClient bipMqttClient, int qos, String iotHubPublishTopic, boolean isRetain)
            throws IOException, EmptyMessegeException, ClientNotFoundException, EmptyTopicException, MqttException;
}
