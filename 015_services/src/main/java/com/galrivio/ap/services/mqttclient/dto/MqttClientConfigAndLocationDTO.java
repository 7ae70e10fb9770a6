/*
 * Extends the MQTT settings bean with three location names and a list of facility group names. All
 * are plain fields with getters and setters, so one object carries both the settings and the
 * location.
 */
package com.galrivio.ap.services.mqttclient.dto;

import java.util.List;

/**
 * The MQTT client settings together with the location and facility groups that the heartbeat
 * reports.
 */
public class MqttClientConfigAndLocationDTO extends BipMqttClientConfigDTO {

    private String countryName;
    private String stateName;
    private String cityName;
    /**
     * The list is stored as given and returned as the same instance, so changes through the getter
     * show in this DTO.
     */
    private List<String> facilityGroupName;

    public String getCountryName() {
        return countryName;
    }

    public void setCountryName(String countryName) {
        this.countryName = countryName;
    }

    public String getStateName() {
        return stateName;
    }

    public void setStateName(String stateName) {
        this.stateName = stateName;
    }

    public String getCityName() {
        return cityName;
    }

    public void setCityName(String cityName) {
        this.cityName = cityName;
    }

    public List<String> getFacilityGroupName() {
        return facilityGroupName;
    }

    public void setFacilityGroupName(List<String> facilityGroupName) {
        this.facilityGroupName = facilityGroupName;
    }
}
