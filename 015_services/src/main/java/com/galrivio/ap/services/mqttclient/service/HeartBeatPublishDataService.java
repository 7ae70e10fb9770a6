/*
 * Publishes a heartbeat string over MQTT by handing it, with the caller's client, QoS, topic and
 * retain flag unchanged, to the injected IMqttClientBipService.
 */
package com.galrivio.ap.services.mqttclient.service;

import com.galrivio.ap.services.mqttclient.configuration.BipMqttClient;
import com.galrivio.bip.components.mqtt.client.exception.ClientNotFoundException;
import com.galrivio.bip.components.mqtt.client.exception.EmptyMessegeException;
import com.galrivio.bip.components.mqtt.client.exception.EmptyTopicException;

import java.io.IOException;

import org.eclipse.paho.client.mqttv3.MqttException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class HeartBeatPublishDataService implements IHeartBeatPublishDataService {

    @Autowired
    IMqttClientBipService mqttClientBipService;

    @Override
    public void publish(String heartBeat, BipMqttClient bipMqttClient, int qos, String iotHubPublishTopic, boolean isRetain) throws IOException, EmptyMessegeException, ClientNotFoundException, EmptyTopicException, MqttException {
        // The string is encoded with the platform default charset through getBytes(), and the
        // boolean that publishTopic returns is discarded, so a false result never reaches the
        // caller.
        mqttClientBipService.publishTopic(qos, iotHubPublishTopic, bipMqttClient, heartBeat.getBytes(), isRetain);
    }
}
