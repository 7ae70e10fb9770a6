/*
 * Holds the keys and defaults shared by the MQTT client code. In MqttClientProperties, upper-case
 * keys such as QUALITY_OF_SERVICE and MQTT_CLIENT_TIME_TO_WAIT are looked up in the Spring
 * Environment. Dotted keys such as mqtt.enabled and secure.mqtt.exposed.apis are read from
 * mqttClientConfig.properties instead.
 */
package com.galrivio.ap.services.mqttclient.constants;

import com.galrivio.bip.components.mqtt.client.constant.QualityOfService;

public class MqttClientConstants {

	public static final String HEART_BEAT_TOPIC = "HEART_BEAT_TOPIC";
    public static final String TCP_SERVER_URL = "TCP_SERVER_URL";
    public static final String SSL_SERVER_URL = "SSL_SERVER_URL";
    public static final String MQTT_CLIENT_ID = "MQTT_CLIENT_ID";
    public static final String MQTT_CLIENT_USER_NAME = "MQTT_CLIENT_USER_NAME";
    /**
     * The constant's name differs from its value: the key that gets looked up is
     * MQTT_CLIENT_PASSWORD.
     */
    public static final String MQTT_CLIENT_SECRET = "MQTT_CLIENT_PASSWORD";
    public static final String MQTT_RESPONSE_WAIT_TIME = "MQTT_RESPONSE_WAIT_TIME";
    public static final String QUALITY_OF_SERVICE="QUALITY_OF_SERVICE";
    /**
     * Taken from QualityOfService.ZERO, so it follows that enum. It is used when
     * QUALITY_OF_SERVICE is missing or cannot be resolved.
     */
    public static final int DEFAULT_QOS = QualityOfService.ZERO.getValue();
    public static final String MQTT_CLIENT_AUTO_RECONNECT="MQTT_CLIENT_AUTO_RECONNECT";
    /**
     * Returned by getTimeToWait when MQTT_CLIENT_TIME_TO_WAIT is missing or is not an integer.
     */
    public static final Integer DEFAULT_MQTT_CLIENT_TIME_TO_WAIT = -1;
    public static final String MQTT_CLIENT_TIME_TO_WAIT = "MQTT_CLIENT_TIME_TO_WAIT";
    public static final String MQTT_COMPRESSION_MIN_RESPONSE_SIZE = "MQTT_COMPRESSION_MIN_RESPONSE_SIZE";
	public static final int DEFAULT_MQTT_COMPRESSION_MIN_RESPONSE_SIZE = 512;
	

    public static final String MQTT_ENABLED = "mqtt.enabled";
    public static final String SECURE_MQTT_EXPOSED_APIS = "secure.mqtt.exposed.apis";
    public static final String MQTT_CONFIGURATION_SAVED_SUCCESS = "MQTT_CONFIGURATION_SAVED_SUCCESS";
    public static final String LOCALHOST = "localhost";
    public static final String LOCAL_IP = "127.0.0.1";
    public static final String HTTP_ENABLED_PROPERTY = "http.enabled";
    /**
     * The scheme prefixes keep the trailing ://, so a host and port can be appended directly.
     */
    public static final String HTTPS = "https://";
    public static final String HTTP = "http://";
    public static final String HTTP_SERVER_PORT = "http.server.port";
    public static final String HTTPS_SERVER_PORT = "https.server.port";
    public static final String INVALID_URL = "INVALID_URL";
    public static final String ENTERPRISE_ADDRESS = "ENTERPRISE_ADDRESS";
    public static final String DEFAULT_ENTERPRISE_ADDRESS = "https://203.0.113.10:8443";
    public static final String HEARTBEAT_MESSAGE_DATA = "heartBeatMessageData";
    public static final String MQTT_SETTINGS_UPDATED_BY = "MQTT_SETTINGS_UPDATED_BY";
    public static final String MQTT_SETTINGS_UPDATED_AT = "MQTT_SETTINGS_UPDATED_AT";
    public static final String SERVER_URL_UPDATED = "SERVER_URL_UPDATED";
    
    /**
     * The constructor is private, so the class only holds constants and is never instantiated.
     */
    private MqttClientConstants() {
    }

}
