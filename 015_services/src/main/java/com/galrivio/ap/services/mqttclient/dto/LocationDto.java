/*
 * Mutable holder of a deployment's country, state and city names. The no-argument constructor
 * allows bean-style filling, and the three-argument one fills everything at once.
 */
package com.galrivio.ap.services.mqttclient.dto;

/**
 * Where a deployment stands, as its heartbeat reports it.
 */
public class LocationDto {

    private String countryName;
    private String stateName;
    private String cityName;

    /**
     * Leaves all three names null until set.
     */
    public LocationDto() {
    }

    public LocationDto(String countryName, String stateName, String cityName) {
        this.countryName = countryName;
        this.stateName = stateName;
        this.cityName = cityName;
    }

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

    @Override
    public String toString() {
        // Unset names print as null, e.g. LocationDto [countryName=null, stateName=null,
        // cityName=null].
        return "LocationDto [countryName=" + countryName + ", stateName=" + stateName + ", cityName=" + cityName + "]";
    }
}
