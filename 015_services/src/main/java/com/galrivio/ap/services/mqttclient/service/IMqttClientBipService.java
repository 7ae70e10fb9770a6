/*
 * Declares the MQTT operations the services layer relies on: connecting a client from a
 * configuration and callback, publishing, subscribing, unsubscribing and closing through that
 * client, compression handling for broker requests, and reading, storing and checking broker
 * configuration. The BipMqttClient returned by createMqttClientConnection is the handle that the
 * publish, subscribe, unsubscribe and close methods take, so a connection has to be created before
 * any of them can be used.
 */
package com.galrivio.ap.services.mqttclient.service;

import com.galrivio.ap.services.mqttclient.configuration.BipMqttClient;
import com.galrivio.ap.services.mqttclient.configuration.BipServicesMqttClientCallback;
import com.galrivio.ap.services.mqttclient.configuration.MqttClientConfiguration;
import com.galrivio.ap.services.mqttclient.dto.BipMqttClientConfigDTO;
import com.galrivio.ap.services.mqttclient.rest.contract.dto.BIPServicesMqttRequestDTO;
import com.galrivio.bip.components.mqtt.client.exception.ClientNotFoundException;
import com.galrivio.bip.components.mqtt.client.exception.EmptyMessegeException;
import com.galrivio.bip.components.mqtt.client.exception.EmptyTopicException;

import java.io.IOException;
import java.net.MalformedURLException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.management.InvalidAttributeValueException;

import org.eclipse.paho.client.mqttv3.MqttException;

public interface IMqttClientBipService {

    /**
     * The key store, key management and certificate exceptions in this signature mean that an
     * implementation may load key material while it builds the connection.
     */
    BipMqttClient createMqttClientConnection(MqttClientConfiguration configuration, BipServicesMqttClientCallback bipServicesMqttClientCallback) throws ClientNotFoundException, MqttException, UnrecoverableKeyException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException;

    /**
     * The payload is raw bytes; HeartBeatPublishDataService passes its heartbeat here after
     * encoding it with getBytes().
     */
    boolean publishTopic(int qos, String topic, BipMqttClient bipMqttClient, byte[] message, boolean isRetained) throws EmptyMessegeException, ClientNotFoundException, EmptyTopicException;

    boolean subscribeTopic(int qos, String topic, BipMqttClient bipMqttClient) throws EmptyTopicException, ClientNotFoundException, MqttException;

    void unSubscribeTopic(int qos, String topic, BipMqttClient bipMqttClient) throws MqttException, EmptyTopicException, ClientNotFoundException;

    void closeConnection(BipMqttClient bipMqttClient) throws ClientNotFoundException, MqttException;

    void checkForCompression(BIPServicesMqttRequestDTO brokerRequest);

    /**
     * Both this method and extractBrokerHostAddress declare MalformedURLException and
     * InvalidAttributeValueException, so a bad broker detail surfaces as one of these checked
     * exceptions.
     */
    void saveMqttClientConfig(BipMqttClientConfigDTO mqttClientConfigDTO) throws InvalidAttributeValueException, MalformedURLException;

    BipMqttClientConfigDTO getMqttClientConfigDTO();

    boolean isValidUrl(String url);

    String extractBrokerHostAddress(BipMqttClientConfigDTO brokerDetail) throws MalformedURLException, InvalidAttributeValueException;

    /**
     * The boxed Boolean return types here and in getIsMqttApisSecured allow null, which throws
     * NullPointerException if a caller unboxes it directly.
     */
    Boolean getIsMqttEnabled();

    Boolean getIsMqttApisSecured();
}
