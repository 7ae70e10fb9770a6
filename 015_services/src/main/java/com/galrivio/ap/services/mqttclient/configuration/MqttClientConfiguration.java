package com.galrivio.ap.services.mqttclient.configuration;

import java.util.Properties;

/**
 * Settings for one broker connection: where, as whom, and how.
 */
public class MqttClientConfiguration {

    private Integer qos;
    private String topic;
    private String url;
    private String clientId;
    private boolean retained;
    private String username;
    private String password;
    private boolean ssl;
    private boolean cleanSession;
    private Properties sslProperties;
    private Integer timeToWait;

    /**
     * @param qos           default quality of service
     * @param topic         default topic, may be null
     * @param url           broker URL, e.g. tcp://127.0.0.1:1883
     * @param clientId      MQTT client id
     * @param retained      default retain flag
     * @param username      broker user, may be empty
     * @param password      broker password in plain text, may be empty
     * @param ssl           whether the URL is an ssl:// one
     * @param cleanSession  whether the broker forgets the session on disconnect
     * @param sslProperties Paho SSL properties (com.ibm.ssl.*), null for the JVM defaults
     */
    public MqttClientConfiguration(Integer qos, String topic, String url, String clientId, boolean retained,
            String username, String password, boolean ssl, boolean cleanSession, Properties sslProperties) {
        this.qos = qos;
        this.topic = topic;
        this.url = url;
        this.clientId = clientId;
        this.retained = retained;
        this.username = username;
        this.password = password;
        this.ssl = ssl;
        this.cleanSession = cleanSession;
        this.sslProperties = sslProperties;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getClientId() {
        return clientId;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public boolean isSsl() {
        return ssl;
    }

    public void setSsl(boolean ssl) {
        this.ssl = ssl;
    }

    public boolean isCleanSession() {
        return cleanSession;
    }

    public Properties getSslProperties() {
        return sslProperties;
    }

    public Integer getTimeToWait() {
        return timeToWait;
    }

    public void setTimeToWait(Integer timeToWait) {
        this.timeToWait = timeToWait;
    }
}
