package com.galrivio.ap.dataacquisitionandcontrol.api.core.type;

/**
 * JPEG and JPG are separate constants, so any check for JPEG images must test both.
 */
public enum MediaType {
    /**
     * Type of media
     */
    JPEG, JPG, STRING, XML
}
