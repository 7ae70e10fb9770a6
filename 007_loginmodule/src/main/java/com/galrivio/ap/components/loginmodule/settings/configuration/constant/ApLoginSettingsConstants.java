package com.galrivio.ap.components.loginmodule.settings.configuration.constant;

import java.util.Arrays;
import java.util.List;

/**
 * Constants class for admin settings in the login module service.
 * <p>
 * This final class holds all constant values used in the admin settings package.
 * It defines key-value pairs for configuration, file paths, database credentials,
 * and other settings relevant to the login module. The class provides error codes
 * for validation and error handling. It also includes
 * constants for client application details, token information, tenant details,
 * and OpenID configuration.
 * </p>
 *
 */
public final class ApLoginSettingsConstants
{
    /**
     * Private constructor to prevent instantiation of this utility class.
     */
    private ApLoginSettingsConstants()
    {
        // Prevent instantiation
    }

    /**
     * Property keys for username length validations.
     */
    public static final String MIN_LENGTH_KEY_FOR_USERNAME = "username_min_lenth";
    /**
     * Property keys are matched by exact string, so changing the text of a key stops existing
     * configuration files from supplying that value.
     */
    public static final String MAX_LENGTH_KEY_FOR_USERNAME = "username_max_lenth";

    /**
     * The leading space lets a length be appended directly to a number. For example, "5" +
     * LITERAL_CHARACTERS gives "5 characters".
     */
    public static final String LITERAL_CHARACTERS = " characters";
    /**
     * Defaults are held as strings, so they must be parsed to numbers before comparing lengths.
     * Each minimum must stay at or below its maximum: username 3..50, name 4..20, display name
     * 5..50, description 5..100.
     */
    public static final String DEFAULT_MIN_LENGTH_VAL_FOR_USERNAME = "3";
    public static final String DEFAULT_MAX_LENGTH_VAL_FOR_USERNAME = "50";
    public static final String DEFAULT_MIN_LENGTH_VAL_FOR_NAME = "4";
    public static final String DEFAULT_MIN_LENGTH_VAL_FOR_DISPLAY_NAME = "5";
    public static final String DEFAULT_MIN_LENGTH_VAL_FOR_DESCRIPTION = "5";
    public static final String DEFAULT_MAX_LENGTH_VAL_FOR_NAME = "20";
    public static final String DEFAULT_MAX_LENGTH_VAL_FOR_DISPLAY_NAME = "50";
    public static final String DEFAULT_MAX_LENGTH_VAL_FOR_DESCRIPTION = "100";
    public static final String DEFAULT_SPACE = " ";
    /**
     * The global keys share a dotted "global.<field>.length.<min|max>" form. The group, privilege
     * and role keys below follow the same pattern with their own prefix.
     */
    public static final String MIN_LENGTH_KEY_FOR_NAME = "global.name.length.min";
    public static final String MIN_LENGTH_KEY_FOR_DISPLAY_NAME = "global.displayname.length.min";
    public static final String MIN_LENGTH_KEY_FOR_DESCRIPTION = "global.description.length.min";
    public static final String MAX_LENGTH_KEY_FOR_NAME = "global.name.length.max";
    public static final String MAX_LENGTH_KEY_FOR_DISPLAY_NAME = "global.displayname.length.max";
    public static final String MAX_LENGTH_KEY_FOR_DESCRIPTION = "global.description.length.max";
    
    
    // Property keys for length validations for group management
    public static final String MIN_LENGTH_KEY_FOR_GROUP_NAME = "group.name.length.min";
    public static final String MIN_LENGTH_KEY_FOR_GROUP_DISPLAY_NAME = "group.displayname.length.min";
    public static final String MIN_LENGTH_KEY_FOR_GROUP_DESCRIPTION = "group.description.length.min";
    public static final String MAX_LENGTH_KEY_FOR_GROUP_NAME = "group.name.length.max";
    public static final String MAX_LENGTH_KEY_FOR_GROUP_DISPLAY_NAME = "group.displayname.length.max";
    public static final String MAX_LENGTH_KEY_FOR_GROUP_DESCRIPTION = "group.description.length.max";
    /**
     * Each error code's value equals its constant name, so the code string can be returned or
     * logged and still be traced back to the constant.
     */
    public static final String GROUP_NAME_MIN_LENGTH_MISSED = "GROUP_NAME_MIN_LENGTH_MISSED";
    public static final String GROUP_DISPLAY_NAME_MIN_LENGTH_MISSED = "GROUP_DISPLAY_NAME_MIN_LENGTH_MISSED";
    public static final String GROUP_DESCRIPTION_MIN_LENGTH_MISSED = "GROUP_DESCRIPTION_MIN_LENGTH_MISSED";
    public static final String GROUP_NAME_MAX_LENGTH_EXCEED = "GROUP_NAME_MAX_LENGTH_EXCEED";
    public static final String GROUP_DISPLAY_NAME_MAX_LENGTH_EXCEED = "GROUP_DISPLAY_NAME_MAX_LENGTH_EXCEED";
    public static final String GROUP_DESCRIPTION_MAX_LENGTH_EXCEED = "GROUP_DESCRIPTION_MAX_LENGTH_EXCEED";
    public static final String GROUP_DESCRIPTION_IS_EMPTY = "GROUP_DESCRIPTION_IS_EMPTY";
    
    // Property keys for privilege length validations
    public static final String MIN_LENGTH_KEY_FOR_PRIVILEGE_NAME = "privilege.name.length.min";
    public static final String MIN_LENGTH_KEY_FOR_PRIVILEGE_DISPLAY_NAME = "privilege.displayname.length.min";
    public static final String MIN_LENGTH_KEY_FOR_PRIVILEGE_DESCRIPTION = "privilege.description.length.min";
    public static final String MAX_LENGTH_KEY_FOR_PRIVILEGE_NAME = "privilege.name.length.max";
    public static final String MAX_LENGTH_KEY_FOR_PRIVILEGE_DISPLAY_NAME = "privilege.displayname.length.max";
    public static final String MAX_LENGTH_KEY_FOR_PRIVILEGE_DESCRIPTION = "privilege.description.length.max";

    // Error codes for privilege validations
    public static final String PRIVILEGE_NAME_MIN_LENGTH_MISSED = "PRIVILEGE_NAME_MIN_LENGTH_MISSED";
    public static final String PRIVILEGE_DISPLAY_NAME_MIN_LENGTH_MISSED = "PRIVILEGE_DISPLAY_NAME_MIN_LENGTH_MISSED";
    public static final String PRIVILEGE_DESCRIPTION_MIN_LENGTH_MISSED = "PRIVILEGE_DESCRIPTION_MIN_LENGTH_MISSED";
    public static final String PRIVILEGE_NAME_MAX_LENGTH_EXCEED = "PRIVILEGE_NAME_MAX_LENGTH_EXCEED";
    public static final String PRIVILEGE_DISPLAY_NAME_MAX_LENGTH_EXCEED = "PRIVILEGE_DISPLAY_NAME_MAX_LENGTH_EXCEED";
    public static final String PRIVILEGE_DESCRIPTION_MAX_LENGTH_EXCEED = "PRIVILEGE_DESCRIPTION_MAX_LENGTH_EXCEED";
    
    
    // Property keys for Role length validations
    public static final String MIN_LENGTH_KEY_FOR_ROLE_NAME = "role.name.length.min";
    public static final String MIN_LENGTH_KEY_FOR_ROLE_DISPLAY_NAME = "role.displayname.length.min";
    public static final String MIN_LENGTH_KEY_FOR_ROLE_DESCRIPTION = "role.description.length.min";
    public static final String MAX_LENGTH_KEY_FOR_ROLE_NAME = "role.name.length.max";
    public static final String MAX_LENGTH_KEY_FOR_ROLE_DISPLAY_NAME = "role.displayname.length.max";
    public static final String MAX_LENGTH_KEY_FOR_ROLE_DESCRIPTION = "role.description.length.max";

    // Error codes for role validations
    public static final String ROLE_NAME_MIN_LENGTH_MISSED = "ROLE_NAME_MIN_LENGTH_MISSED";
    public static final String ROLE_DISPLAY_NAME_MIN_LENGTH_MISSED = "ROLE_DISPLAY_NAME_MIN_LENGTH_MISSED";
    public static final String ROLE_DESCRIPTION_MIN_LENGTH_MISSED = "ROLE_DESCRIPTION_MIN_LENGTH_MISSED";
    public static final String ROLE_NAME_MAX_LENGTH_EXCEED = "ROLE_NAME_MAX_LENGTH_EXCEED";
    public static final String ROLE_DISPLAY_NAME_MAX_LENGTH_EXCEED = "ROLE_DISPLAY_NAME_MAX_LENGTH_EXCEED";
    public static final String ROLE_DESCRIPTION_MAX_LENGTH_EXCEED = "ROLE_DESCRIPTION_MAX_LENGTH_EXCEED";
    
    /**
     * Key for the LDAP configuration.
     */
    public static final String LDAP_CONFIG= "ldap.config";
    /**
     * Key for the OpenID configuration.
     */
    public static final String OPENID_CONFIG= "openid.config";
    /**
     * Constant indicating that a property file is missing.
     */
    public static final String PROPERTY_FILE_MISSING = "File Missing";
    /**
     * Key for the LDAP DN (Distinguished Name) property in the config file.
     */
    public static final String LDAP_DN= "ldap.dn";
    /**
     * Key for the LDAP URL property in the config file.
     */
    public static final String LDAP_URL= "ldap.url";
    /**
     * Key for the LDAP Password property in the config file.
     */
    public static final String LDAP_PASSWORD= "ldap.password";
    /**
     * Error code indicating that an LDAP parameter is missing.
     */
    public static final String LDAP_PARAMETER_MISSING = "LDAP_PARAMETER_MISSING";
    /**
     * Error code indicating that the LDAP URL is either null or empty.
     */
    public static final String LDAP_URL_NULL_OR_EMPTY = "LDAP_URL_NULL_OR_EMPTY";
    /**
     * Error code indicating that the LDAP DN is either null or empty.
     */
    public static final String LDAP_DN_NULL_OR_EMPTY = "LDAP_DN_NULL_OR_EMPTY";
    /**
     * Error code indicating that the LDAP Password is either null or empty.
     */
    public static final String LDAP_PASSWORD_NULL_OR_EMPTY = "LDAP_PASSWORD_NULL_OR_EMPTY";
    
    /**
     * Key for database property in the config file.
     */
    public static final String DB_PROVIDER = "db";
    /**
     * Every database key below carries the "loginModuleComponent.db." prefix, while the provider
     * and config keys above it do not.
     */
    public static final String DB_CONFIG = "db.config";
    public static final String DB_NAME = "loginModuleComponent.db.name";
    public static final String DB_HOST = "loginModuleComponent.db.host";
    public static final String DB_PORT = "loginModuleComponent.db.port";
    public static final String DB_USERNAME = "loginModuleComponent.db.username";
    public static final String DB_PASSWORD = "loginModuleComponent.db.password";
    public static final String DB_HOST_NULL_OR_EMPTY = "DB_HOST_NULL_OR_EMPTY";
    public static final String DB_NAME_NULL_OR_EMPTY = "DB_NAME_NULL_OR_EMPTY";
    /**
     * Port is the only database field with a sign check; the others are checked for null or empty.
     */
    public static final String DB_PORT_NEGATIVE = "DB_PORT_NEGATIVE";
    public static final String DB_USERNAME_NULL_OR_EMPTY = "DB_USERNAME_NULL_OR_EMPTY";
    public static final String DB_PASSWORD_NULL_OR_EMPTY = "DB_PASSWORD_NULL_OR_EMPTY";
    public static final String DB_PARAMETER_MISSING = "DB_PARAMETER_MISSING";
    
    public static final String AUTH_PROVIDER = "auth.provider";

    /**
     * The path has no leading slash, so if it is opened as a file it resolves against the working
     * directory.
     */
    public static final String APP_CONFIG = "config/application.properties";
    
    /**
     * Error code indicating that the LDAP provider is either null or empty.
     */
    public static final String LDAP_PROVIDER_NULL_OR_EMPTY = "LDAP_PROVIDER_NULL_OR_EMPTY";
    /**
     * Error code indicating that the LDAP username is either null or empty.
     */
    public static final String LDAP_USERNAME_NULL_OR_EMPTY = "LDAP_USERNAME_NULL_OR_EMPTY";
    /**
     * Provider names include a space and mixed case, so a string comparison against them must
     * match exactly.
     */
    public static final String ACTIVE_DIRECTORY = "Active Directory";
    public static final String OPEN_LDAP = "OpenLDAP";
    public static final String LDAP_DN_INVALID = "LDAP_DN_INVALID";
    public static final String LDAP_SEARCH_FILTER = "ldap.search.filter";
    public static final String LDAP_USERNAME = "ldap.username";
    public static final String LDAP_PROVIDER = "ldap.provider";
    public static final String LDAP_USERDNPATTERN = "ldap.user.dn.pattern";
    public static final String AUTH_PROVIDER_TYPE = "auth.provider.type";
    /**
     * This is the JDK's JNDI LDAP context factory class name, passed by fully qualified name as a
     * string. Renaming it breaks context creation.
     */
    public static final String LDAP_INITIAL_CONTEXT_FACTORY = "com.sun.jndi.ldap.LdapCtxFactory";
    /**
     * "simple" is the JNDI authentication mechanism that binds with a DN and a plain password.
     */
    public static final String LDAP_SECURITY_AUTHENTICATION = "simple";
    public static final String COMMA_SEPARATOR = ",";
    public static final String EQUAL_SEPARATOR = "=";
    public static final String DOT_SEPARATOR = ".";
    /**
     * A userPrincipalName has the form user@domain, which is what the {0} in
     * ACTIVE_DIRECTORY_DEFAULT_SEARCH is matched against.
     */
    public static final String AT_THE_RATE_OPERATOR = "@";
    /**
     * "dc" is the LDAP domain-component attribute name. With EQUAL_SEPARATOR and COMMA_SEPARATOR
     * it forms DN parts such as dc=example,dc=com.
     */
    public static final String LDAP_DC = "dc";
    public static final String LDAP_PROVIDER_INVALID = "LDAP_PROVIDER_INVALID";
    /**
     * Represents the external trusted application identifier.
     */
    public static final String EXTERNAL_TRUSTED_APPLICATION = "EA";
    /**
     * Default Active Directory search filter. The placeholder {0}
     * is replaced with the user principal name.
     */
    public static final String ACTIVE_DIRECTORY_DEFAULT_SEARCH = "(&(objectClass=user)(userPrincipalName={0}))";
    /**
     * Key for the deployment ID.
     */
    public static final String DEPLOYMENT_ID = "deployment_id";
    /**
     * Key for the username.
     */
    public static final String USER_NAME_KEY = "username";
    /**
     * Key for the login source.
     */
    public static final String LOGIN_SOURCE = "login_source";
    /**
     * Key for the scope.
     */
    public static final String SCOPE = "scope";
    /**
     * Client ID value.
     */
    public static final String CLIENT_ID = "clientapp";
    /**
     * Key for the configuration directory.
     */
    public static final String ROOT_DIRECTORY = "config.dir";
    /**
     * Property file for the platform.
     */
    public static final String PLATFORM_PROPERTIES = "bip-services.properties";
    /**
     * Forward slash used as a separator.
     */
    public static final String FORWARD_SLASH_SEPARATOR = "/";
    /**
     * Property file for MQTT configuration.
     */
    public static final String MQTT_PROPERTIES = "mqttClientConfig.properties";
    /**
     * Authentication entry point for OpenID Connect (OIDC).
     */
    public static final String OPENID_AUTH_ENTRY = "/sickplatform";
    /**
     * Authentication provider type for the OpenID Connect-based ID service.
     */
    public static final String SICKID_AUTH_PROVIDER_TYPE = "sickid";
    /**
     * Provider type values are lower-case identifiers and sit alongside SICKID_AUTH_PROVIDER_TYPE.
     */
    public static final String ENTRAID_AUTH_PROVIDER_TYPE = "entraid";
    /**
     * OpenID Connect (OIDC) protocol type.
     * This value is used to identify OpenID as the authentication protocol.
     */
    public static final String OPENID = "openid";
    /**
     * OpenID scope.
     * This scope is used in the OIDC authentication request scope.
     */
    public static final String OPENID_SCOPE = " openid";
    /**
     * Main index file for the web application.
     */
    public static final String INDEX_FILE = "index.html";
    /**
     * Key for the preferred username field in the tokens.
     */
    public static final String PREFERRED_USERNAME = "preferred_username";
    /**
     * Key for the roles field in the tokens.
     */
    public static final String ROLES = "roles";
    /**
     * Key for the given name field in the tokens.
     */
    public static final String GIVEN_NAME = "given_name";
    /**
     * Key for the family name field in the tokens.
     */
    public static final String FAMILY_NAME = "family_name";
    /**
     * Key for the email field in the tokens.
     */
    public static final String EMAIL = "email";
    /**
     * Key for the expiration date field in the tokens.
     */
    public static final String EXPIREDATE = "exp";
    /**
     * CLIENT_NAME has the same value as CLIENT_ID. The two are separate constants, so changing one
     * does not change the other.
     */
    public static final String CLIENT_NAME = "clientapp";
    /**
     * "id_token" is the OIDC token-response field that carries the ID token.
     */
    public static final String OPEN_ID_TOKEN_VARIABLE = "id_token";
    /**
     * "kid" is the JWS header field naming which key signed a token. It selects the matching entry
     * from the JWK set.
     */
    public static final String OPEN_ID_SIGNING_KEY = "kid";
    /**
     * "code" requests the OAuth 2.0 authorization-code flow as the response_type.
     */
    public static final String RESPONSE_TYPE = "code";
    /**
     * Validation error codes for the OpenID settings: *_MISSING for absent values and *_INVALID
     * for values that fail a format check.
     */
    public static final String LDAP_OR_OPENID_CONFIG_PARAMETER_MISSING = "LDAP_OR_OPENID_CONFIG_PARAMETER_MISSING";
    public static final String OPENID_PARAMETERS_MISSING = "OPENID_PARAMETERS_MISSING";
    public static final String OPENID_REDIRECT_URL_MISSING = "OPENID_REDIRECT_URL_MISSING";
    public static final String OPENID_AUTHORIZATION_URL_MISSING = "OPENID_AUTHORIZATION_URL_MISSING";
    public static final String OPENID_TOKEN_URL_MISSING = "OPENID_TOKEN_URL_MISSING";
    public static final String OPENID_JWK_URL_MISSING = "OPENID_JWK_URL_MISSING";
    public static final String OPENID_LOGOUT_URL_MISSING = "OPENID_LOGOUT_URL_MISSING";
    public static final String OPENID_CLIENT_ID_MISSING = "OPENID_CLIENT_ID_MISSING";
    public static final String OPENID_CLIENT_SECRET_MISSING = "OPENID_CLIENT_SECRET_MISSING";
    public static final String OPENID_SCOPES_MISSING = "OPENID_SCOPES_MISSING";
    public static final String OPENID_USE_CLIENT_SECRET_MISSING = "OPENID_USE_CLIENT_SECRET_MISSING";
    public static final String OPENID_TENANT_ID_MISSING = "OPENID_TENANT_ID_MISSING";
    public static final String OPENID_AUTHORIZATION_URL_INVALID = "OPENID_AUTHORIZATION_URL_INVALID";
    public static final String OPENID_REDIRECT_URL_INVALID = "OPENID_REDIRECT_URL_INVALID";
    public static final String OPENID_TOKEN_URL_INVALID = "OPENID_TOKEN_URL_INVALID";
    public static final String OPENID_VERIFY_URL_INVALID = "OPENID_VERIFY_URL_INVALID";
    public static final String OPENID_JWK_URL_INVALID = "OPENID_JWK_URL_INVALID";
    public static final String OPENID_LOGOUT_URL_INVALID = "OPENID_LOGOUT_URL_INVALID";
    public static final String OPENID_ID_TOKEN_KEY = "openidIDToken";
    public static final String OPENID_SCOPES_INVALID = "OPENID_SCOPES_INVALID";
    /**
     * Arrays.asList gives a fixed-size list, so add or remove throws
     * UnsupportedOperationException. set() still works, and because the list is public and static,
     * any replaced element is seen by every caller.
     */
    public static final List<String> OPENID_SCOPES_LIST = Arrays.asList("openid", "email", "address", "profile", "phone", "offline_access");
    /**
     * OAuth provider key for access token.
     */
    public static final String ACCESS_TOKEN = "accessToken";
    /**
     * Shares the camelCase form of ACCESS_TOKEN and EXPIRATION_TIME, so all three keys read from
     * the same map.
     */
    public static final String REFRESH_TOKEN = "refreshToken";
    /**
     * OAuth provider key for expiration time.
     */
    public static final String EXPIRATION_TIME = "expTime";
    /**
     * OAuth provider key for username.
     */
    public static final String USER_NAME = "userName";
    /**
     * Status codes reported when the provider, its type, or its settings differ from what was
     * stored.
     */
    public static final String AUTH_PROVIDER_CHANGED = "AUTH_PROVIDER_CHANGED";
    public static final String AUTH_PROVIDER_TYPE_CHANGED = "AUTH_PROVIDER_TYPE_CHANGED";
    public static final String AUTH_PROVIDER_SETTINGS_MODIFIED = "AUTH_PROVIDER_SETTINGS_MODIFIED";
    public static final String CURRENT_PROVIDER_MODIFIED = "current.provider.modified";
    public static final String AUTH_CONFIG_FILE = "auth.config.propertyfile";
    /**
     * These OPENID_SETTINGS_* codes are distinct strings from the OPENID_*_INVALID codes above, so
     * callers tell the two apart by code.
     */
    public static final String OPENID_SETTINGS_REDIRECT_URL_INVALID = "OPENID_SETTINGS_REDIRECT_URL_INVALID";
    public static final String OPENID_SETTINGS_AUTHORIZATION_URL_INVALID = "OPENID_SETTINGS_AUTHORIZATION_URL_INVALID";
    public static final String OPENID_SETTINGS_TOKEN_URL_INVALID = "OPENID_SETTINGS_TOKEN_URL_INVALID";
    public static final String OPENID_SETTINGS_JWK_URL_INVALID = "OPENID_SETTINGS_JWK_URL_INVALID";
    /**
     * OpenID keys carry no "openid." prefix, so they are only distinct when read from their own
     * configuration source.
     */
    public static final String OPENID_CLIENT_ID ="client.id";
    public static final String OPENID_TENANT_ID ="tenant.id";
    public static final String OPENID_CLIENT_SECRET ="client.secret";
    public static final String OPENID_SCOPES ="scopes";
    public static final String OPENID_REDIRECT_URL ="redirect.url";
    public static final String OPENID_AUTHORIZATION_URL ="authorization.url";
    public static final String OPENID_TOKEN_URL ="token.url";
    public static final String OPENID_JWK_URL ="jwk.url";
    public static final String OPENID_LOGOUT_URL ="logout.url";
    /**
     * These four values are field names in an OIDC discovery document. They must match that format
     * exactly rather than the dotted keys used for the same URLs above.
     */
    public static final String OPENID_SETTING_TOKEN_URL ="token_endpoint";
    public static final String OPENID_SETTING_AUTHORIZATION_URL ="authorization_endpoint";
    public static final String OPENID_SETTING_LOGOUT_URL ="end_session_endpoint";
    public static final String OPENID_SETTING_JWK_URL ="jwks_uri";
    /**
     * Unlike its neighbours, this is a dotted key and not a discovery-document field name.
     */
    public static final String OPENID_SETTING_VERIFY_URL ="verify.url";
    public static final String OPENID_ALLOW_DATABASE_LOGIN ="allow.database.login";
    public static final String OPENID_USE_CLIENT_SECRET ="use.client.secret";
    /**
     * The default points at a discovery document, recognisable by the standard
     * "/.well-known/openid-configuration" suffix.
     */
    public static final String OPENID_SETTING_VERIFY_URL_DEFAULT ="https://id.example/auth/realms/example/.well-known/openid-configuration";


    //JKS keys
    public static final String JKS_PATH = "JKS_PATH";
    public static final String JKS_PASS = "JKS_PASS";
    public static final String JKS_ALIAS = "JKS_ALIAS";

    /**
     * Auth attempt constants.
     */
    public static final String MAX_USER_ATTEMPTS = "max_user_attempts";
    public static final String MAX_IP_ATTEMPTS = "max_ip_attempts";
    /**
     * The "_ms" suffix in the key means the configured duration is read in milliseconds. For
     * example, 60000 is one minute.
     */
    public static final String USER_LOCKOUT_DURATION = "user_lockout_duration_ms";
    public static final String IP_LOCKOUT_DURATION = "ip_lockout_duration_ms";
    public static final String LOCKOUT_ENABLED = "lockout_enabled";
    /**
     * Key for the list of proxy addresses.
     */
    public static final String TRUSTED_PROXIES = "trusted_proxies";


}
