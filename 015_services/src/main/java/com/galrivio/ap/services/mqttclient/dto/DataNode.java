package com.galrivio.ap.services.mqttclient.dto;

/**
 * Data and statistics a heartbeat may carry. This deployment sends none; a received heartbeat that
 * carries some is kept in preference to one that does not.
 */
public class DataNode {
}
