/*
 * Builds the published product status. It copies five fields of the incoming heartbeat onto the
 * injected ProductDataStatus bean. It then resolves the saved MQTT client settings to a location
 * through ManageNewHeartBeatLocationService and adds the facility groups and the country, state
 * and city to the same bean.
 */
package com.galrivio.ap.services.mqttclient.rest.contract.service;

import com.galrivio.ap.services.mqttclient.configuration.ManageNewHeartBeatLocationService;
import com.galrivio.ap.services.mqttclient.dto.HeartBeatMessageData;
import com.galrivio.ap.services.mqttclient.dto.LocationDto;
import com.galrivio.ap.services.mqttclient.dto.MqttClientConfigAndLocationDTO;
import com.galrivio.ap.services.mqttclient.dto.ProductDataStatus;
import com.galrivio.ap.services.mqttclient.service.IMqttClientBipService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * The status of this product is the base heartbeat plus the location and facility groups kept in
 * product.properties.
 */
@Service
public class ProductStatusService implements IProductStatus {

    @Autowired
    private ProductDataStatus productDataStatus;

    @Autowired
    private ManageNewHeartBeatLocationService locationService;

    @Autowired
    private IMqttClientBipService mqttClientBipService;

    @Override
    public HeartBeatMessageData getStatusInfo(HeartBeatMessageData heartBeatMessageData) {
        // Only these five fields of the argument are copied onto the status bean; any other field
        // of the argument is left behind.
        productDataStatus.setDeploymentId(heartBeatMessageData.getDeploymentId());
        productDataStatus.setHeartBeatTime(heartBeatMessageData.getHeartBeatTime());
        productDataStatus.setTimeZoneId(heartBeatMessageData.getTimeZoneId());
        productDataStatus.setHttpUrl(heartBeatMessageData.getHttpUrl());
        productDataStatus.setHttpsUrl(heartBeatMessageData.getHttpsUrl());
        // The resolved location must not be null, since its getters are called on the following
        // lines without a check.
        MqttClientConfigAndLocationDTO location = locationService
                .getMqttClientConfigAndLocationDTO(mqttClientBipService.getMqttClientConfigDTO());
        productDataStatus.setGroups(location.getFacilityGroupName());
        productDataStatus.setLocationInfo(
                new LocationDto(location.getCountryName(), location.getStateName(), location.getCityName()));
        // Returns the injected bean itself, filled in place, not the heartbeat that was passed in.
        return productDataStatus;
    }
}
