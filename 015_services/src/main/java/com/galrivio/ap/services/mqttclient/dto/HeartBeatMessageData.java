package com.galrivio.ap.services.mqttclient.dto;

import org.springframework.stereotype.Component;

/**
 * The heartbeat a deployment publishes. The bean named heartBeatMessageData is the one shared
 * instance that startup fills and the heartbeat job publishes.
 */
@Component("heartBeatMessageData")
public class HeartBeatMessageData {

    private String deploymentId;
    private long heartBeatTime;
    private String timeZoneId;
    private String httpUrl;
    private String httpsUrl;
    private long acquiredTime;

    public String getDeploymentId() {
        return deploymentId;
    }

    public void setDeploymentId(String deploymentId) {
        this.deploymentId = deploymentId;
    }

    /**
     * Epoch milliseconds of the moment the heartbeat was sent.
     */
    public long getHeartBeatTime() {
        return heartBeatTime;
    }

    public void setHeartBeatTime(long heartBeatTime) {
        this.heartBeatTime = heartBeatTime;
    }

    public String getTimeZoneId() {
        return timeZoneId;
    }

    public void setTimeZoneId(String timeZoneId) {
        this.timeZoneId = timeZoneId;
    }

    public String getHttpUrl() {
        return httpUrl;
    }

    public void setHttpUrl(String httpUrl) {
        this.httpUrl = httpUrl;
    }

    public String getHttpsUrl() {
        return httpsUrl;
    }

    public void setHttpsUrl(String httpsUrl) {
        this.httpsUrl = httpsUrl;
    }

    /**
     * Epoch milliseconds of the moment a received heartbeat arrived.
     */
    public long getAcquiredTime() {
        return acquiredTime;
    }

    public void setAcquiredTime(long acquiredTime) {
        this.acquiredTime = acquiredTime;
    }
}
