package com.galrivio.ap.components.connection.constants;

public class FtpServerConstants {
	public static final String FTP_INCOMING_FILES_DIR  	= "incoming";
	public static final String DACQ_PICKUP_DIR			= "outgoing";
	/**
	 * Regex character class matching either a forward slash or a backslash, the path separators to
	 * look for in file names.
	 */
	public static final String DACQ_EXPECTED_FILENAME_SP_CHARS = "[\\\\/]";
	public static final String EMPTY_STR	="";
	
	
	//we should never need to create an instance because this class is ONLY for storing constants.
	private FtpServerConstants() {}
}
