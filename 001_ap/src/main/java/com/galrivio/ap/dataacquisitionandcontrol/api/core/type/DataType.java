package com.galrivio.ap.dataacquisitionandcontrol.api.core.type;

/**
 * Kind of payload carried in a POST body; XML is the only value.
 */
public enum DataType {
    /**
     * Type of the data which was part of the POST body.
     */
    XML
}
