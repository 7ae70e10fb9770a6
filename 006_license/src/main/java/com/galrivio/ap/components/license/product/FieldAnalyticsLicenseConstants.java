/*
 * Holds the string keys, literal values and numeric limits that the license code reads and checks,
 * as public static final fields with no behaviour of their own. Upper-case names such as the
 * CONFIG_*, MAX_* and DD_* keys name entries in a license's feature data, and most other constants
 * are plain text values or limits. Lookups match this text exactly, so changing a value here
 * changes which license entries are found, even if the field name stays the same.
 */
package com.galrivio.ap.components.license.product;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FieldAnalyticsLicenseConstants {
  /**
   * This and the bracket, colon and separator constants below are single-character Strings, not
   * chars, so joining them with other strings gives text directly.
   */
  public static final String OPENING_BRACKET = "{";
  /**
   * Each of these key strings has the same text as its field name. The CONFIG_* keys pair with the
   * MAX_* keys below for IPCAM, ICR, LECTOR and OTHER_FTP_USER. MAX_OTHER_FTP_USER lacks the
   * trailing "_USERS" that the other three MAX_ keys have, so a key built from that pattern would
   * not match it.
   */
  public static final String CONFIG_LICENSE = "CONFIG_LICENSE";
  public static final String CONFIG_IPCAM = "CONFIG_IPCAM";
  public static final String CONFIG_ICR = "CONFIG_ICR";
  public static final String CONFIG_LECTOR = "CONFIG_LECTOR";
  public static final String CONFIG_OTHER_FTP_USER = "CONFIG_OTHER_FTP_USER";
  public static final String MAX_IPCAM_USERS = "MAX_IPCAM_USERS";
  public static final String MAX_ICR_USERS = "MAX_ICR_USERS";
  public static final String MAX_LECTOR_USERS = "MAX_LECTOR_USERS";
  public static final String MAX_OTHER_FTP_USER = "MAX_OTHER_FTP_USER";
  public static final String CONFIG_IPCAM_1TXTFILEMODE = "CONFIG_IPCAM_1TXTFILEMODE";
  public static final String CONFIG_IPCAM_2TXTFILEMODE = "CONFIG_IPCAM_2TXTFILEMODE";
  public static final String CONFIG_IPCAM_UDSMODE = "CONFIG_IPCAM_UDSMODE";
  /**
   * SUPPORTED_MEDIA_TYPES is a key, and the SUPPORTED_MEDIA_TYPES_* constants after it hold
   * lower-case extension texts such as "jpg" and "jpeg". Input in another case, such as "JPG",
   * only matches them if the caller changes its case first.
   */
  public static final String SUPPORTED_MEDIA_TYPES = "SUPPORTED_MEDIA_TYPES";
  public static final String SUPPORTED_MEDIA_TYPES_JPG = "jpg";
  public static final String SUPPORTED_MEDIA_TYPES_JPEG = "jpeg";
  public static final String SUPPORTED_MEDIA_TYPES_BMP = "bmp";
  public static final String SUPPORTED_MEDIA_TYPES_MP4 = "mp4";
  public static final String SUPPORTED_MEDIA_TYPES_PCD = "pcd";
  public static final String SUPPORTED_MEDIA_TYPES_JSON = "json";
  public static final String SUPPORTED_MEDIA_TYPES_PLY = "ply";
  public static final Object SUPPORTED_MEDIA_TYPES_PNG = "png";
  public static final String SUPPORTED_MEDIA_TYPES_DROPPED = "dropped";
  public static final String SUPPORTED_MEDIA_TYPES_MKV = "mkv";
  public static final String SUPPORTED_MEDIA_TYPES_TXT = "txt";
  public static final String SUPPORTED_MEDIA_TYPES_XML = "xml";
  public static final String FTPS = "FTPS";
  public static final String SFTP = "SFTP";
  public static final String HTTPS = "HTTPS";
  public static final String HTTP = "HTTP";
  public static final String FTP = "FTP";
  public static final String FILE_SYNC = "FILE_SYNC";
  public static final String HEARTBEAT = "HEARTBEAT";
  public static final String AUTHENTICATE_API = "AUTHENTICATE_API";
  public static final String CLOSING_BRACKET = "}";
  public static final String SQUARE_BRACKET_OPEN = "[";
  public static final String SQUARE_BRACKET_CLOSE = "]";
  public static final String COLON = ":";
  /**
   * This limit is held as a String, unlike the long limits near the end of the class, so a caller
   * must parse it before comparing it with a count. For example, Integer.parseInt gives 1001.
   */
  public static final String MAX_USERS_DEVICES = "1001";
  public static final String SEPERATOR = ",";
  public static final String FIELD_ANALYTICS = "Field Analytics";
  /**
   * These are default texts for a license entry: a user id, the licensee names, an expiration and
   * a version. The expiration is the word "unlimited", not a date or Instant, so code that parses
   * expiration dates must treat it separately.
   */
  public static final String LICENSE_USER_ID_DEFAULT = "DEFAULT";
  public static final String LICENSED_COMPANY_NAME = "SICK";
  public static final String LICENSED_NAME = "SICK Analytics";
  public static final String ENTRY_EXPIRATION_TIME = "unlimited";
  public static final String VERSION = "1.0";
  public static final String DD_DATA_SOURCE = "DD_DATA_SOURCE";
  /**
   * The value keeps the spelling VALRIABLES, so license data must use that exact text for this key
   * to be found.
   */
  public static final String PERSIST_VALRIABLES_LIMIT = "PERSIST_VALRIABLES_LIMIT";
  public static final String DATA_SOURCE_LIMIT = "DATA_SOURCE_LIMIT";
  public static final String LIST_DATA_SOURCE = "LIST_DATA_SOURCE";
  public static final String PERSIST = "PERSIST";
  public static final String ALERT = "ALERT";
  public static final String MODIFY_DATA_SOURCE = "MODIFY_DATA_SOURCE";
  /**
   * These three values are lower-case, unlike the upper-case key names around them, so they only
   * match lower-case text.
   */
  public static final String MQTT = "mqtt";
  public static final String WS = "ws";
  public static final String DATABASE = "database";
  public static final String DD_CONFIGURE_URL = "DD_CONFIGURE_URL";
  public static final String CAN_EDIT_MY_PREFERENCE_SETTINGS = "CAN_EDIT_MY_PREFERENCE_SETTINGS";
  public static final String HISTORIAN = "HISTORIAN";
  public static final String DOWNLOAD_LOG_FILES = "DOWNLOAD_LOG_FILES";
  public static final String DD_WIDGETS_RESIZEABLE = "DD_WIDGETS_RESIZEABLE";
  public static final String DD_WIDGETS_MOVEABLE = "DD_WIDGETS_MOVEABLE";
  public static final String DD_ACCESS_RESTRICTED = "DD_ACCESS_RESTRICTED";
  public static final String MAX_DASH_SHARED = "MAX_DASH_SHARED";
  /**
   * The text "MAX_DASH_PER_USER" differs from the literal "MAX_DASH_PER_USR" that
   * LicenseFeatureService.getLicenseInstance looks up, so a feature stored under this constant is
   * not read by that lookup.
   */
  public static final String MAX_DASH_PER_USER = "MAX_DASH_PER_USER";
  /**
   * DD_WIDGETS is a key, and the DD_WIDGETS_* constants after it hold short code strings. What a
   * comparison sees is the value, not the field name: DD_WIDGETS_SIGA is the text "SIGA", and
   * matching is case-sensitive.
   */
  public static final String DD_WIDGETS = "DD_WIDGETS";
  public static final String DD_WIDGETS_SIGA = "SIGA";
  public static final String DD_WIDGETS_EXGA = "EXGA";
  public static final String DD_WIDGETS_THGA = "THGA";
  public static final String DD_WIDGETS_LFGA = "LFGA";
  public static final String DD_WIDGETS_SPGA = "SPGA";
  public static final String DD_WIDGETS_LICH = "LICH";
  public static final String DD_WIDGETS_BRCH = "BRCH";
  public static final String DD_WIDGETS_PICH = "PICH";
  public static final String DD_WIDGETS_DOCH = "DOCH";
  public static final String DD_WIDGETS_CHCH = "CHCH";
  public static final String DD_WIDGETS_POCH = "POCH";
  public static final String DD_WIDGETS_LVCH = "LVCH";
  public static final String DD_WIDGETS_SITX = "SITX";
  public static final String DD_WIDGETS_LITX = "LITX";
  public static final String DD_WIDGETS_SITA = "SITA";
  public static final String DD_WIDGETS_POCL = "POCL";
  public static final String DD_WIDGETS_ANCL = "ANCL";
  public static final String DD_WIDGETS_SCLO = "SCLO";
  public static final String DD_WIDGETS_DAFC = "DAFC";
  public static final String DD_WIDGETS_DAFLC = "DAFLC";
  public static final String DD_WIDGETS_DAFBC = "DAFBC";
  public static final String DD_WIDGETS_DAFSC = "DAFSC";
  public static final String DD_WIDGETS_DAFAC = "DAFAC";
  public static final String DD_WIDGETS_DAPI = "DAPI";
  public static final String DD_WIDGETS_DAGA = "DAGA";
  public static final String DD_WIDGETS_DASGA = "DASGA";
  public static final String DD_WIDGETS_DASC = "DASC";
  public static final String DD_WIDGETS_LVCM = "LVCM";
  public static final String DD_WIDGETS_DAPL = "DAPL";
  public static final String DD_WIDGETS_FMBD = "FMBD";
  public static final String DD_WIDGETS_RTSPV = "RTSPV";
  /**
   * DD_WIDGET_GROUPS is a key, and the two-letter DD_WIDGET_GROUPS_* values follow it. Like the
   * widget codes, they are compared as exact upper-case text.
   */
  public static final String DD_WIDGET_GROUPS = "DD_WIDGET_GROUPS";
  public static final String DD_WIDGET_GROUPS_GA = "GA";
  public static final String DD_WIDGET_GROUPS_CH = "CH";
  public static final String DD_WIDGET_GROUPS_TX = "TX";
  public static final String DD_WIDGET_GROUPS_TA = "TA";
  public static final String DD_WIDGET_GROUPS_CL = "CL";
  public static final String DD_WIDGET_GROUPS_LO = "LO";
  public static final String DD_WIDGET_GROUPS_LC = "LC";
  public static final String DD_WIDGET_GROUPS_FB = "FB";
  public static final String SHARE_DASH_ALL = "SHARE_DASH_ALL";
  public static final String SHARE_DASH_USERS = "SHARE_DASH_USERS";
  public static final String SET_PERSONAL_HOME_DASH = "SET_PERSONAL_HOME_DASH";
  public static final String DD_DS_FIXED = "DD_DS_FIXED";
  public static final String DD_DS_CUSTOM = "DD_DS_CUSTOM";
  public static final String ADD_EDIT_DELETE_DASH = "ADD_EDIT_DELETE_DASH";
  public static final String ADD_EDIT_DELETE_COMPONENT = "ADD_EDIT_DELETE_COMPONENT";
  public static final String EDIT_I18N = "EDIT_I18N";
  public static final String APP_SETTING = "APP_SETTING";
  public static final String CONFIG_AUTHENTICATION = "CONFIG_AUTHENTICATION";
  public static final String DD_MEDIA_SERVER = "DD_MEDIA_SERVER";
  /**
   * These limits are typed long. By name they sit beside the media-server, shared-dashboard,
   * per-user-dashboard and data-source keys: for example, MAX_DASH_SHARED_COUNT is 10 and
   * MAX_DASH_PER_USER_COUNT is 11.
   */
  public static final long MEDIA_SERVER_LIMIT_COUNT = 200;
  public static final long MAX_DASH_SHARED_COUNT = 10;
  public static final long MAX_DASH_PER_USER_COUNT = 11;
  public static final long DATA_SOURCE_LIMIT_COUNT = 9999;

  /**
   * This is a one-element ArrayList copied from Arrays.asList. final fixes only the reference, so
   * add or remove calls on it change the list that every reader sees.
   */
  public static final List<String> PRODUCT_NAMES = new ArrayList<>(Arrays.asList("SICK DYNAMIC DASHBOARD"));
  /**
   * These names are lower-case. SYSTEMS is the one LicenseFeatureService reads, as a key of both
   * the features map and the type map when it works out the dashboard limit.
   */
  public static final String ID = "id";
  public static final String FAMILY = "family";
  public static final String SYSTEMS = "systems";
  public static final String MACS = "macs";
  public static final String FEATURES = "features";
  public static final String MEDIASERVERFEATURES = "mediaServerFeatures";
  public static final String LICENSED_ICR_DEVICE = "LICENSED_ICR_DEVICE";
  public static final String LICENSED_IP_DEVICE = "LICENSED_IP_DEVICE";
  public static final String LICENSED_LECTOR_DEVICE = "LICENSED_LECTOR_DEVICE";
  public static final String CONFIG_EVENT_CAM = "CONFIG_EVENT_CAM";
  /**
   * The value is "CONFIG_INSPECTORP", with no underscore before P, matching MAX_INSPECTORP_USERS.
   * License data must use that spelling.
   */
  public static final String CONFIG_INSPECTOR_P = "CONFIG_INSPECTORP";
  public static final String CONFIG_THIRD_PARTY = "CONFIG_THIRD_PARTY";
  public static final String MAX_EVENT_CAM_USERS = "MAX_EVENT_CAM_USERS";
  public static final String MAX_INSPECTORP_USERS = "MAX_INSPECTORP_USERS";
  public static final String MAX_THIRD_PARTY_USERS = "MAX_THIRD_PARTY_USERS";

}
