/*
 * Creates and connects Paho clients, and publishes, subscribes, unsubscribes and disconnects
 * through the BipMqttClient wrapper. It also reads and writes the client settings through
 * MqttClientProperties. Publish, subscribe and unsubscribe each call checkClientAndTopic first, so
 * a missing client or a blank topic fails before the broker is contacted. Settings are saved from
 * a BipMqttClientConfigDTO: its enterprise address is reduced to a host, and the plain and TLS
 * broker URLs are built from that host. getMqttClientConfigDTO reads the settings back without the
 * password. The compression threshold comes from Spring's Environment, not from the settings file.
 */
package com.galrivio.ap.services.mqttclient.service;

import static com.galrivio.ap.services.mqttclient.constants.MqttClientConstants.DEFAULT_ENTERPRISE_ADDRESS;
import static com.galrivio.ap.services.mqttclient.constants.MqttClientConstants.DEFAULT_MQTT_COMPRESSION_MIN_RESPONSE_SIZE;
import static com.galrivio.ap.services.mqttclient.constants.MqttClientConstants.ENTERPRISE_ADDRESS;
import static com.galrivio.ap.services.mqttclient.constants.MqttClientConstants.INVALID_URL;
import static com.galrivio.ap.services.mqttclient.constants.MqttClientConstants.MQTT_CLIENT_AUTO_RECONNECT;
import static com.galrivio.ap.services.mqttclient.constants.MqttClientConstants.MQTT_CLIENT_SECRET;
import static com.galrivio.ap.services.mqttclient.constants.MqttClientConstants.MQTT_CLIENT_USER_NAME;
import static com.galrivio.ap.services.mqttclient.constants.MqttClientConstants.MQTT_COMPRESSION_MIN_RESPONSE_SIZE;
import static com.galrivio.ap.services.mqttclient.constants.MqttClientConstants.MQTT_ENABLED;
import static com.galrivio.ap.services.mqttclient.constants.MqttClientConstants.MQTT_SETTINGS_UPDATED_AT;
import static com.galrivio.ap.services.mqttclient.constants.MqttClientConstants.MQTT_SETTINGS_UPDATED_BY;
import static com.galrivio.ap.services.mqttclient.constants.MqttClientConstants.SERVER_URL_UPDATED;
import static com.galrivio.ap.services.mqttclient.constants.MqttClientConstants.SSL_SERVER_URL;
import static com.galrivio.ap.services.mqttclient.constants.MqttClientConstants.TCP_SERVER_URL;

import com.galrivio.ap.encryptor.core.RSAStringEncryptor;
import com.galrivio.ap.services.mqttclient.configuration.BipMqttClient;
import com.galrivio.ap.services.mqttclient.configuration.BipServicesMqttClientCallback;
import com.galrivio.ap.services.mqttclient.configuration.MqttClientConfiguration;
import com.galrivio.ap.services.mqttclient.configuration.MqttClientProperties;
import com.galrivio.ap.services.mqttclient.dto.BipMqttClientConfigDTO;
import com.galrivio.ap.services.mqttclient.rest.contract.dto.BIPServicesMqttRequestDTO;
import com.galrivio.bip.components.mqtt.client.exception.ClientNotFoundException;
import com.galrivio.bip.components.mqtt.client.exception.EmptyMessegeException;
import com.galrivio.bip.components.mqtt.client.exception.EmptyTopicException;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.management.InvalidAttributeValueException;

import org.apache.commons.configuration2.PropertiesConfiguration;
import org.apache.commons.configuration2.ex.ConfigurationException;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

/**
 * Broker connections over Eclipse Paho, and the client settings kept in
 * ${config.dir}/mqttClientConfig.properties.
 */
@Service
public class MqttClientBipService implements IMqttClientBipService {

    private static final Logger LOG = LoggerFactory.getLogger(MqttClientBipService.class);

    /** Port of the plain and of the TLS listener of the broker on the enterprise host. */
    private static final int TCP_PORT = 1883;
    private static final int SSL_PORT = 8883;

    /**
     * Gives access to the settings file and to the QoS, auto-reconnect, enabled and secured flags;
     * saveMqttClientConfig writes through it.
     */
    @Autowired
    private MqttClientProperties properties;

    /**
     * Used only by getMinCompressionSize.
     */
    @Autowired
    private Environment env;

    /**
     * Connects a new client and hands its events to the callback. Automatic reconnect follows
     * MQTT_CLIENT_AUTO_RECONNECT of the settings file.
     */
    @Override
    public BipMqttClient createMqttClientConnection(MqttClientConfiguration configuration,
            BipServicesMqttClientCallback bipServicesMqttClientCallback) throws ClientNotFoundException, MqttException {
        // Checked before the client is built, because MqttClient needs a broker URI; a blank URL
        // is reported as a missing client.
        if (configuration == null || !StringUtils.hasText(configuration.getUrl())) {
            throw new ClientNotFoundException("No broker URL configured");
        }
        // MemoryPersistence keeps in-flight QoS 1 and 2 messages in memory only, so they are lost
        // when the process ends.
        MqttClient client = new MqttClient(configuration.getUrl(), configuration.getClientId(), new MemoryPersistence());
        MqttConnectOptions options = new MqttConnectOptions();
        options.setCleanSession(configuration.isCleanSession());
        // Boolean.TRUE.equals treats an unset (null) property as false instead of failing on
        // unboxing.
        options.setAutomaticReconnect(Boolean.TRUE.equals(properties.getIsAutoReconnect()));
        // Credentials are sent only when a user name is present; a password given without a user
        // name is ignored.
        if (StringUtils.hasText(configuration.getUsername())) {
            options.setUserName(configuration.getUsername());
            if (configuration.getPassword() != null) {
                options.setPassword(configuration.getPassword().toCharArray());
            }
        }
        // The TLS properties are applied only when both the flag and the properties are present;
        // with the flag alone, no SSL properties are set here.
        if (configuration.isSsl() && configuration.getSslProperties() != null) {
            options.setSSLProperties(configuration.getSslProperties());
        }
        // The callback is set before connect so that it is in place for the first events after
        // connecting.
        client.setCallback(bipServicesMqttClientCallback);
        // A null value leaves Paho's default wait time in place.
        if (configuration.getTimeToWait() != null) {
            client.setTimeToWait(configuration.getTimeToWait());
        }
        try {
            client.connect(options);
        } catch (MqttException e) {
            // A failed connect force-closes the client to release its resources, then rethrows the
            // original exception to the caller.
            client.close(true);
            throw e;
        }
        LOG.info("MQTT client {} connected to {}", configuration.getClientId(), configuration.getUrl());
        // The wrapper is created only after a successful connect.
        return new BipMqttClient(client);
    }

    /**
     * Returns false when the broker refuses the message; an empty topic or message and a missing
     * client are refused with their exceptions.
     */
    @Override
    public boolean publishTopic(int qos, String topic, BipMqttClient bipMqttClient, byte[] message, boolean isRetained)
            throws EmptyMessegeException, ClientNotFoundException, EmptyTopicException {
        // The client and topic are checked first; an empty or null message is refused next, before
        // any publish attempt.
        checkClientAndTopic(topic, bipMqttClient);
        if (message == null || message.length == 0) {
            throw new EmptyMessegeException("Message to publish on " + topic + " is empty");
        }
        try {
            // The synchronous MqttClient.publish blocks until delivery completes at the given QoS,
            // or throws.
            bipMqttClient.getClient().publish(topic, message, qos, isRetained);
            return true;
        } catch (MqttException e) {
            LOG.error("Unable to publish on {}: {}", topic, e.getMessage());
            return false;
        }
    }

    @Override
    public boolean subscribeTopic(int qos, String topic, BipMqttClient bipMqttClient)
            throws EmptyTopicException, ClientNotFoundException, MqttException {
        checkClientAndTopic(topic, bipMqttClient);
        // Unlike publishTopic, a broker failure here propagates as MqttException, so this method
        // returns true on success and never returns false.
        bipMqttClient.getClient().subscribe(topic, qos);
        LOG.info("Subscribed to {}", topic);
        return true;
    }

    @Override
    public void unSubscribeTopic(int qos, String topic, BipMqttClient bipMqttClient)
            throws MqttException, EmptyTopicException, ClientNotFoundException {
        // qos is not used, because unsubscribing takes only the topic.
        checkClientAndTopic(topic, bipMqttClient);
        bipMqttClient.getClient().unsubscribe(topic);
    }

    /**
     * Disconnects a connected client; the caller closes it.
     */
    @Override
    public void closeConnection(BipMqttClient bipMqttClient) throws ClientNotFoundException, MqttException {
        if (bipMqttClient == null || bipMqttClient.getClient() == null) {
            throw new ClientNotFoundException("No MQTT client to close");
        }
        // Skipped when the client is not connected, since Paho's disconnect throws for a client
        // that is already disconnected.
        if (bipMqttClient.getClient().isConnected()) {
            bipMqttClient.getClient().disconnect();
        }
    }

    /**
     * Whether and how much to compress is decided per answer (getMinCompressionSize), so a
     * request needs no check of its own.
     */
    @Override
    public void checkForCompression(BIPServicesMqttRequestDTO brokerRequest) {
        // Only logs the flag; a null request is logged as false.
        LOG.debug("Compression asked: {}", brokerRequest != null && brokerRequest.isRequestForCompressResponse());
    }

    /**
     * Stores the settings; the broker is the MQTT listener on the enterprise host. The password is
     * stored encrypted, and only when one is given.
     */
    @Override
    public void saveMqttClientConfig(BipMqttClientConfigDTO mqttClientConfigDTO)
            throws InvalidAttributeValueException, MalformedURLException {
        // Runs first, so a blank or malformed enterprise address aborts before any property is set
        // or saved.
        String brokerHost = extractBrokerHostAddress(mqttClientConfigDTO);
        // This configuration starts empty and holds only the keys set below.
        PropertiesConfiguration props = new PropertiesConfiguration();
        props.setProperty(MQTT_ENABLED, mqttClientConfigDTO.isEnable());
        props.setProperty(TCP_SERVER_URL, "tcp://" + brokerHost + ":" + TCP_PORT);
        props.setProperty(SSL_SERVER_URL, "ssl://" + brokerHost + ":" + SSL_PORT);
        props.setProperty("ENABLE_SSL_CONNECTION", mqttClientConfigDTO.isEnableSSLConnection());
        // A missing user name is stored as an empty string instead of being left out.
        props.setProperty(MQTT_CLIENT_USER_NAME,
                mqttClientConfigDTO.getUserName() == null ? "" : mqttClientConfigDTO.getUserName());
        // A null password leaves the key unset in this object; an empty string is still encrypted
        // and stored.
        if (mqttClientConfigDTO.getPassword() != null) {
            props.setProperty(MQTT_CLIENT_SECRET, new RSAStringEncryptor().rsaEncrypt(mqttClientConfigDTO.getPassword()));
        }
        props.setProperty(MQTT_CLIENT_AUTO_RECONNECT, mqttClientConfigDTO.isAutoReconnect());
        props.setProperty(ENTERPRISE_ADDRESS, mqttClientConfigDTO.getEnterpriseAddress());
        props.setProperty(MQTT_SETTINGS_UPDATED_BY, mqttClientConfigDTO.getUpdatedBy());
        // Stored as epoch milliseconds; getMqttClientConfigDTO turns the value back into a Date.
        if (mqttClientConfigDTO.getUpdatedAt() != null) {
            props.setProperty(MQTT_SETTINGS_UPDATED_AT, mqttClientConfigDTO.getUpdatedAt().getTime());
        }
        try {
            properties.saveProperties(props);
        } catch (IOException | ConfigurationException e) {
            // Wrapped in an unchecked exception, so callers see the storage failure without having
            // to declare it.
            throw new IllegalStateException("Unable to store the MQTT client configuration: " + e.getMessage(), e);
        }
    }

    /**
     * The stored settings, without the password; empty when the file cannot be read.
     */
    @Override
    public BipMqttClientConfigDTO getMqttClientConfigDTO() {
        // QoS is set before the null check, so even the otherwise empty result carries it.
        BipMqttClientConfigDTO dto = new BipMqttClientConfigDTO();
        dto.setQos(properties.getQos());
        PropertiesConfiguration props = properties.getProperties();
        if (props == null) {
            return dto;
        }
        // Absent keys fall back to false, or to the default enterprise address.
        dto.setEnable(props.getBoolean(MQTT_ENABLED, false));
        dto.setEnterpriseAddress(props.getString(ENTERPRISE_ADDRESS, DEFAULT_ENTERPRISE_ADDRESS));
        dto.setUserName(props.getString(MQTT_CLIENT_USER_NAME));
        // Both the host address and its update flag come from keys that saveMqttClientConfig never
        // writes.
        dto.setHostAddress(props.getString("REST_API_SERVER_URL"));
        dto.setIsHostAddressUpdated(props.getBoolean(SERVER_URL_UPDATED, false));
        // LinkedHashSet keeps the TCP URL before the SSL URL and drops an SSL URL that equals the
        // TCP one; blank entries are skipped.
        Set<String> brokerUrls = new LinkedHashSet<>();
        for (String key : new String[] { TCP_SERVER_URL, SSL_SERVER_URL }) {
            if (StringUtils.hasText(props.getString(key))) {
                brokerUrls.add(props.getString(key));
            }
        }
        dto.setBrokerUrlSetToCheck(brokerUrls);
        dto.setEnableSSLConnection(props.getBoolean("ENABLE_SSL_CONNECTION", false));
        dto.setAutoReconnect(props.getBoolean(MQTT_CLIENT_AUTO_RECONNECT, false));
        dto.setUpdatedBy(props.getString(MQTT_SETTINGS_UPDATED_BY));
        // Checked as a string first, because getLong without a default throws when the key is
        // missing.
        if (props.getString(MQTT_SETTINGS_UPDATED_AT) != null) {
            dto.setUpdatedAt(new Date(props.getLong(MQTT_SETTINGS_UPDATED_AT)));
        }
        return dto;
    }

    /**
     * An absolute http or https URL with a host.
     */
    @Override
    public boolean isValidUrl(String url) {
        if (!StringUtils.hasText(url)) {
            return false;
        }
        try {
            URI uri = new URI(url);
            return ("http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme()))
                    && StringUtils.hasText(uri.getHost());
        } catch (URISyntaxException e) {
            return false;
        }
    }

    @Override
    public String extractBrokerHostAddress(BipMqttClientConfigDTO brokerDetail)
            throws MalformedURLException, InvalidAttributeValueException {
        if (brokerDetail == null || !StringUtils.hasText(brokerDetail.getEnterpriseAddress())) {
            throw new InvalidAttributeValueException(INVALID_URL);
        }
        // new URL throws MalformedURLException, which reaches the caller, for a missing or unknown
        // scheme; an address such as file:/x parses but has an empty host and is rejected below.
        String host = new URL(brokerDetail.getEnterpriseAddress()).getHost();
        if (!StringUtils.hasText(host)) {
            throw new InvalidAttributeValueException(INVALID_URL);
        }
        return host;
    }

    @Override
    public Boolean getIsMqttEnabled() {
        return properties.getIsMqttEnabled();
    }

    @Override
    public Boolean getIsMqttApisSecured() {
        return properties.getIsMqttApisSecured();
    }

    /**
     * Answers at least this many bytes of JSON long are compressed when the request asks for it.
     */
    public int getMinCompressionSize() {
        // Falls back to the default constant when the property is not set.
        return env.getProperty(MQTT_COMPRESSION_MIN_RESPONSE_SIZE, Integer.class,
                DEFAULT_MQTT_COMPRESSION_MIN_RESPONSE_SIZE);
    }

    /**
     * Publish, subscribe and unsubscribe call this first. The client is checked before the topic,
     * so a call missing both reports the missing client.
     */
    private void checkClientAndTopic(String topic, BipMqttClient bipMqttClient) {
        if (bipMqttClient == null || bipMqttClient.getClient() == null) {
            throw new ClientNotFoundException("No MQTT client for topic " + topic);
        }
        if (!StringUtils.hasText(topic)) {
            throw new EmptyTopicException("Topic is empty");
        }
    }
}
