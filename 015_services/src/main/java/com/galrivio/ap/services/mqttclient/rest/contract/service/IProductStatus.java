package com.galrivio.ap.services.mqttclient.rest.contract.service;

import com.galrivio.ap.services.mqttclient.dto.HeartBeatMessageData;

/**
 * Turns the base heartbeat into the status of this product that is published.
 */
public interface IProductStatus {

    HeartBeatMessageData getStatusInfo(HeartBeatMessageData heartBeatMessageData);
}
