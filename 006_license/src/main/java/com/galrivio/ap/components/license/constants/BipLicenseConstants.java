/*
 * Shared constants for the license component: default values, file and path details, a log
 * template, keys for messages and labels, and names of configuration properties.
 */
package com.galrivio.ap.components.license.constants;

public class BipLicenseConstants {

    /**
     * A zero default means no systems are allowed unless a license states a count.
     */
    public static final int NUMBER_OF_SYSTEMS_ALLOWED_BY_DEFAULT = 0;
    /**
     * Holds the extension without a leading dot.
     */
    public static final String LICENSE_FILE_EXT = "xml";
    public static final String UNDO_NOT_ENABLED = "Undo service is not enabled";
    public static final String PATH_SEPARATOR = "/";
    /**
     * Boxed as a Float, so it compares by value only through equals or unboxing.
     */
    public static final Float DEFAULT_LICENSE_VERSION = 1.5f;
    /**
     * The {} placeholder takes one argument when the message is logged in SLF4J style.
     */
    public static final String ACCESS_DENIED ="ACCESS DENIED - this functionality is not enabled in the License : {} ";
    public static final String CONTACT = "CONTACT";
    /**
     * The constant name differs from its value, which is LICENSE_EMAIL_ID, and lookups use the
     * value.
     */
    public static final String EMAIL = "LICENSE_EMAIL_ID";
    public static final String COMPANY = "COMPANY";
    public static final String PERMISSION = "PERMISSION";
    public static final String EXPIRATION = "EXPIRATION";
    public static final String PERPETUAL = "PERPETUAL";
    public static final String FACILITIES = "FACILITIES";
    public static final String DATASOURCE = "DATASOURCE";
    public static final String DATASTORE = "DATASTORE";
    public static final String MAC_INFORMATION = "MAC_INFORMATION";
    public static final String SYSTEM_MACS = "SYSTEM_MACS";
    /**
     * As with EMAIL, the value LICENSE_NAME differs from the constant name.
     */
    public static final String NAME = "LICENSE_NAME";
    public static final String CONTACT_MESSAGE = "CONTACT_MESSAGE";
    public static final String PERMISSION_MESSAGE = "PERMISSION_MESSAGE";
    public static final String MAC_INFORMATION_MESSAGE = "MAC_INFORMATION_MESSAGE";
    public static final String APPLY_LICENSE = "APPLY_LICENSE";
    public static final String LICENSE_REGISTRATION = "LICENSE_REGISTRATION";
    public static final String COPY_TO_CLIPBOARD = "COPY_TO_CLIPBOARD";
    public static final String MY_PREFERENCE_SETTING = "mypreferencesetting";
    public static final String CONFIG_LICENSE = "CONFIG_LICENSE";
    public static final String MAXIMUM_CONCURRENT_DOWNLOAD = "MAXIMUM_CONCURRENT_DOWNLOAD";
    public static final String LICENSE_BACKUP_FAILD_MSG = "LICENSE_BACKUP_FAILD_MSG";
    public static final String LICENSE_FILE_WRITING_ERROR = "LICENSE_FILE_WRITING_ERROR";
    public static final String CREATE_LICENSE_FOLDER_FAILD_MSG = "CREATE_LICENSE_FOLDER_FAILD_MSG";
    public static final String FILE_CONTENT_NULL_ERROR = "FILE_CONTENT_NULL_ERROR";
    public static final String FILE_DECODE_ERROR = "FILE_DECODE_ERROR";
    public static final String LICENSE_FILE_RESTORE_FAIL_MSG = "LICENSE_FILE_RESTORE_FAIL_MSG";
    public static final String LICENSE_INVALID_MSG = "LICENSE_INVALID_MSG";
    public static final String PROVIDED_LICENSE_INVALID_MSG = "PROVIDED_LICENSE_INVALID_MSG";
    public static final String RESTORE_LICENSE_FILE_ERROR = "RESTORE_LICENSE_FILE_ERROR";
    /**
     * The value ends in ERROR, not FAIL_MSG, so any key file must use OLD_LICENSE_RESTORE_ERROR.
     */
    public static final String OLD_LICENSE_RESTORE_FAIL_MSG = "OLD_LICENSE_RESTORE_ERROR";
    public static final String PREVIOUS_LICENSE_FILE_NOT_FOUND = "PREVIOUS_LICENSE_FILE_NOT_FOUND";
    
    /**
     * These two are names of configuration properties to read from the environment, not message
     * keys.
     */
    public static final String WIBU_SETTINGS_PROPERTY = "wibu.file.name";
    public static final String WIBU_ENABLE_PROPERTY = "wibu.enabled";
    
    
}
