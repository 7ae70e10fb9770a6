package com.galrivio.ap.dataacquisitionandcontrol.api.wsserver.util;

/**
 * The Enum which contains the predefined channels. Add those data types in this enum, if these are valid channels
 */
public enum DataType {
	/**
	 * Constant names are used as channel strings, so renaming one changes what clients must
	 * subscribe to.
	 */
	OBJECT_DATA_TYPE, HEARTBEAT_DATA_TYPE, DATA, MEDIA, XML
}
