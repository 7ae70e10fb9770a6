/*
 * Mutable bean with one getter and one setter for each of its twelve fields and no validation or
 * logic. The primitive booleans default to false, and the object fields stay null until set.
 */
package com.galrivio.ap.services.mqttclient.dto;

import java.util.Date;
import java.util.Set;

/**
 * The MQTT client settings as the configuration screen reads and saves them. The password is only
 * ever sent in, never read back.
 */
public class BipMqttClientConfigDTO {

    private boolean enable;
    private String enterpriseAddress;
    /**
     * Integer rather than int, so a missing value stays null instead of becoming zero.
     */
    private Integer qos;
    private String userName;
    private String password;
    private String hostAddress;
    /**
     * Boolean rather than boolean, so "not sent" (null) is distinct from false. Its accessors are
     * named getIsHostAddressUpdated and setIsHostAddressUpdated, so bean-based mappers name the
     * property isHostAddressUpdated.
     */
    private Boolean isHostAddressUpdated;
    /**
     * As a Set it holds each URL at most once; the setter stores the given set without copying.
     */
    private Set<String> brokerUrlSetToCheck;
    private boolean enableSSLConnection;
    private boolean autoReconnect;
    private String updatedBy;
    private Date updatedAt;

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public String getEnterpriseAddress() {
        return enterpriseAddress;
    }

    public void setEnterpriseAddress(String enterpriseAddress) {
        this.enterpriseAddress = enterpriseAddress;
    }

    public Integer getQos() {
        return qos;
    }

    public void setQos(Integer qos) {
        this.qos = qos;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * The URL under which the enterprise side reaches this service's REST API.
     */
    public String getHostAddress() {
        return hostAddress;
    }

    public void setHostAddress(String hostAddress) {
        this.hostAddress = hostAddress;
    }

    public Boolean getIsHostAddressUpdated() {
        return isHostAddressUpdated;
    }

    public void setIsHostAddressUpdated(Boolean isHostAddressUpdated) {
        this.isHostAddressUpdated = isHostAddressUpdated;
    }

    /**
     * Returns the stored set itself, so changes made through it also change this DTO.
     */
    public Set<String> getBrokerUrlSetToCheck() {
        return brokerUrlSetToCheck;
    }

    public void setBrokerUrlSetToCheck(Set<String> brokerUrlSetToCheck) {
        this.brokerUrlSetToCheck = brokerUrlSetToCheck;
    }

    public boolean isEnableSSLConnection() {
        return enableSSLConnection;
    }

    public void setEnableSSLConnection(boolean enableSSLConnection) {
        this.enableSSLConnection = enableSSLConnection;
    }

    public boolean isAutoReconnect() {
        return autoReconnect;
    }

    public void setAutoReconnect(boolean autoReconnect) {
        this.autoReconnect = autoReconnect;
    }

    public String getUpdatedBy() {
        return updatedBy;
    }

    public void setUpdatedBy(String updatedBy) {
        this.updatedBy = updatedBy;
    }

    /**
     * Date is mutable and the stored instance itself is returned, so changing it changes this
     * DTO's value too.
     */
    public Date getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(Date updatedAt) {
        this.updatedAt = updatedAt;
    }
}
