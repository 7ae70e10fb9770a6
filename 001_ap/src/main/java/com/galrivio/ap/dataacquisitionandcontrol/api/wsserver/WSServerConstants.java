/*
 * Holds the fixed event names, pool keys, message size limit and data type tags used by the
 * websocket server code. Values are compared as exact strings, so the spaces in the pool keys are
 * part of the key.
 */
package com.galrivio.ap.dataacquisitionandcontrol.api.wsserver;

public class WSServerConstants {

    public static final String SUBSCRIBE_EVENT = "subscribe";
    public static final String UNSUBSCRIBE_EVENT = "unsubscribe";
    public static final String GET_CHANNEL_POOL_EVENT = "getchannelpool";
    public static final String GET_PAYLOAD_RESOURCE_POOL_EVENT = "getpayloadresourcepool";
    public static final String PAYLOAD_RESOURCE_POOL_KEY = "payloadresource pool";
    public static final String CHANNEL_POOL_KEY = "channel pool";
    /**
     * Used as the special value meaning every payload resource rather than one named resource.
     */
    public static final String GET_FROM_ALL_PAYLOAD_RESOURCE = "all";

    // Maximum ws message size
    public static final int WS_MESSAGE_SIZE_LIMIT = 16384;
    // device name need to be parsed.
    public static final String SYSTEM_KEY = "devicename";
    public static final String OBJECT_DATA_TYPE = "objectdata";
    public static final String HEARTBEATDATA_TYPE = "heartbeatdata";

    /**
     * The private constructor keeps the class from being instantiated, as it only carries
     * constants.
     */
    private WSServerConstants () {}
        
}
