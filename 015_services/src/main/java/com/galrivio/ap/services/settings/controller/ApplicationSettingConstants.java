/*
 * Holds shared constants for the settings and report controllers: keys for localized message
 * lookup, property names, labels, sort and column values, and plain-text Swagger messages. The
 * report controller brings them in with a static import, so callers see the string values and not
 * the Java names. Several are used inside annotations, where Java accepts only compile-time
 * constants.
 */
package com.galrivio.ap.services.settings.controller;

public class ApplicationSettingConstants {

	/**
	 * Swagger
	 */
	public static final String SWAGGER_BAD_REQUEST_MSG = "Request is not in correct format";
	public static final String SWAGGER_UNAUTHORIZED_MSG = "Unauthorized";
	public static final String SWAGGER_SUCCESS_MSG = "Success";
	public static final String SWAGGER_FORBIDDEN_MSG = "Accessing the resource you were trying to reach is forbidden";
	public static final String SWAGGER_NOT_FOUND_MSG = "The resource you were trying to reach is not found";
	public static final String SWAGGER_UNEXPECTED_MSG = "Unexpected error";
	public static final String SWAGGER_INTERNAL_SERVER_MSG = "Internal server error";

	/**
	 * Each value in this group repeats its Java name exactly, unlike some groups further down
	 * where the value drops an underscore.
	 */
	public static final String LOGS_TTL = "LOGS_TTL";
	public static final String MIN_DAYS = "MIN_DAYS";
	public static final String MAX_DAYS = "MAX_DAYS";
	/**
	 * This is a dotted property name rather than an upper-case key, like PRODUCT_LOGBACK_PROPERTY
	 * and REPORTS_DIRECTORY_PATH_PROPERTY.
	 */
	public static final String PRODUCT_SETTING_PROPERTY = "setting.file.name";
	public static final String DATE_FORMAT_LIST = "DATE_FORMAT_LIST";
	public static final String SELECTED_DATE_FORMAT = "SELECTED_DATE_FORMAT";
	public static final String TIME_FORMAT_LIST = "TIME_FORMAT_LIST";
	public static final String SELECTED_TIME_FORMAT = "SELECTED_TIME_FORMAT";
	public static final String WEEK_STARTS_ON_LIST = "WEEK_STARTS_ON_LIST";
	public static final String SELECTED_WEEK_STARTS_ON = "SELECTED_WEEK_STARTS_ON";
	public static final String SELECTED_LOCALE = "SELECTED_LOCALE";

	public static final String UNIT_SYSTEM_LIST = "UNIT_SYSTEM_LIST";
	public static final String SELECTED_UNIT_SYSTEM = "SELECTED_UNIT_SYSTEM";

	public static final String IDLE_TIMEOUT_REMINDER_PROPERTY = "IDLE_TIMEOUT_REMINDER";
	public static final String IDLE_TIMEOUT_PROPERTY = "IDLE_TIMEOUT";

	/**
	 * It has the same value as MYPREFERENCESETTING below, and the report controller passes this
	 * one to getTableUserPreference, so changing only one of the two makes them name different
	 * preference keys.
	 */
	public static final String MY_PREFERENCE_SETTING = "mypreferencesetting";
	public static final String SERVER_RESOURCE_NOT_FOUND = "SERVER_RESOURCE_NOT_FOUND";
	public static final String SUCCESS_RESPONSE_MESSAGE = "SUCCESS_RESPONSE_MESSAGE";
	/**
	 * The text ends in a space, so a key appended to it stays separated, for example this text
	 * followed by SERVER_RESOURCE_NOT_FOUND.
	 */
	public static final String MSG_NOT_FOUND = "Message not found with key ";
	public static final String ERROR_MESSAGE_FOR_LOG = "ERROR_MESSAGE_FOR_LOG";
	public static final String INVALID_INPUT_FORMAT = "INVALID_INPUT_FORMAT";
	public static final String INVALID_LOG_DAYS = "INVALID_LOG_DAYS";
	public static final String GLOBLE_PREFERENCE_NOT_EXIST = "GLOBLE_PREFERENCE_NOT_EXIST";
	public static final String GLOBAL_SETTING_MODIFIED_SUCCESSFULLY = "GLOBAL_SETTING_MODIFIED_SUCCESSFULLY";
	public static final String APP_SETTING_RESPONSE_MESSAGE = "APP_SETTING_RESPONSE_MESSAGE";
	public static final String DATE_FORMAT = "dateFormat";
	public static final String TIME_FORMAT = "timeFormat";
	public static final String LOCALE_VALUE = "localeValue";
	public static final String UNIT_SYSTEM = "unitSystem";
	public static final String IDLE_TIMEOUT_REMINDER = "idleTimeoutReminder";
	public static final String IDLE_TIMEOUT = "idleTimeout";
	public static final String RETAIN_LOGIN = "retainLogin";
	/**
	 * The report controller uses this as the defaultValue of the locale request parameter, and
	 * annotation values must be compile-time constants, so it has to stay a static final String
	 * with a literal initializer.
	 */
	public static final String DEFAULT_LOCALE = "en_US";
	public static final String MYPREFERENCESETTING = "mypreferencesetting";
	public static final String USER_PREFERENCES_MODIFY_FAILED = "Unable to modify user's preferences.";
	public static final String LOG_DATA_API = "Log data API";
	public static final String REPORT_DATA_API = "Report data API";

	/**
	 * The values drop the underscore that the Java names carry: LIST_GLOBAL_SETTING holds
	 * "LIST_GLOBALSETTING", and any string comparison sees only the value.
	 */
	public static final String LIST_GLOBAL_SETTING = "LIST_GLOBALSETTING";
	public static final String MODIFY_GLOBAL_SETTING = "MODIFY_GLOBALSETTING";

	public static final String READ_MYPREFERENCE = "READ_MYPREFERENCE";
	public static final String MODIFY_MYPREFERENCE = "MODIFY_MYPREFERENCE";
	/**
	 * This follows the same pattern: LIST_PREFERENCE_SETTING holds "LIST_PREFERENCESETTING".
	 */
	public static final String LIST_PREFERENCE_SETTING = "LIST_PREFERENCESETTING";

	/**
	 * Sort values are written without underscores, for example SORT_BY_NAME is "SORTBYNAME".
	 */
	public static final String SORT_BY_NAME = "SORTBYNAME";
	public static final String SORT_BY_SIZE = "SORTBYSIZE";
	public static final String SORT_BY_DATE = "SORTBYDATE";

	/**
	 * These are boxed Integer constants, and the digit in each width name differs from its value:
	 * this one holds 41, COLUMN_WIDTH_10 holds 11 and COLUMN_WIDTH_7 holds 13.
	 */
	public static final Integer COLUMN_WIDTH_12 = 41;
	public static final String COLUMN_PROPERTY_1 = "column1";

	public static final Integer COLUMN_WIDTH_10 = 11;
	public static final String COLUMN_PROPERTY_2 = "column2";

	public static final Integer COLUMN_WIDTH_7 = 13;
	public static final String COLUMN_PROPERTY_3 = "column3";

	public static final String TWELVE_HOUR_TIME_FORMAT = "12-hour";

	public static final String PRODUCT_LOGBACK_PROPERTY = "product.logback.config";
	public static final String ABOUT_INFO = "About Information";
	public static final String JAVA_VERSION = "JAVA_VERSION";
	public static final String MYSQL_VERSION = "MYSQL_VERSION";
	public static final String INFLUX_VERSION = "INFLUX_VERSION";
	public static final String BIPSERVICES_NAME = "BIPSERVICES_NAME";
	public static final String BIPSERVICES_VERSION = "BIPSERVICES_VERSION";
	/**
	 * BUILD_DATE and VERSION use mixed case, "Build_Date" and "Version", so any lookup by these
	 * must match that casing.
	 */
	public static final String BUILD_DATE = "Build_Date";
	public static final String VERSION = "Version";
	public static final String COPYRIGHT = "SICK_COPY_RIGHTS";
	public static final String USER_PREFERENCE_MODIFIED_SUCCESSFULLY = "USER_PREFERENCE_MODIFIED_SUCCESSFULLY";
	public static final String LOG_SETTING_MESSAGE = "LOG_SETTING_MESSAGE";
	/**
	 * This is the subcategory passed with most localized message lookups in the report controller;
	 * getReports and downloadReports pass null instead.
	 */
	public static final String DEFAULT_SUB_CATEGORY = "bip-services";
	public static final String UNDO_SUCCESSFUL_MSG = "UNDO_SUCCESSFUL_MSG";
	public static final String UNDO_FAIL_MSG = "UNDO_FAIL_MSG";
	public static final String PRODUCT_COPYRIGHT_YEAR = "product.copyright.year";
	public static final String PRODUCT_BUILDDATE = "Product.buildDate";
	public static final String PRODUCT_VERSION = "Product.version";

	public static final String ERROR_REQUEST_MESSAGE = "errorRequestMessage";
	public static final String CONFIG_SUCCESS_MESSAGE = "configSuccessMessage";
	public static final String CONFIG_PARTIAL_SUCCESS_MESSAGE = "configPartialSuccessMessage";
	public static final String CONFIG_FAILED_MESSAGE = "configFailedMessage";
	public static final String FILE_NAME = "fileName";
	public static final String SIZE = "size";
	public static final String DATE_MODIFIED = "dateModified";

	/**
	 * These keys serve the report-path endpoints: the GET handler uses the changed,
	 * moved-or-deleted and reading-error keys, and the PUT handler uses the updating-error,
	 * must-not-be-empty and not-exist keys.
	 */
	public static final String REPORTS_PATH_CHANGED = "reportsPathChanged";
	public static final String ERROR_UPDATING_REPORTS_DIRECTORY_PATH = "errorUpdatingReportsDirectoryPath";
	public static final String ERROR_READING_REPORTS_DIRECTORY_PATH = "errorReadingReportsDirectoryPath";
	public static final String UPDATED_PATH_MUST_NOT_BE_EMPTY = "updatedPathMustNotBeEmpty";
	public static final String REPORT_DIRECTORY_PATH_NOT_EXIST = "reportDirectoryPathNotExist";
	public static final String REPORT_DIRECTORY_PATH_MOVED_OR_DELETED = "reportDirectoryPathMovedOrDeleted";
	/**
	 * This is the property name under which updateReportsDirectoryPath stores the new path, after
	 * backslashes are turned into forward slashes.
	 */
	public static final String REPORTS_DIRECTORY_PATH_PROPERTY = "report.dir.path";
	public static final String DEFAULT_REPORTS_DIRECTORY = "reports";
	/**
	 * This is the message text given to every ApResponseDTO that getReportsDirectoryPath builds,
	 * both on success and on configuration errors.
	 */
	public static final String REPORTS_PATH_TEXT = "Reports Path";

	public static final String STATUS = "status";
	public static final String FAILED_LABEL = "FAILED_LABEL";
	public static final String COMPLETED_LABEL = "COMPLETED_LABEL";
	/**
	 * IN_PROGRESS_LABEL holds "IN_PROGRESS", without the _LABEL suffix that FAILED_LABEL and
	 * COMPLETED_LABEL keep in their values.
	 */
	public static final String IN_PROGRESS_LABEL = "IN_PROGRESS";

	/**
	 * These are the outcome keys for deleteReports: every path deleted, some deleted, or none
	 * deleted.
	 */
	public static final String REPORTS_SUCCESS_DELETED = "reportsSuccessDeleted";
	public static final String REPORTS_DELETION_FAILED = "reportsDeletionFailed";
	public static final String SOME_REPORTS_DELETED = "someReportsDeleted";

}
