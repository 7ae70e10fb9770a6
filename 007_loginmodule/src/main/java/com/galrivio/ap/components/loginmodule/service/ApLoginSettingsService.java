/*
 * Reads, checks and stores the login module's configuration, which lives in two places: key/value
 * settings in a repository, and LDAP, OpenID and database connection settings in properties files
 * whose paths come from Spring environment properties. Each createOrUpdate method overwrites its
 * file and then calls saveAuthProvider, which records the chosen provider and type in
 * bip-services.properties under config.dir. getAuthProvider compares that file with the
 * environment's auth.provider to build an alert. The verify methods test settings against live
 * systems: an LDAP bind and search, a JDBC connection, or an OpenID discovery document.
 * updateSettings runs each incoming setting through key checks, paired-value checks and per-key
 * value checks before saving the stored list.
 */
package com.galrivio.ap.components.loginmodule.service;

import com.galrivio.ap.components.license.service.ILicenseService;
import com.galrivio.ap.components.loginmodule.model.ApLoginDbSettings;
import com.galrivio.ap.components.loginmodule.model.ApLoginLdapSettings;
import com.galrivio.ap.components.loginmodule.model.ApLoginOpenIdSettings;
import com.galrivio.ap.components.loginmodule.model.ApLoginSettings;
import com.galrivio.ap.components.loginmodule.repository.IApLoginSettingsRepository;
import com.galrivio.ap.components.loginmodule.repository.IApLoginUserProfileRepository;
import com.galrivio.ap.components.loginmodule.service.object.ApLoginAuthProvider;
import com.galrivio.ap.components.loginmodule.settings.configuration.constant.ApLoginSettingsConstants;
import com.galrivio.ap.components.loginmodule.settings.configuration.constant.ApLoginUserConstants;
import com.galrivio.ap.components.loginmodule.settings.errors.ApLoginInvalidAttributeValueException;
import com.galrivio.ap.components.loginmodule.settings.security.provider.IApLoginLdapProviderType;
import com.galrivio.ap.components.loginmodule.util.ApLoginUtility;
import com.galrivio.ap.fileutils.APFileUtils;

import java.io.IOException;
import java.math.BigInteger;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeoutException;

import javax.management.InvalidAttributeValueException;
import javax.naming.AuthenticationException;
import javax.naming.AuthenticationNotSupportedException;
import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.InvalidSearchFilterException;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import org.apache.commons.configuration2.PropertiesConfiguration;
import org.apache.commons.configuration2.ex.ConfigurationException;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Service;
import org.springframework.util.ObjectUtils;
import org.springframework.util.StringUtils;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

/**
 * Spring service bean. Only env arrives through the constructor; the other collaborators are
 * injected into fields or through the setter, so settingsRepository stays null until
 * setSettingsRepository has been called.
 */
@Service
public class ApLoginSettingsService implements IApLoginSettingsService {

	/**
	 * The settings repository is used to access the persisted Login Module Settings.
	 */
	private IApLoginSettingsRepository settingsRepository;

	/**
	 * The spring environment.
	 */
	@Autowired
	private Environment env;

	/**
	 * Used only by getLdapProviders, which collects every IApLoginLdapProviderType bean to decide
	 * which provider names validateLdapParameters accepts.
	 */
	@Autowired
	private ApplicationContext applicationContext;

	/**
	 * Consulted only by validateInactiveUserExempt, which requires each exempt user name to match
	 * an existing user profile.
	 */
	@Autowired
	private IApLoginUserProfileRepository userProfileRepository;

	/**
	 * Returned by getLicenseService; this class makes no other use of it.
	 */
	@Autowired
	private ILicenseService licenseService;

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.galrivio.ap.components.loginmodule.service.IApLoginSettingsService#
	 * getLicenseService()
	 */
	@Override
	public ILicenseService getLicenseService() {
		return licenseService;
	}

	private static final Logger LOG = LoggerFactory.getLogger(ApLoginSettingsService.class);

	/**
	 * constructor initialize with Environment
	 * 
	 * @param env
	 */
	public ApLoginSettingsService(Environment env) {
		// Constructor injection sets env before any method can run; the field's own @Autowired may
		// set it again after construction.
		this.env = env;
	}

	/**
	 * Reads auth.provider from bip-services.properties in the config.dir directory. A
	 * ConfigurationException is only logged, which leaves the configuration null, and then the DB
	 * provider name in lower case is returned. When the file loads but has no auth.provider key,
	 * null is returned.
	 */
	@Override
	public String getAuthProviderReadOnly() {
		String appConfig = null;
		String authProvider = null;
		// The path is built only when config.dir is defined; otherwise appConfig stays null and
		// null is what reaches readProperties.
		if (env.containsProperty("config.dir")) {
			appConfig = env.getProperty("config.dir").concat("/")
					.concat("bip-services.properties");
		}
		PropertiesConfiguration propertiesConfiguration = null;
		try {
			propertiesConfiguration = APFileUtils.readProperties(appConfig);
		} catch (ConfigurationException e) {
			LOG.error(e.getLocalizedMessage());
		}
		// The null default in getString means a loaded file without the key yields null, not the
		// DB fallback used for an unreadable file.
		if (propertiesConfiguration != null) {
			authProvider = propertiesConfiguration.getString("auth.provider", null);
		} else
			authProvider = ApLoginUserConstants.AuthProviders.DB.toString().toLowerCase();
		return authProvider;
	}

	/**
	 * Same lookup as getAuthProviderReadOnly, but for auth.provider.type. The fallback is also the
	 * lower-case DB provider name, which matches the type that createOrUpdateDbSettings stores
	 * through saveAuthProvider.
	 */
	@Override
	public String getAuthProviderTypeReadOnly() {
		String appConfig = null;
		String authProviderType = null;
		if (env.containsProperty("config.dir")) {
			appConfig = env.getProperty("config.dir").concat("/")
					.concat("bip-services.properties");
		}
		PropertiesConfiguration propertiesConfiguration = null;
		try {
			propertiesConfiguration = APFileUtils.readProperties(appConfig);
		} catch (ConfigurationException e) {
			LOG.error(e.getLocalizedMessage());
		}
		if (propertiesConfiguration != null) {
			authProviderType = propertiesConfiguration.getString("auth.provider.type", null);
		} else
			authProviderType = ApLoginUserConstants.AuthProviders.DB.toString().toLowerCase();
		return authProviderType;
	}

	/**
	 * Applies a batch of settings in order. Each one must have a non-empty key and value, a key
	 * made of letter runs joined by '_' or '.' (for example "idle_timeout" or
	 * "group.name.length.max"; "a1" and "_a" fail), must not be "factor", and must already exist
	 * in the repository. It then passes the paired and per-key checks. The whole stored list is
	 * saved after every accepted setting, so an exception on a later setting leaves the earlier
	 * ones already persisted.
	 */
	@Override
	public final void updateSettings(final List<ApLoginSettings> settings)
			throws InvalidAttributeValueException, ApLoginInvalidAttributeValueException {
		// Loaded once before the loop. validateSettingsField writes each accepted value into this
		// list, so later settings in the same batch are checked against values that earlier ones
		// have just changed.
		List<ApLoginSettings> settingsList = getSettingsRepository().findAll();
		List<ApLoginSettings> updatedSettings = new ArrayList<ApLoginSettings>();
		ApLoginSettings storedSetting = null;

		for (ApLoginSettings setting : settings) {
			if (setting.getKey() == null || setting.getKey().isEmpty() || setting.getValue() == null
					|| setting.getValue().isEmpty()) {
				throw new InvalidAttributeValueException("SETTINGS_KEY_VALUE_PAIR");
			} else if (!ApLoginUtility.isValid(setting.getKey(),
					"^[a-z,A-Z]+([_.]{1,}[a-z,A-Z]{1,})*$")) {
				throw new InvalidAttributeValueException("SETTINGS_KEY_REGEX_MISMATCH");
			}
			// Runs before the repository lookup, so a "factor" update is refused even when that
			// key exists.
			checkIfKeysUpdateAllowed(setting);
			// The stored entity is looked up by key. An unknown key aborts the whole remaining
			// batch, with the key placed in front of the error code.
			storedSetting = getSettingsRepository().getSettingByKey(setting.getKey());
			if (storedSetting == null) {
				throw new InvalidAttributeValueException(setting.getKey() + " SETTINGS_KEY_NOT_EXIST");
			}
			storedSetting.setKey(setting.getKey());
			storedSetting.setValue(setting.getValue());

			updatedSettings.add(storedSetting);
			// The validator either returns true or throws, so the save runs for every setting that
			// gets past validation; the list saved is settingsList, which already carries the new
			// value.
			if (validateSettingKeyAndValueByList(storedSetting, settingsList)) {
				getSettingsRepository().saveAll(settingsList);
				ApLoginUtility.getSettingsMap(updatedSettings);
			}
		}
	}

	/**
	 * Refuses updates to the "factor" key; every other key passes through the default branch
	 * without effect.
	 */
	private void checkIfKeysUpdateAllowed(ApLoginSettings setting) throws InvalidAttributeValueException {
		switch (setting.getKey()) {
		case "factor":
			throw new InvalidAttributeValueException("MODIFY_FACTOR_NOT_ALLOWED");
		default:
			//do nothing

		}
	}

	/**
	 * This method validates if Settings key value are correct.
	 * 
	 * @param setting The new settings to be persisted including Key-Value configuration.
	 * @param settingsList  The already persisted settings list
	 * @return true if no exception is thrown
	 * @throws InvalidAttributeValueException
	 * @throws ApLoginInvalidAttributeValueException
	 */
	private boolean validateSettingKeyAndValueByList(ApLoginSettings setting, List<ApLoginSettings> settingsList)
			throws InvalidAttributeValueException, ApLoginInvalidAttributeValueException {

		// Both values stay null unless the key is idle_timeout or idle_timeout_reminder, and in
		// that case the closing cross-check is skipped.
		String idleTimeoutValue = null;
		String idleTimeoutReminderValue = null;

		// validate idle_timeout
		if (setting.getKey().equals("idle_timeout")) {
			idleTimeoutValue = setting.getValue();
			

			// The value must be a positive integer with no leading zero, so "0" and "05" are
			// rejected. updateSettings has already refused empty values before this point.
			if (!StringUtils.isEmpty(setting.getValue())
					&& !ApLoginUtility.isValid(setting.getValue(), "^[1-9]\\d*$")) {
				throw new ApLoginInvalidAttributeValueException("INVALID_IDLE_TIMEOUT", "idle_timeout");
			} else {

				// The partner reminder value comes from settingsList, so it reflects any reminder
				// accepted earlier in the same batch.
				ApLoginSettings apLoginSettings = settingsList.stream()
						.filter(p -> p.getKey().equals("idle_timeout_reminder")).findFirst()
						.orElse(null);
				idleTimeoutReminderValue = apLoginSettings.getValue();
			}

		}

		// validate idle_timeout_reminder
		if (setting.getKey().equals("idle_timeout_reminder")) {
			// Mirror of the idle_timeout branch: the new reminder is validated, and the timeout it
			// is compared with comes from settingsList.
			idleTimeoutReminderValue = setting.getValue();

			
			if (!StringUtils.isEmpty(setting.getValue()) && !ApLoginUtility.isValid(setting.getValue(),
					"^[1-9]\\d*$")) {
				throw new ApLoginInvalidAttributeValueException("INVALID_IDLE_TIMEOUT_REMINDER",
						"idle_timeout_reminder");
			} else {
				ApLoginSettings apLoginSettings = settingsList.stream()
						.filter(p -> p.getKey().equals("idle_timeout")).findFirst()
						.orElse(null);
				idleTimeoutValue = apLoginSettings.getValue();
			}
		}

		// Runs after the idle checks but before the timeout/reminder comparison. It also writes
		// the new value into settingsList, which updateSettings then saves.
		validateSettingsField(setting, settingsList);
		// The timeout must be strictly greater than the reminder. For example, timeout 30 with
		// reminder 30 throws INVALID_VALUE and 30 with 25 passes. The reminder goes through Double
		// before truncation to int, so "25" compares as 25.
		if (!StringUtils.isEmpty(idleTimeoutValue) && !StringUtils.isEmpty(idleTimeoutReminderValue)) {
			if (Integer.parseInt(idleTimeoutValue) <= (Double.valueOf(idleTimeoutReminderValue)).intValue()) {
				
				throw new ApLoginInvalidAttributeValueException("INVALID_VALUE", "idle_timeout", "idle_timeout_reminder");
			}

		}
		return true;
	}

	@Override
	public final List<ApLoginSettings> getSettings() {
		// Returns every persisted setting unfiltered, straight from the repository.
		return getSettingsRepository().findAll();

	}

	@Override
	public final String getSettingsByKey(final String key) {
		// Returns only the value string, or null when no setting has this key.
		ApLoginSettings setting = getSettingsRepository().getSettingByKey(key);
		if (setting != null) {
			return setting.getValue();
		} else {
			return null;
		}

	}

	@Override
	public ApLoginSettings getLoginSettingByKey(final String key) {
		// Returns the repository's entity itself, or null when the key is unknown; callers that
		// change it change the managed object.
		ApLoginSettings loginSetting = getSettingsRepository().getSettingByKey(key);
		if (loginSetting != null) {
			return loginSetting;
		} else {
			return null;
		}

	}

	/**
	 * @return the settingsRepository
	 */
	public final IApLoginSettingsRepository getSettingsRepository() {
		return settingsRepository;
	}

	/**
	 * @param settingsRepository
	 *            the settingsRepository to set
	 */
	@Autowired
	public final void setSettingsRepository(final IApLoginSettingsRepository settingsRepository) {
		this.settingsRepository = settingsRepository;
	}

	@Override
	public final ApLoginLdapSettings getLdapSettings()
			throws IOException, ConfigurationException, InvalidAttributeValueException {

		// The file path comes from the environment property ldap.config; getConfigfilePath throws
		// when that property is missing or empty, before any file is read.
		PropertiesConfiguration props = APFileUtils
				.readProperties(getConfigfilePath("ldap.config"));
		ApLoginLdapSettings ldapSettings = new ApLoginLdapSettings();

		ldapSettings.setDn(props.getString("ldap.dn"));
		ldapSettings.setLdapUrl(props.getString("ldap.url"));
		// The password is read through getProperty and cast to String, while the other fields go
		// through getString.
		ldapSettings.setLdapPassword((String) props.getProperty("ldap.password"));
		ldapSettings.setLdapProvider(props.getString("ldap.provider"));
		ldapSettings.setSearchFilter(props.getString("ldap.search.filter"));
		ldapSettings.setLdapUsername(props.getString("ldap.username"));

		return ldapSettings;

	}

	/**
	 * Builds the OpenID settings from the file named by the openid.config environment property.
	 * When verify.url, allow.database.login or use.client.secret is absent, it substitutes
	 * defaults: a fixed discovery address for the first and "true" for the other two.
	 */
	@Override
	public ApLoginOpenIdSettings getOpenIdSettings()
			throws ConfigurationException, InvalidAttributeValueException {

		PropertiesConfiguration props = APFileUtils
				.readProperties(getConfigfilePath("openid.config"));
		ApLoginOpenIdSettings openIdSettings = new ApLoginOpenIdSettings();

		if (props.getString("verify.url") == null) {
			openIdSettings.setVerifyURL("https://id.vendor.example/auth/realms/services/.well-known/openid-configuration");
		} else {
			openIdSettings.setVerifyURL(props.getString("verify.url"));
		}
		openIdSettings.setClientId(props.getString("client.id"));
		openIdSettings.setTenantId(props.getString("tenant.id"));
		openIdSettings.setClientSecret(props.getString("client.secret"));
		openIdSettings.setScopes(props.getString("scopes"));
		openIdSettings.setRedirectUrl(props.getString("redirect.url"));
		openIdSettings.setAuthorizationUrl(props.getString("authorization.url"));
		openIdSettings.setTokenUrl(props.getString("token.url"));
		openIdSettings.setJwkUrl(props.getString("jwk.url"));
		openIdSettings.setLogoutUrl(props.getString("logout.url"));

		// A missing flag counts as "true", so database login stays allowed until the file says
		// otherwise.
		if (props.getString("allow.database.login")==null) {
			openIdSettings.setAllowDatabaseLogin("true");
		}
		else { openIdSettings.setAllowDatabaseLogin(props.getString("allow.database.login")); 
		}
		
		if (props.getString("use.client.secret")==null) {
			openIdSettings.setUseClientSecret("true");
			}
		else { openIdSettings.setUseClientSecret(props.getString("use.client.secret")); 
			}

		return openIdSettings;

	}

	/**
	 * Validation runs in a fixed order: presence of the fields, then URL format, then scopes.
	 * validateOpenidUrls trims the fields without checking them for null, so it depends on the
	 * presence check having run first. The file is written before saveAuthProvider, so a failure
	 * in saveAuthProvider can leave new OpenID settings in place with the provider record
	 * unchanged.
	 */
	@Override
	public final void createOrUpdateOpenIdSettings(ApLoginOpenIdSettings openIdSettings)
			throws ConfigurationException, IOException, InvalidAttributeValueException {

		validateOpenIdSettings(openIdSettings);
		validateOpenidUrls(openIdSettings);
		validateOpenidScopes(openIdSettings.getScopes());
		// The file is read fresh, so any keys not overwritten below keep their existing values
		// when it is written back.
		PropertiesConfiguration props = APFileUtils
				.readProperties(getConfigfilePath("openid.config"));

		props.setProperty("client.id", openIdSettings.getClientId());
		props.setProperty("tenant.id", openIdSettings.getTenantId());
		props.setProperty("client.secret", openIdSettings.getClientSecret());
		props.setProperty("scopes", openIdSettings.getScopes());
		props.setProperty("verify.url", openIdSettings.getVerifyURL());
		props.setProperty("redirect.url", openIdSettings.getRedirectUrl());
		props.setProperty("authorization.url", openIdSettings.getAuthorizationUrl());
		props.setProperty("token.url", openIdSettings.getTokenUrl());
		props.setProperty("jwk.url", openIdSettings.getJwkUrl());
		props.setProperty("logout.url", openIdSettings.getLogoutUrl());
		props.setProperty("allow.database.login", openIdSettings.getAllowDatabaseLogin());
		props.setProperty("use.client.secret", openIdSettings.getUseClientSecret());

		APFileUtils.writeProperties(props,
				getConfigfilePath("openid.config"));
		
		// The provider type defaults to "sickid" and switches to the alternate label only when the
		// verify URL contains the "microsoftonline" fragment. The provider itself is always stored
		// as the lower-case OPENID name.
		String authProviderType = "sickid";
		if (openIdSettings.getVerifyURL().contains("microsoftonline")) {
			authProviderType = "entraid";
		} 
			
		saveAuthProvider(ApLoginUserConstants.AuthProviders.OPENID.toString().toLowerCase(),
				authProviderType);

	}

	/**
	 * Checks that the submitted endpoints match the provider's discovery document. A null verify
	 * URL is filled in from the file, or from the fixed default, and this changes the caller's
	 * object. The URL must end in ".well-known/openid-configuration". The document is fetched with
	 * a plain GET, and its authorization, token, JWKS and end-session endpoints must exactly equal
	 * the submitted URLs; a single trailing slash makes them differ. A key missing from the
	 * document makes JSONObject.get throw JSONException.
	 */
	@Override
	public boolean verifyOpenidSettings(ApLoginOpenIdSettings openIdSettings)
			throws JSONException, RestClientException, InvalidAttributeValueException {

		RestTemplate restTemplate = new RestTemplate();
		PropertiesConfiguration props = null;
		try {
			// Failing to read the file is rethrown unchecked, because ConfigurationException is
			// not declared by this method.
			props = APFileUtils.readProperties(getConfigfilePath("openid.config"));
		} catch (ConfigurationException e) {
				throw new RuntimeException(e);
		}
		if (openIdSettings.getVerifyURL() == null ) {
			if(props.getString("verify.url") == null)
				openIdSettings.setVerifyURL("https://id.vendor.example/auth/realms/services/.well-known/openid-configuration");
			else
				openIdSettings.setVerifyURL(props.getString("verify.url"));			
		}

		String verifyURL = openIdSettings.getVerifyURL();

		// The suffix is checked before any network call, so a malformed verify URL never produces
		// an HTTP request.
		if (!verifyURL.endsWith(".well-known/openid-configuration")) {
			throw new InvalidAttributeValueException("OPENID_VERIFY_URL_INVALID");

		}
		LOG.info("verificationURL after update: {}", openIdSettings.getVerifyURL());

		// RestClientException from the fetch propagates to the caller and is not reported as a
		// plain false result.
		String settingsParameters = restTemplate.getForObject(openIdSettings.getVerifyURL(), String.class);
		JSONObject discoveryDocument = new JSONObject(settingsParameters);
		String authorizationUrl = (String) discoveryDocument.get("authorization_endpoint");
		String tokenUrl = (String) discoveryDocument.get("token_endpoint");
		String jwkUrl = (String) discoveryDocument.get("jwks_uri");
		String logoutUrl = (String) discoveryDocument.get("end_session_endpoint");

		// The endpoints are compared in the order authorization, token, JWKS, logout, and the
		// first mismatch decides which error code is thrown.
		if (!openIdSettings.getAuthorizationUrl().equals(authorizationUrl)) {
			throw new InvalidAttributeValueException("OPENID_SETTINGS_AUTHORIZATION_URL_INVALID");

		}

		if (!openIdSettings.getTokenUrl().equals(tokenUrl)) {
			throw new InvalidAttributeValueException("OPENID_SETTINGS_TOKEN_URL_INVALID");

		}

		if (!openIdSettings.getJwkUrl().equals(jwkUrl)) {
			throw new InvalidAttributeValueException("OPENID_SETTINGS_JWK_URL_INVALID");
		}

		if (!openIdSettings.getLogoutUrl().equals(logoutUrl)) {
			throw new InvalidAttributeValueException("OPENID_LOGOUT_URL_INVALID");

		}

		return true;

	}

	/**
	 * Writes the LDAP fields to the file named by ldap.config without validating them, then
	 * records the LDAP provider along with the LDAP provider name as its type. Callers that need
	 * checked values run verifyLdapSettings first.
	 */
	@Override
	public final void createOrUpdateLdapSettings(ApLoginLdapSettings ldapSettings)
			throws IOException, ConfigurationException, InvalidAttributeValueException {

		PropertiesConfiguration props = APFileUtils
				.readProperties(getConfigfilePath("ldap.config"));

		props.setProperty("ldap.dn", ldapSettings.getDn());
		props.setProperty("ldap.url", ldapSettings.getLdapUrl());
		props.setProperty("ldap.password", ldapSettings.getLdapPassword());
		props.setProperty("ldap.provider", ldapSettings.getLdapProvider());
		props.setProperty("ldap.search.filter", ldapSettings.getSearchFilter());
		props.setProperty("ldap.username", ldapSettings.getLdapUsername());

		APFileUtils.writeProperties(props,
				getConfigfilePath("ldap.config"));
		saveAuthProvider(ApLoginUserConstants.AuthProviders.LDAP.toString().toLowerCase(),
				ldapSettings.getLdapProvider());
	}

	/**
	 * Tries to bind to the directory with the given settings and reports the result. For "Active
	 * Directory" the principal is username@domain, with the domain derived from the DN, and a
	 * default userPrincipalName filter is filled into the caller's object when none is set. For
	 * "OpenLDAP" the principal is username followed by "," and the DN. A successful bind is
	 * followed by a lookup of the DN and, if a filter is present, a search for the user. Naming
	 * errors are logged and give false.
	 */
	@Override
	public final boolean verifyLdapSettings(ApLoginLdapSettings ldapSettingsObject)
			throws InvalidAttributeValueException {

		// Stays false when any of the caught exceptions occurs, because it is set to true only
		// after the bind and the lookup both succeed.
		boolean isValidLdapSettings = false;
		validateLdapParameters(ldapSettingsObject);
		String ldapProvider = ldapSettingsObject.getLdapProvider();
		Hashtable<String, String> environment = new Hashtable<>();
		String ldapPrincipal;
		environment.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		LOG.info("LDAP initial context {}", "com.sun.jndi.ldap.LdapCtxFactory");
		environment.put(Context.PROVIDER_URL, ldapSettingsObject.getLdapUrl());
		LOG.info("LDAP provider URI is {}", ldapSettingsObject.getLdapUrl());
		environment.put(Context.SECURITY_AUTHENTICATION, "simple");
		LOG.info("LDAP security Authentication is {}", "simple");

		// Provider names are compared ignoring case here, while validateLdapParameters has already
		// required an exact match against the registered provider names.
		if (ldapProvider.equalsIgnoreCase("Active Directory")) {
			StringBuilder ldapDomainName = ApLoginUtility.getLdapDomainName(ldapSettingsObject.getDn());
			ldapPrincipal = ldapSettingsObject.getLdapUsername() + "@" + ldapDomainName.toString();
			environment.put(Context.SECURITY_PRINCIPAL, ldapPrincipal);
			LOG.info("LDAP security principla for domain {}", ldapPrincipal);
			if (ldapSettingsObject.getSearchFilter() == null || ldapSettingsObject.getSearchFilter().isBlank())
				ldapSettingsObject.setSearchFilter("(&(objectClass=user)(userPrincipalName={0}))");
		} else if (ldapProvider.equalsIgnoreCase("OpenLDAP")) {
			// validateLdapParameters lets an OpenLDAP configuration through with neither username
			// nor password, and such a configuration returns false here without opening a
			// connection.
			if(ObjectUtils.isEmpty(ldapSettingsObject.getLdapUsername()))
				return false;
			// Example: username "cn=admin" and DN "dc=ex,dc=org" give the principal
			// "cn=admin,dc=ex,dc=org".
			ldapPrincipal = ldapSettingsObject.getLdapUsername() + "," + ldapSettingsObject.getDn();
			environment.put(Context.SECURITY_PRINCIPAL, ldapPrincipal);
			LOG.info("LDAP security principal for domain {}", ldapPrincipal);
		} else {
			throw new InvalidAttributeValueException("LDAP_PROVIDER_INVALID");
		}

		// These fill the filter placeholders: {0} is the full bind principal and {1} is the bare
		// username, and both are escaped before substitution.
		String[] ldapSearchArgs = new String[2];
		ldapSearchArgs[0] = environment.get(Context.SECURITY_PRINCIPAL);
		ldapSearchArgs[1] = ldapSettingsObject.getLdapUsername();

		environment.put(Context.SECURITY_CREDENTIALS, ldapSettingsObject.getLdapPassword());

		DirContext context = null;
		try {
			// Create the initial directory context
			context = new InitialDirContext(environment);

			// lookup on the base object will verify
			context.lookup(ldapSettingsObject.getDn());
			// Set only once the bind and the base-DN lookup have both succeeded; the search filter
			// check may turn it back to false.
			isValidLdapSettings = true;

			// if the search filter present then verify if the current user is present or not
			if (ldapSettingsObject.getSearchFilter() != null && !ldapSettingsObject.getSearchFilter().isBlank()) {
				isValidLdapSettings = isUserPresentInSearchResult(context, ldapSettingsObject, ldapSearchArgs);
			}

			if (isValidLdapSettings) {
				// the credentials are left out of the logged environment
				Hashtable<?, ?> loggedEnvironment = (Hashtable<?, ?>) context.getEnvironment().clone();
				loggedEnvironment.remove(Context.SECURITY_CREDENTIALS);
				LOG.info("LDAP Connection Successful with following LDAP properties {}", loggedEnvironment);
			} else {
				LOG.error(
						"LDAP Connection failed with following LDAP properties {}, {}, {}, {}, user was not present in search result",
						context.getEnvironment().get(Context.PROVIDER_URL),
						context.getEnvironment().get(Context.SECURITY_PRINCIPAL),
						context.getEnvironment().get(Context.SECURITY_AUTHENTICATION),
						context.getEnvironment().get(Context.INITIAL_CONTEXT_FACTORY));
			}
		}

		catch (AuthenticationNotSupportedException exception) {
			// These two handlers must come before the NamingException handler, because both
			// exceptions are NamingException subclasses and Java rejects an unreachable catch
			// clause.
			LOG.error("The authentication is not supported by the server: {} ", exception.getMessage(), exception);
		} catch (AuthenticationException exception) {
			LOG.error("Incorrect password or username : {} ", exception.getMessage(), exception);
		} catch (NamingException exception) {
			LOG.error("Error when trying to create the context : {} ", exception.getMessage(), exception);
		} catch (NumberFormatException exception) {
			// A NumberFormatException raised while the context is being built is reported as a
			// malformed LDAP URL.
			LOG.error("Incorrect LDAP Url : {} ", exception.getMessage(), exception);

		} finally {
			// The context is closed whether or not verification succeeded, and a failure while
			// closing is only logged.
			if (context != null) {
				try {
					context.close();
				} catch (NamingException exception) {
					LOG.error("Error when trying to close the context : {} ", exception.getMessage(), exception);
				}
			}
		}
		return isValidLdapSettings;

	}

	/**
	 * Returns true if the user is present in the results of the configured search filter
	 * @param context
	 * @param ldapSettingsObject
	 * @param ldapSearchArgs
	 * @return
	 * @throws NamingException
	 * @throws InvalidAttributeValueException 
	 */
	private boolean isUserPresentInSearchResult(DirContext context, ApLoginLdapSettings ldapSettingsObject,
			String[] ldapSearchArgs) throws NamingException, InvalidAttributeValueException {
		// Subtree scope searches the whole tree under the DN, not only its direct children.
		SearchControls searchControls = new SearchControls();
		searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);

		// A blank filter or missing arguments produce null, and that counts as "user not found".
		String searchFilter = searchFilterReplacedWithArgs(ldapSettingsObject.getSearchFilter(), ldapSearchArgs);
		if(searchFilter==null) {
			return false;
		}
		try {
		// InvalidSearchFilterException is caught below and turned into
		// InvalidAttributeValueException. That exception is not a NamingException, so it passes
		// through verifyLdapSettings to the caller.
		NamingEnumeration<SearchResult> results = context.search(ldapSettingsObject.getDn(), searchFilter,
				searchControls);
		if (results.hasMoreElements()) {
			Iterator<SearchResult> searchResultItr = results.asIterator();
			
			while(searchResultItr.hasNext()) {
				SearchResult result = searchResultItr.next();
				//filter pass.User found.No need to process further.return true
				if(ldapSettingsObject.getLdapProvider().equalsIgnoreCase("OpenLDAP")) {
					String name = result.getName();
					if(name !=null && name.equalsIgnoreCase(ldapSearchArgs[1]))
						return true;
				}else {
					Attribute principalNameAttr = result.getAttributes().get("userprincipalname");
					Attribute samAccountNameAttr = result.getAttributes().get("samaccountname");
					if(principalNameAttr != null) {
						String principalName = (String) principalNameAttr.get(0);
						if(principalName.equalsIgnoreCase(ldapSearchArgs[0]))
							return true;
					}
					if(samAccountNameAttr != null) {
						String samAccountName = (String) samAccountNameAttr.get(0);
						if(samAccountName.equalsIgnoreCase(ldapSearchArgs[1]))
							return true;
					}
				}
			}
			return false;
		} else {
			return false;
		}

		} catch (InvalidSearchFilterException e) {
				LOG.error("Invalid Search Filter: {}",searchFilter);
				throw new InvalidAttributeValueException("LDAP_SEARCH_FILTER_INVALID");
		}

	}

	/**
	 * Returns new search filter by replacing the arg placeholder values with actual arg values.
	 * @param searchFilter
	 * @param ldapSearchArgs
	 * @return
	 */
	private String searchFilterReplacedWithArgs(String searchFilter, String[] ldapSearchArgs) {
		if(searchFilter==null || searchFilter.isBlank() || ldapSearchArgs == null || ldapSearchArgs.length<=0)
			return null;
		
		for(int i = 0;i < ldapSearchArgs.length; i++) {
			searchFilter = searchFilter.replace("{"+i+"}", escapeLdapFilterValue(ldapSearchArgs[i]));
		}
		
		return searchFilter;
	}

	/**
	 * Escapes the characters that have a special meaning in an LDAP search filter.
	 * @param value
	 * @return
	 */
	private String escapeLdapFilterValue(String value) {
		// Replaces each filter metacharacter with a backslash and two hex digits, as LDAP search
		// filters require. For example, "a*b(c)" becomes "a\2ab\28c\29". Any other character is
		// copied unchanged.
		if (value == null) {
			return null;
		}
		StringBuilder escaped = new StringBuilder();
		for (char c : value.toCharArray()) {
			switch (c) {
			// The backslash must be escaped as well, or an escape sequence already present in the
			// value would be read as one by the server.
			case '\\':
				escaped.append("\\5c");
				break;
			case '*':
				escaped.append("\\2a");
				break;
			case '(':
				escaped.append("\\28");
				break;
			case ')':
				escaped.append("\\29");
				break;
			case '\0':
				escaped.append("\\00");
				break;
			default:
				escaped.append(c);
			}
		}
		return escaped.toString();
	}

	/**
	 * Takes the values from the Spring environment, not from the db.config file that
	 * createOrUpdateDbSettings writes. The port goes through Integer.parseInt, so a missing or
	 * non-numeric port property throws NumberFormatException.
	 */
	@Override
	public final ApLoginDbSettings getDbSettings()
			throws IOException, ConfigurationException, InvalidAttributeValueException {

		ApLoginDbSettings dbSettings = new ApLoginDbSettings();

		dbSettings.setDbName(env.getProperty("loginModuleComponent.db.name"));
		dbSettings.setHost(env.getProperty("loginModuleComponent.db.host"));
		dbSettings.setPort(Integer.parseInt(env.getProperty("loginModuleComponent.db.port")));
		dbSettings.setUserName(env.getProperty("loginModuleComponent.db.username"));
		dbSettings.setPassword(env.getProperty("loginModuleComponent.db.password"));

		return dbSettings;

	}

	/**
	 * Overwrites the five DB keys in the file named by db.config, then records DB as both the
	 * provider and the provider type. The port is stored as its decimal string.
	 */
	@Override
	public final void createOrUpdateDbSettings(ApLoginDbSettings dbSettings)
			throws IOException, ConfigurationException, InvalidAttributeValueException, TimeoutException {

		PropertiesConfiguration props = APFileUtils
				.readProperties(getConfigfilePath("db.config"));

		// update db configurations file
		props.setProperty("loginModuleComponent.db.name", dbSettings.getDbName());
		props.setProperty("loginModuleComponent.db.host", dbSettings.getHost());
		props.setProperty("loginModuleComponent.db.port", String.valueOf(dbSettings.getPort()));
		props.setProperty("loginModuleComponent.db.username", dbSettings.getUserName());
		props.setProperty("loginModuleComponent.db.password", dbSettings.getPassword());

		APFileUtils.writeProperties(props,
				getConfigfilePath("db.config"));

		saveAuthProvider(ApLoginUserConstants.AuthProviders.DB.toString().toLowerCase(),
				ApLoginUserConstants.AuthProviders.DB.toString().toLowerCase());
	}

	@Override
	public final boolean verifyDbSettings(ApLoginDbSettings dbSettings) throws InvalidAttributeValueException {

		boolean isVerified = false;
		verifyDbParameters(dbSettings);

		Connection conn = null;
		try {
			// Loading the driver class by name fails with ClassNotFoundException when the driver
			// is not on the classpath; that case is logged and verification returns false.
			Class.forName("com.mysql.cj.jdbc.Driver");
			StringBuilder dbUrl= new StringBuilder("jdbc:mysql://");
			dbUrl.append(dbSettings.getHost()).append(":").append(dbSettings.getPort());
			dbUrl.append("/").append(dbSettings.getDbName());
			dbUrl.append("?").append("useSSL=false&serverTimezone=UTC");
			conn = DriverManager.getConnection(dbUrl.toString(), dbSettings.getUserName(), dbSettings.getPassword());

		} catch (ClassNotFoundException e) {
			LOG.error("Class Not Found for following db setting {} {}", dbSettings.toString(), e);
		} catch (SQLException e) {
			LOG.error("Sql Exception Occured for follwoing db setting {} {}", dbSettings.toString(), e);
		} finally {
			// Success is decided in finally: a non-null connection means getConnection succeeded,
			// even if closing it later fails.
			if (null != conn) {
				isVerified = true;
				try {
					conn.close();
				} catch (SQLException e) {
					LOG.error("Sql Exception Occured for follwoing db setting {} {}", dbSettings.toString(), e);
				}
			}
		}

		return isVerified;
	}

	/**
	 * Checks, in order: the settings object is present, the provider is non-blank and among the
	 * registered LDAP provider names (trimmed, case-sensitive), the URL is non-blank and the DN is
	 * non-blank. It then applies the provider's credential rule. Active Directory needs both
	 * username and password; OpenLDAP needs both or neither.
	 */
	@Override
	public final void validateLdapParameters(ApLoginLdapSettings ldapSettings)
			throws InvalidAttributeValueException {
		if (ldapSettings == null)
			throw new InvalidAttributeValueException("LDAP_PARAMETER_MISSING");
		// getLdapProviders queries the application context on every call, so a newly registered
		// provider bean is accepted without changing this class.
		if (null != ldapSettings.getLdapProvider() && !ldapSettings.getLdapProvider().trim().isEmpty()) {
			// check if Provider is there in the provider list.
			if (!getLdapProviders().contains(ldapSettings.getLdapProvider().trim()))
				throw new InvalidAttributeValueException("LDAP_PROVIDER_INVALID");
		} else {
			throw new InvalidAttributeValueException("LDAP_PROVIDER_NULL_OR_EMPTY");
		}
		if (null != ldapSettings.getLdapUrl() && !ldapSettings.getLdapUrl().trim().isEmpty()) {

		} else {
			throw new InvalidAttributeValueException("LDAP_URL_NULL_OR_EMPTY");
		}
		if (null != ldapSettings.getDn() && !ldapSettings.getDn().trim().isEmpty()) {

		} else {
			throw new InvalidAttributeValueException("LDAP_DN_NULL_OR_EMPTY");
		}

		// Both checks use equalsIgnoreCase, while the membership test above uses exact contains,
		// so only exact registered spellings reach this point.
		if (ldapSettings.getLdapProvider().equalsIgnoreCase("Active Directory")) {
			verifyActiveDirectoryCredentials(ldapSettings);
		}

		if (ldapSettings.getLdapProvider().equalsIgnoreCase("OpenLDAP")) {
			verifyOpenLdapCredentials(ldapSettings);
		}

	}

	/**
	 * Method to verify the database login parameters.
	 * 
	 * Throws InvalidAttributeValueException if any of the parameters is null or
	 * empty, or if the database name or host holds other than name characters
	 * 
	 * @param dbSettings Db Settings to be verified
	 * @throws InvalidAttributeValueException if attribute value is invalid
	 */
	public void verifyDbParameters(ApLoginDbSettings dbSettings) throws InvalidAttributeValueException {
		if (dbSettings == null) {
			throw new InvalidAttributeValueException("DB_PARAMETER_MISSING");
		}
		if (null != dbSettings.getDbName() && !dbSettings.getDbName().trim().isEmpty()) {

		} else {
			throw new InvalidAttributeValueException("DB_NAME_NULL_OR_EMPTY");
		}
		// The name and the host go into the JDBC URL, so they may not carry URL or parameter characters
		if (!dbSettings.getDbName().trim().matches("[\\p{L}\\p{N}_$-]+")) {
			throw new InvalidAttributeValueException("DB_NAME_INVALID");
		}
		if (null != dbSettings.getHost() && !dbSettings.getHost().trim().isEmpty()) {

		} else {
			throw new InvalidAttributeValueException("DB_HOST_NULL_OR_EMPTY");
		}
		// Accepts a name made of letters, digits, '.', '_' and '-' (for example "db.local"), or a
		// bracketed IPv6 literal such as "[::1]". The check is on the trimmed value.
		if (!dbSettings.getHost().trim().matches("[\\p{L}\\p{N}._-]+|\\[[0-9A-Fa-f:.]+\\]")) {
			throw new InvalidAttributeValueException("DB_HOST_INVALID");
		}
		// Only negative ports are rejected, so 0 passes and no upper bound is checked.
		if (dbSettings.getPort() >= 0) {

		} else {
			throw new InvalidAttributeValueException("DB_PORT_NEGATIVE");
		}
		if (null != dbSettings.getUserName() && !dbSettings.getUserName().trim().isEmpty()) {

		} else {
			throw new InvalidAttributeValueException("DB_USERNAME_NULL_OR_EMPTY");
		}
		if (null != dbSettings.getPassword() && !dbSettings.getPassword().trim().isEmpty()) {

		} else {
			throw new InvalidAttributeValueException("DB_PASSWORD_NULL_OR_EMPTY");
		}

	}

	/**
	 * Builds the alert shown for the auth provider. The file values are compared with the running
	 * environment, and the first matching case wins: provider changed (arguments: original, new),
	 * then type changed (arguments: environment type, file type), then settings of the current
	 * provider modified, otherwise no alert. Example: environment auth.provider=db and file
	 * auth.provider=ldap give "AUTH_PROVIDER_CHANGED" with "DB" and "LDAP".
	 */
	@Override
	public ApLoginAuthProvider getAuthProvider() {
		ApLoginAuthProvider loginAuthProvider = new ApLoginAuthProvider();
		String appConfig = null;
		String authProvider;
		String authProviderType;
		String originalAuthProvider = null;
		boolean currentProviderModifiedValue, isAuthProviderChanged = false;
		if (env.containsProperty("config.dir")) {
			appConfig = env.getProperty("config.dir").concat("/")
					.concat("bip-services.properties");
		}
		PropertiesConfiguration propertiesConfiguration = null;
		try {
			propertiesConfiguration = APFileUtils.readProperties(appConfig);
		} catch (ConfigurationException e) {
			LOG.error(e.getLocalizedMessage());
		}
		if (propertiesConfiguration != null) {
			// Empty-string defaults, unlike the null defaults in the read-only getters, keep the
			// equalsIgnoreCase and toUpperCase calls below from meeting null. A file without
			// auth.provider therefore still reports a change, from the original provider to "".
			authProvider = propertiesConfiguration.getString("auth.provider", "");
			authProviderType = propertiesConfiguration.getString("auth.provider.type", "");
			currentProviderModifiedValue = propertiesConfiguration
					.getBoolean("current.provider.modified", false);
		} else {
			authProvider = ApLoginUserConstants.AuthProviders.DB.toString().toLowerCase();
			authProviderType = ApLoginUserConstants.AuthProviders.DB.toString().toLowerCase();
			currentProviderModifiedValue = false;
		}
		// The environment's auth.provider is treated as the provider currently in effect; without
		// it, DB is assumed.
		if (env.containsProperty("auth.provider")) {
			originalAuthProvider = env.getProperty("auth.provider");
		} else
			originalAuthProvider = ApLoginUserConstants.AuthProviders.DB.toString().toLowerCase();

		if (!originalAuthProvider.equalsIgnoreCase(authProvider)) {
			isAuthProviderChanged = true;
			loginAuthProvider.setAlertMessage("AUTH_PROVIDER_CHANGED");
			loginAuthProvider.setMsgArgs(originalAuthProvider.toUpperCase(),
					authProvider.toUpperCase());
		} else if (!authProviderType.equalsIgnoreCase(env.getProperty("auth.provider.type", ""))) {
			isAuthProviderChanged = true;
			loginAuthProvider.setAlertMessage("AUTH_PROVIDER_TYPE_CHANGED");
			loginAuthProvider.setMsgArgs(
					env.getProperty("auth.provider.type", "").toUpperCase(),
					authProviderType.toUpperCase());
		}

		// The modified flag matters only when neither the provider nor its type has changed; a
		// change alert takes precedence.
		if (!isAuthProviderChanged && currentProviderModifiedValue) {
			loginAuthProvider.setAlertMessage("AUTH_PROVIDER_SETTINGS_MODIFIED");
			loginAuthProvider.setMsgArgs(originalAuthProvider.toUpperCase());
		}

		// Clears the alert explicitly when nothing has changed, so the returned object carries no
		// message.
		if (!currentProviderModifiedValue && !isAuthProviderChanged) {
			loginAuthProvider.setAlertMessage(null);
		}
		loginAuthProvider.setOriginalAuthProvider(originalAuthProvider);
		return loginAuthProvider;
	}

	/**
	 * Rewrites auth.provider (in lower case) and auth.provider.type in bip-services.properties.
	 * When the environment's auth.provider equals the provider being saved, it also sets
	 * current.provider.modified to true; this method never sets it back to false. Example: with
	 * ldap in effect, createOrUpdateLdapSettings sets the flag, and getAuthProvider then reports
	 * "AUTH_PROVIDER_SETTINGS_MODIFIED".
	 */
	@Override
	public void saveAuthProvider(final String authProvider, final String authProviderType)
			throws ConfigurationException, IOException {
		String appConfig = null;
		if (env.containsProperty("config.dir")) {
			appConfig = env.getProperty("config.dir").concat("/")
					.concat("bip-services.properties");
		}
		PropertiesConfiguration props = APFileUtils.readProperties(appConfig);
		// Only the provider is lower-cased; the type is stored exactly as passed, and
		// getAuthProvider compares types ignoring case.
		props.setProperty("auth.provider", authProvider.toLowerCase());
		props.setProperty("auth.provider.type", authProviderType);
		if (env.containsProperty("auth.provider")) {
			String originalAuthProvider = env.getProperty("auth.provider");
			if (null != originalAuthProvider && originalAuthProvider.equalsIgnoreCase(authProvider)) {
				// In commons-configuration, addProperty on an existing key adds a second value, so
				// setProperty is used when the key is already present.
				if (props.containsKey("current.provider.modified")) {
					props.setProperty("current.provider.modified", true);
				} else
					props.addProperty("current.provider.modified", true);
			}
		}
		APFileUtils.writeProperties(props, appConfig);
	}

	/**
	 * Maps a configuration name such as "ldap.config", "openid.config" or "db.config" to the file
	 * path held in that environment property. A missing or empty property throws the same error
	 * code for all three names.
	 */
	private String getConfigfilePath(String configName) throws InvalidAttributeValueException {
		if (configName == null || configName.isEmpty()||
				!env.containsProperty(configName) || env.getProperty(configName)==null ||
				env.getProperty(configName).isEmpty()) {
			throw new InvalidAttributeValueException("LDAP_OR_OPENID_CONFIG_PARAMETER_MISSING");
		}
		return env.getProperty(configName);
	}
	
	@Override
	public final Set<String> getLdapProviders() {
		// A set, so two provider beans reporting the same type appear once; an empty set makes
		// validateLdapParameters reject every provider.
		Set<String> ldapProviderTypes = new HashSet<>();
		Map<String, IApLoginLdapProviderType> ldapProviderTypeMap = applicationContext
				.getBeansOfType(IApLoginLdapProviderType.class);
		Collection<IApLoginLdapProviderType> ldapProviders = null != ldapProviderTypeMap
				? ldapProviderTypeMap.values()
				: null;
		if (ldapProviders != null) {
			for (IApLoginLdapProviderType ldapProviderType : ldapProviders) {
				ldapProviderTypes.add(ldapProviderType.getLdapType());
			}
		}
		return ldapProviderTypes;
	}

	/**
	 * Method to verify the Open Id login parameters.
	 * Throws InvalidAttributeValueException if any of the parameters is null or empty
	 * @param openIdSettings
	 * @throws InvalidAttributeValueException if attribute value is invalid
	 */
	private void validateOpenIdSettings(ApLoginOpenIdSettings openIdSettings)
			throws InvalidAttributeValueException {

		if (openIdSettings == null)
			throw new InvalidAttributeValueException("OPENID_PARAMETERS_MISSING");

		// The tenant ID is required only when useClientSecret is "false" (ignoring case); with
		// "true" or any other value it may be blank.
		if ("false".equalsIgnoreCase(openIdSettings.getUseClientSecret())
				&& (null == openIdSettings.getTenantId() || openIdSettings.getTenantId().trim().isEmpty()))
			throw new InvalidAttributeValueException("OPENID_TENANT_ID_MISSING");

		if (null != openIdSettings.getRedirectUrl() && !openIdSettings.getRedirectUrl().trim().isEmpty()) {

		} else {
			throw new InvalidAttributeValueException("OPENID_REDIRECT_URL_MISSING");
		}

		if (null != openIdSettings.getAuthorizationUrl() && !openIdSettings.getAuthorizationUrl().trim().isEmpty()) {

		} else {
			throw new InvalidAttributeValueException("OPENID_AUTHORIZATION_URL_MISSING");
		}

		if (null != openIdSettings.getJwkUrl() && !openIdSettings.getJwkUrl().trim().isEmpty()) {

		} else {
			throw new InvalidAttributeValueException("OPENID_JWK_URL_MISSING");
		}

		if (null != openIdSettings.getTokenUrl() && !openIdSettings.getTokenUrl().trim().isEmpty()) {

		} else {
			throw new InvalidAttributeValueException("OPENID_TOKEN_URL_MISSING");
		}

		if (null != openIdSettings.getLogoutUrl() && !openIdSettings.getLogoutUrl().trim().isEmpty()) {

		} else {
			throw new InvalidAttributeValueException("OPENID_LOGOUT_URL_MISSING");
		}

		if (null != openIdSettings.getScopes() && !openIdSettings.getScopes().trim().isEmpty()) {

		} else {
			throw new InvalidAttributeValueException("OPENID_SCOPES_MISSING");
		}

		if (null != openIdSettings.getClientId() && !openIdSettings.getClientId().trim().isEmpty()) {

		} else {
			throw new InvalidAttributeValueException("OPENID_CLIENT_ID_MISSING");
		}

		// The secret is required only when useClientSecret is "true". The non-blank check on
		// useClientSecret itself comes last, so a null flag first skips both conditional checks
		// and then fails here.
		if("true".equalsIgnoreCase(openIdSettings.getUseClientSecret()) && (null == openIdSettings.getClientSecret() || openIdSettings.getClientSecret().trim().isEmpty()))
				throw new InvalidAttributeValueException("OPENID_CLIENT_SECRET_MISSING");	

		if (null != openIdSettings.getUseClientSecret() && !openIdSettings.getUseClientSecret().trim().isEmpty()) {
		} else {
			throw new InvalidAttributeValueException("OPENID_USE_CLIENT_SECRET_MISSING");
		}
	}

	/**
	 * Splits on single spaces, and every token must be in OPENID_SCOPES_LIST. For example, "openid
	 * profile" yields two tokens, while "openid  profile" with two spaces also yields an empty
	 * token, which must itself be listed or the scopes are rejected.
	 */
	private void validateOpenidScopes(String scopes) throws InvalidAttributeValueException {
		String[] scopeArray = scopes.split(" ");
		LOG.debug("OpenID Scopes List: "+ApLoginSettingsConstants.OPENID_SCOPES_LIST);
		for (String scope : scopeArray) {
			LOG.debug("scope: " +scope);
			if(!ApLoginSettingsConstants.OPENID_SCOPES_LIST.contains(scope)) {
				LOG.debug("invalid scope: " +scope);
				throw new InvalidAttributeValueException("OPENID_SCOPES_INVALID");
			}
		}
		
	}

	/**
	 * Each URL is trimmed and checked in the order redirect, authorization, JWKS, logout, token,
	 * verify, and the first failure decides the error code. The verify URL is not covered by
	 * validateOpenIdSettings's presence checks.
	 */
	private void validateOpenidUrls(ApLoginOpenIdSettings openIdSettings) throws InvalidAttributeValueException {
		if(!ApLoginUtility.isValidURLFormat(openIdSettings.getRedirectUrl().trim()))
			throw new InvalidAttributeValueException("OPENID_REDIRECT_URL_INVALID");
		if(!ApLoginUtility.isValidURLFormat(openIdSettings.getAuthorizationUrl().trim()))
			throw new InvalidAttributeValueException("OPENID_AUTHORIZATION_URL_INVALID");
		if(!ApLoginUtility.isValidURLFormat(openIdSettings.getJwkUrl().trim()))
			throw new InvalidAttributeValueException("OPENID_JWK_URL_INVALID");
		if(!ApLoginUtility.isValidURLFormat(openIdSettings.getLogoutUrl().trim()))
			throw new InvalidAttributeValueException("OPENID_LOGOUT_URL_INVALID");
		if(!ApLoginUtility.isValidURLFormat(openIdSettings.getTokenUrl().trim()))
			throw new InvalidAttributeValueException("OPENID_TOKEN_URL_INVALID");
		if(!ApLoginUtility.isValidURLFormat(openIdSettings.getVerifyURL().trim()))
			throw new InvalidAttributeValueException("OPENID_VERIFY_URL_INVALID");
	}

	/**
	 * Active Directory binds need both a username and a password; whitespace-only values count as
	 * empty.
	 */
	private void verifyActiveDirectoryCredentials(ApLoginLdapSettings ldapSettings)
			throws InvalidAttributeValueException {
		if (null != ldapSettings.getLdapUsername() && !ldapSettings.getLdapUsername().trim().isEmpty()) {

		} else {
			throw new InvalidAttributeValueException("LDAP_USERNAME_NULL_OR_EMPTY");
		}
		if (null != ldapSettings.getLdapPassword() && !ldapSettings.getLdapPassword().trim().isEmpty()) {

		} else {
			throw new InvalidAttributeValueException("LDAP_PASSWORD_NULL_OR_EMPTY");
		}
	}
	
	/**
	 * OpenLDAP allows no credentials at all, but not only one of them. For example, username
	 * "cn=admin" with an empty password throws LDAP_PASSWORD_NULL_OR_EMPTY. A password of spaces
	 * is non-empty for the first check and still demands a username.
	 */
	private void verifyOpenLdapCredentials(ApLoginLdapSettings ldapSettings)
			throws InvalidAttributeValueException {
		if(!StringUtils.isEmpty(ldapSettings.getLdapPassword()) && (null == ldapSettings.getLdapUsername() || ldapSettings.getLdapUsername().trim().isEmpty()))
			throw new InvalidAttributeValueException("LDAP_USERNAME_NULL_OR_EMPTY");
		if(!StringUtils.isEmpty(ldapSettings.getLdapUsername()) && (null == ldapSettings.getLdapPassword() || ldapSettings.getLdapPassword().trim().isEmpty()))
			throw new InvalidAttributeValueException("LDAP_PASSWORD_NULL_OR_EMPTY");
	}
	
	/**
	 * The comma-separated list must include every default exempt user. Each entry must be an
	 * alphanumeric run optionally joined by single '_' or '.' and must exist in the user profile
	 * repository. Entries are not trimmed, so "a, b" fails on " b", and "ops..team" or ".ops" fail
	 * the pattern.
	 */
	private boolean validateInactiveUserExempt(String value) {
		List<String> inactiveUserExemptList = Arrays.asList(value.split(","));

		if (!inactiveUserExemptList.containsAll(ApLoginUserConstants.DEFAULT_INACTIVE_USER_EXEMPT)) {
			return false;
		}
		for (String user : inactiveUserExemptList) {
			if (!ApLoginUtility.isValid(user, "^[a-zA-Z0-9]+([_\\.]{1}[a-zA-Z0-9]{1,})*[a-zA-Z0-9]*$")
					|| ObjectUtils.isEmpty(userProfileRepository.findByUsername(user)))
				return false;
		}

		return true;
	}

	/* Validates the value of a setting and applies it to the settings list.
	 */
	private void validateSettingsField(ApLoginSettings setting, List<ApLoginSettings> settingsList)
			throws ApLoginInvalidAttributeValueException {

		String validationExceptionMessage = null;
		// The empty argument array doubles as the "no error" flag: every failing branch sets
		// non-empty arguments, and that is what the check after the switch tests.
		Object[] validationExceptionArgs = new Object[] {};
		ApLoginSettings pairSetting = null;
		switch (setting.getKey()) {
		// Must be a positive integer from 1 to 10 inclusive; for example, "0" and "11" both fail.
		case "no_of_previous_password":
			if (!isValidPositiveIntegerBetweenRange(setting.getValue(),
					1, 10)) {
				validationExceptionMessage = "INVALID_NO_OF_PREVIOUS_PASSWORD";
				validationExceptionArgs = new Object[] { "no_of_previous_password" };
			}
			break;
		// Requires a positive integer, though updateSettings refuses the "factor" key before it
		// reaches this switch.
		case "factor":
			if (!isValidPositiveInteger(setting.getValue())) {
				validationExceptionMessage = "INVALID_FACTOR";
				validationExceptionArgs = new Object[] { "factor" };
			}
			break;
		// Any integer up to Integer.MAX_VALUE, with an optional leading minus, is accepted.
		case "ldap.user.default.group.id":
			if (!isValidIntegerValue(setting.getValue())) {
				validationExceptionMessage = "INVALID_LDAP_USER_DEFAULT_GROUP_ID";
				validationExceptionArgs = new Object[] { "ldap.user.default.group.id" };
			}
			break;
		// Only the boolean spellings in isValidBooleanValue's pattern pass.
		case "isGuestEnabled":
			if (!isValidBooleanValue(setting.getValue())) {
				validationExceptionMessage = "INVALID_IS_GUEST_ENABLED";
				validationExceptionArgs = new Object[] { "isGuestEnabled" };
			}
			break;
			// Zero is allowed here, unlike the positive-only length keys below.
			case "inactive_user_disabled_days":
				if(! isValidNonNegativeInteger(setting.getValue())) {
					validationExceptionMessage = "INVALID_NO_OF_PREVIOUS_PASSWORD";
					validationExceptionArgs = new Object[] {"inactive_user_disabled_days"};
				}
			break;
			case "inactive_user_disabled_exempt":
				if(! validateInactiveUserExempt(setting.getValue())) {
					validationExceptionMessage = "INVALID_INACTIVE_USER_DISABLED_EXEMPT";
					validationExceptionArgs = new Object[] {"inactive_user_disabled_exempt"};
				}
			break;
			// Each max/min length pair follows this pattern: the value must be a positive integer,
			// and the stored partner from settingsList must not contradict it. Example: with
			// username_min_length stored as 3, a new max of 2 throws INVALID_MAX_RANGE with both
			// keys as arguments, and a max of 3 passes. When no partner exists, only the
			// positive-integer check applies.
			case "username_max_length":
				if(! isValidPositiveInteger(setting.getValue())) {
					validationExceptionMessage = "INVALID_NO_OF_PREVIOUS_PASSWORD";
					validationExceptionArgs = new Object[] {"username_max_length"};
				}else {
					pairSetting = settingsList.stream().filter(p -> p.getKey().equals("username_min_length"))
							.findFirst().orElse(null);
					// Both values can be parsed safely: the new one passed isValidPositiveInteger,
					// and the partner was stored through this same path.
					if(pairSetting !=null && ((Integer.parseInt(setting.getValue())) < (Integer.parseInt(pairSetting.getValue())))) {
						validationExceptionMessage = "INVALID_MAX_RANGE";
						validationExceptionArgs = new Object[] {"username_max_length","username_min_length"};
					}
				}
			break;
			// Mirror of the max case: the new minimum may equal the stored maximum but must not
			// exceed it.
			case "username_min_length":
				if(! isValidPositiveInteger(setting.getValue())) {
					validationExceptionMessage = "INVALID_NO_OF_PREVIOUS_PASSWORD";
					validationExceptionArgs = new Object[] {"username_min_length"};
				}else {
					pairSetting = settingsList.stream().filter(p -> p.getKey().equals("username_max_length"))
							.findFirst().orElse(null);
					if(pairSetting !=null && ((Integer.parseInt(setting.getValue())) > (Integer.parseInt(pairSetting.getValue())))) {
						validationExceptionMessage = "INVALID_MIN_RANGE";
						validationExceptionArgs = new Object[] {"username_min_length","username_max_length"};
					}
				}
			break;
			// Group name, role name, display name, description, first/last name, email and global
			// length pairs below repeat the same max/min pattern, each checked against its own
			// partner key.
			case "group.name.length.max":
				if(! isValidPositiveInteger(setting.getValue())) {
					validationExceptionMessage = "INVALID_NO_OF_PREVIOUS_PASSWORD";
					validationExceptionArgs = new Object[] {"group.name.length.max"};
				}else {
					pairSetting = settingsList.stream().filter(p -> p.getKey().equals("group.name.length.min"))
							.findFirst().orElse(null);
					if(pairSetting !=null && ((Integer.parseInt(setting.getValue())) < (Integer.parseInt(pairSetting.getValue())))) {
						validationExceptionMessage = "INVALID_MAX_RANGE";
						validationExceptionArgs = new Object[] {"group.name.length.max","group.name.length.min"};
					}
				}
			break;
			case "group.name.length.min":
				if(! isValidPositiveInteger(setting.getValue())) {
					validationExceptionMessage = "INVALID_NO_OF_PREVIOUS_PASSWORD";
					validationExceptionArgs = new Object[] {"group.name.length.min"};
				}else {
					pairSetting = settingsList.stream().filter(p -> p.getKey().equals("group.name.length.max"))
							.findFirst().orElse(null);
					if(pairSetting !=null && ((Integer.parseInt(setting.getValue())) > (Integer.parseInt(pairSetting.getValue())))) {
						validationExceptionMessage = "INVALID_MIN_RANGE";
						validationExceptionArgs = new Object[] {"group.name.length.min","group.name.length.max"};
					}
				}
			break;
			case "role.name.length.max":
				if(! isValidPositiveInteger(setting.getValue())) {
					validationExceptionMessage = "INVALID_NO_OF_PREVIOUS_PASSWORD";
					validationExceptionArgs = new Object[] {"role.name.length.max"};
				}else {
					pairSetting = settingsList.stream().filter(p -> p.getKey().equals("role.name.length.min"))
							.findFirst().orElse(null);
					if(pairSetting !=null && ((Integer.parseInt(setting.getValue())) < (Integer.parseInt(pairSetting.getValue())))) {
						validationExceptionMessage = "INVALID_MAX_RANGE";
						validationExceptionArgs = new Object[] {"role.name.length.max","role.name.length.min"};
					}
				}
			break;
			case "role.name.length.min":
				if(! isValidPositiveInteger(setting.getValue())) {
					validationExceptionMessage = "INVALID_NO_OF_PREVIOUS_PASSWORD";
					validationExceptionArgs = new Object[] {"role.name.length.min"};
				}else {
					pairSetting = settingsList.stream().filter(p -> p.getKey().equals("role.name.length.max"))
							.findFirst().orElse(null);
					if(pairSetting !=null && ((Integer.parseInt(setting.getValue())) > (Integer.parseInt(pairSetting.getValue())))) {
						validationExceptionMessage = "INVALID_MIN_RANGE";
						validationExceptionArgs = new Object[] {"role.name.length.min","role.name.length.max"};
					}
				}
			break;
			case "role.displayname.length.max":
				if(! isValidPositiveInteger(setting.getValue())) {
					validationExceptionMessage = "INVALID_NO_OF_PREVIOUS_PASSWORD";
					validationExceptionArgs = new Object[] {"role.displayname.length.max"};
				}else {
					pairSetting = settingsList.stream().filter(p -> p.getKey().equals("role.displayname.length.min"))
							.findFirst().orElse(null);
					if(pairSetting !=null && ((Integer.parseInt(setting.getValue())) < (Integer.parseInt(pairSetting.getValue())))) {
						validationExceptionMessage = "INVALID_MAX_RANGE";
						validationExceptionArgs = new Object[] {"role.displayname.length.max","role.displayname.length.min"};
					}
				}
			break;
			case "role.displayname.length.min":
				if(! isValidPositiveInteger(setting.getValue())) {
					validationExceptionMessage = "INVALID_NO_OF_PREVIOUS_PASSWORD";
					validationExceptionArgs = new Object[] {"role.displayname.length.min"};
				}else {
					pairSetting = settingsList.stream().filter(p -> p.getKey().equals("role.displayname.length.max"))
							.findFirst().orElse(null);
					if(pairSetting !=null && ((Integer.parseInt(setting.getValue())) > (Integer.parseInt(pairSetting.getValue())))) {
						validationExceptionMessage = "INVALID_MIN_RANGE";
						validationExceptionArgs = new Object[] {"role.displayname.length.min","role.displayname.length.max"};
					}
				}
			break;
			case "group.displayname.length.max":
				if(! isValidPositiveInteger(setting.getValue())) {
					validationExceptionMessage = "INVALID_NO_OF_PREVIOUS_PASSWORD";
					validationExceptionArgs = new Object[] {"group.displayname.length.max"};
				}else {
					pairSetting = settingsList.stream().filter(p -> p.getKey().equals("group.displayname.length.min"))
							.findFirst().orElse(null);
					if(pairSetting !=null && ((Integer.parseInt(setting.getValue())) < (Integer.parseInt(pairSetting.getValue())))) {
						validationExceptionMessage = "INVALID_MAX_RANGE";
						validationExceptionArgs = new Object[] {"group.displayname.length.max","group.displayname.length.min"};
					}
				}
			break;
			case "group.displayname.length.min":
				if(! isValidPositiveInteger(setting.getValue())) {
					validationExceptionMessage = "INVALID_NO_OF_PREVIOUS_PASSWORD";
					validationExceptionArgs = new Object[] {"group.displayname.length.min"};
				}else {
					pairSetting = settingsList.stream().filter(p -> p.getKey().equals("group.displayname.length.max"))
							.findFirst().orElse(null);
					if(pairSetting !=null && ((Integer.parseInt(setting.getValue())) > (Integer.parseInt(pairSetting.getValue())))) {
						validationExceptionMessage = "INVALID_MIN_RANGE";
						validationExceptionArgs = new Object[] {"group.displayname.length.min","group.displayname.length.max"};
					}
				}
			break;
			case "group.description.length.max":
				if(! isValidPositiveInteger(setting.getValue())) {
					validationExceptionMessage = "INVALID_NO_OF_PREVIOUS_PASSWORD";
					validationExceptionArgs = new Object[] {"group.description.length.max"};
				}else {
					pairSetting = settingsList.stream().filter(p -> p.getKey().equals("group.description.length.min"))
							.findFirst().orElse(null);
					if(pairSetting !=null && ((Integer.parseInt(setting.getValue())) < (Integer.parseInt(pairSetting.getValue())))) {
						validationExceptionMessage = "INVALID_MAX_RANGE";
						validationExceptionArgs = new Object[] {"group.description.length.max","group.description.length.min"};
					}
				}
			break;
			case "group.description.length.min":
				if(! isValidPositiveInteger(setting.getValue())) {
					validationExceptionMessage = "INVALID_NO_OF_PREVIOUS_PASSWORD";
					validationExceptionArgs = new Object[] {"group.description.length.min"};
				}else {
					pairSetting = settingsList.stream().filter(p -> p.getKey().equals("group.description.length.max"))
							.findFirst().orElse(null);
					if(pairSetting !=null && ((Integer.parseInt(setting.getValue())) > (Integer.parseInt(pairSetting.getValue())))) {
						validationExceptionMessage = "INVALID_MIN_RANGE";
						validationExceptionArgs = new Object[] {"group.description.length.min","group.description.length.max"};
					}
				}
			break;
			// Upper-case keys such as these still satisfy updateSettings's key pattern, which
			// accepts letters of either case.
			case "FIRST_NAME_MAX_LENGTH":
				if(! isValidPositiveInteger(setting.getValue())) {
					validationExceptionMessage = "INVALID_NO_OF_PREVIOUS_PASSWORD";
					validationExceptionArgs = new Object[] {"FIRST_NAME_MAX_LENGTH"};
				}else {
					pairSetting = settingsList.stream().filter(p -> p.getKey().equals("FIRST_NAME_MIN_LENGTH"))
							.findFirst().orElse(null);
					if(pairSetting !=null && ((Integer.parseInt(setting.getValue())) < (Integer.parseInt(pairSetting.getValue())))) {
						validationExceptionMessage = "INVALID_MAX_RANGE";
						validationExceptionArgs = new Object[] {"FIRST_NAME_MAX_LENGTH","FIRST_NAME_MIN_LENGTH"};
					}
				}
			break;
			case "FIRST_NAME_MIN_LENGTH":
				if(! isValidPositiveInteger(setting.getValue())) {
					validationExceptionMessage = "INVALID_NO_OF_PREVIOUS_PASSWORD";
					validationExceptionArgs = new Object[] {"FIRST_NAME_MIN_LENGTH"};
				}else {
					pairSetting = settingsList.stream().filter(p -> p.getKey().equals("FIRST_NAME_MAX_LENGTH"))
							.findFirst().orElse(null);
					if(pairSetting !=null && ((Integer.parseInt(setting.getValue())) > (Integer.parseInt(pairSetting.getValue())))) {
						validationExceptionMessage = "INVALID_MIN_RANGE";
						validationExceptionArgs = new Object[] {"FIRST_NAME_MIN_LENGTH","FIRST_NAME_MAX_LENGTH"};
					}
				}
			break;
			case "LAST_NAME_MAX_LENGTH":
				if(! isValidPositiveInteger(setting.getValue())) {
					validationExceptionMessage = "INVALID_NO_OF_PREVIOUS_PASSWORD";
					validationExceptionArgs = new Object[] {"LAST_NAME_MAX_LENGTH"};
				}else {
					pairSetting = settingsList.stream().filter(p -> p.getKey().equals("LAST_NAME_MIN_LENGTH"))
							.findFirst().orElse(null);
					if(pairSetting !=null && ((Integer.parseInt(setting.getValue())) < (Integer.parseInt(pairSetting.getValue())))) {
						validationExceptionMessage = "INVALID_MAX_RANGE";
						validationExceptionArgs = new Object[] {"LAST_NAME_MAX_LENGTH","LAST_NAME_MIN_LENGTH"};
					}
				}
			break;
			case "LAST_NAME_MIN_LENGTH":
				if(! isValidPositiveInteger(setting.getValue())) {
					validationExceptionMessage = "INVALID_NO_OF_PREVIOUS_PASSWORD";
					validationExceptionArgs = new Object[] {"LAST_NAME_MIN_LENGTH"};
				}else {
					pairSetting = settingsList.stream().filter(p -> p.getKey().equals("LAST_NAME_MAX_LENGTH"))
							.findFirst().orElse(null);
					if(pairSetting !=null && ((Integer.parseInt(setting.getValue())) > (Integer.parseInt(pairSetting.getValue())))) {
						validationExceptionMessage = "INVALID_MIN_RANGE";
						validationExceptionArgs = new Object[] {"LAST_NAME_MIN_LENGTH","LAST_NAME_MAX_LENGTH"};
					}
				}
			break;
			// A stored minimum equal to the new maximum is allowed; only a strictly smaller
			// maximum is refused.
			case "user.email.length.max":
				if(! isValidPositiveInteger(setting.getValue())) {
					validationExceptionMessage = "INVALID_NO_OF_PREVIOUS_PASSWORD";
					validationExceptionArgs = new Object[] {"user.email.length.max"};
				}else {
					pairSetting = settingsList.stream().filter(p -> p.getKey().equals("user.email.length.min"))
							.findFirst().orElse(null);
					if(pairSetting !=null && ( (Integer.parseInt(setting.getValue())) < (Integer.parseInt(pairSetting.getValue())))) {
						validationExceptionMessage = "INVALID_MAX_RANGE";
						validationExceptionArgs = new Object[] {"user.email.length.max","user.email.length.min"};
					}
				}
			break;
			case "user.email.length.min":
				if(! isValidPositiveInteger(setting.getValue())) {
					validationExceptionMessage = "INVALID_NO_OF_PREVIOUS_PASSWORD";
					validationExceptionArgs = new Object[] {"user.email.length.min"};
				}else {
					pairSetting = settingsList.stream().filter(p -> p.getKey().equals("user.email.length.max"))
							.findFirst().orElse(null);
					if(pairSetting !=null && ((Integer.parseInt(setting.getValue())) > (Integer.parseInt(pairSetting.getValue())))) {
						validationExceptionMessage = "INVALID_MIN_RANGE";
						validationExceptionArgs = new Object[] {"user.email.length.min","user.email.length.max"};
					}
				}
			break;
			case "global.description.length.max":
				if(! isValidPositiveInteger(setting.getValue())) {
					validationExceptionMessage = "INVALID_NO_OF_PREVIOUS_PASSWORD";
					validationExceptionArgs = new Object[] {"global.description.length.max"};
				}else {
					pairSetting = settingsList.stream().filter(p -> p.getKey().equals("global.description.length.min"))
							.findFirst().orElse(null);
					if(pairSetting !=null && ((Integer.parseInt(setting.getValue())) < (Integer.parseInt(pairSetting.getValue())))) {
						validationExceptionMessage = "INVALID_MAX_RANGE";
						validationExceptionArgs = new Object[] {"global.description.length.max","global.description.length.min"};
					}
				}
			break;
			case "global.description.length.min":
				if(! isValidPositiveInteger(setting.getValue())) {
					validationExceptionMessage = "INVALID_NO_OF_PREVIOUS_PASSWORD";
					validationExceptionArgs = new Object[] {"global.description.length.min"};
				}else {
					pairSetting = settingsList.stream().filter(p -> p.getKey().equals("global.description.length.max"))
							.findFirst().orElse(null);
					if(pairSetting !=null && ((Integer.parseInt(setting.getValue())) > (Integer.parseInt(pairSetting.getValue())))) {
						validationExceptionMessage = "INVALID_MIN_RANGE";
						validationExceptionArgs = new Object[] {"global.description.length.min","global.description.length.max"};
					}
				}
			break;
			case "global.displayname.length.max":
				if(! isValidPositiveInteger(setting.getValue())) {
					validationExceptionMessage = "INVALID_NO_OF_PREVIOUS_PASSWORD";
					validationExceptionArgs = new Object[] {"global.displayname.length.max"};
				}else {
					pairSetting = settingsList.stream().filter(p -> p.getKey().equals("global.displayname.length.min"))
							.findFirst().orElse(null);
					if(pairSetting !=null && ((Integer.parseInt(setting.getValue())) < (Integer.parseInt(pairSetting.getValue())))) {
						validationExceptionMessage = "INVALID_MAX_RANGE";
						validationExceptionArgs = new Object[] {"global.displayname.length.max","global.displayname.length.min"};
					}
				}
			break;
			case "global.displayname.length.min":
				if(! isValidPositiveInteger(setting.getValue())) {
					validationExceptionMessage = "INVALID_NO_OF_PREVIOUS_PASSWORD";
					validationExceptionArgs = new Object[] {"global.displayname.length.min"};
				}else {
					pairSetting = settingsList.stream().filter(p -> p.getKey().equals("global.displayname.length.max"))
							.findFirst().orElse(null);
					if(pairSetting !=null && ((Integer.parseInt(setting.getValue())) > (Integer.parseInt(pairSetting.getValue())))) {
						validationExceptionMessage = "INVALID_MIN_RANGE";
						validationExceptionArgs = new Object[] {"global.displayname.length.min","global.displayname.length.max"};
					}
				}
			break;
			// The last pair in the switch follows the same rule; a key with no partner in
			// settingsList is accepted on the positive-integer check alone.
			case "global.name.length.max":
				if(! isValidPositiveInteger(setting.getValue())) {
					validationExceptionMessage = "INVALID_NO_OF_PREVIOUS_PASSWORD";
					validationExceptionArgs = new Object[] {"global.name.length.max"};
				}else {
					pairSetting = settingsList.stream().filter(p -> p.getKey().equals("global.name.length.min"))
							.findFirst().orElse(null);
					if(pairSetting !=null && ((Integer.parseInt(setting.getValue())) < (Integer.parseInt(pairSetting.getValue())))) {
						validationExceptionMessage = "INVALID_MAX_RANGE";
						validationExceptionArgs = new Object[] {"global.name.length.max","global.name.length.min"};
					}
				}
			break;
			case "global.name.length.min":
				if(! isValidPositiveInteger(setting.getValue())) {
					validationExceptionMessage = "INVALID_NO_OF_PREVIOUS_PASSWORD";
					validationExceptionArgs = new Object[] {"global.name.length.min"};
				}else {
					pairSetting = settingsList.stream().filter(p -> p.getKey().equals("global.name.length.max"))
							.findFirst().orElse(null);
					if(pairSetting !=null && ((Integer.parseInt(setting.getValue())) > (Integer.parseInt(pairSetting.getValue())))) {
						validationExceptionMessage = "INVALID_MIN_RANGE";
						validationExceptionArgs = new Object[] {"global.name.length.min","global.name.length.max"};
					}
				}
			break;
		}

		// A failed check throws before settingsList is touched, so a rejected value never reaches
		// the list that updateSettings saves.
		if (validationExceptionArgs.length > 0)
			throw new ApLoginInvalidAttributeValueException(validationExceptionMessage, validationExceptionArgs);

		// The matching entry is removed and added again with the new value, which moves it to the
		// end of the list. It is looked up in settingsList by key, and updateSettings has already
		// confirmed that the key exists in the repository.
		pairSetting = settingsList.stream().filter(p -> p.getKey().equals(setting.getKey())).findFirst().orElse(null);
		settingsList.remove(pairSetting);
		pairSetting.setKey(setting.getKey());
		pairSetting.setValue(setting.getValue());
		settingsList.add(pairSetting);
	}

	/**
	 * An optional leading minus followed by digits; only the upper bound Integer.MAX_VALUE is
	 * compared. BigInteger lets an overlong digit string be compared without overflow; for
	 * example, "2147483648" is rejected rather than failing inside parseInt.
	 */
	private boolean isValidIntegerValue(String settingValue) {
		if (ApLoginUtility.isValid(settingValue, "^[-]?\\d*$")) {
			BigInteger maxInt = BigInteger.valueOf(Integer.MAX_VALUE);
			BigInteger value = new BigInteger(settingValue);
			return value.compareTo(maxInt) <= 0;
		}
		return false;
	}
	
	/**
	 * Accepts a positive integer with no leading zero, up to Integer.MAX_VALUE. For example,
	 * "2147483647" passes, while "2147483648" and "0" fail. Passing this check guarantees that the
	 * later Integer.parseInt calls in validateSettingsField succeed.
	 */
	private boolean isValidPositiveInteger(String settingValue) {
		if (ApLoginUtility.isValid(settingValue, "^[1-9]\\d*$")) {
			BigInteger maxInt = BigInteger.valueOf(Integer.MAX_VALUE);
			BigInteger value = new BigInteger(settingValue);
			return value.compareTo(maxInt) <= 0;
		}
		return false;
	}
	
	/**
	 * Like isValidPositiveInteger, but the first digit may be 0, so "0" and "007" both pass.
	 */
	private boolean isValidNonNegativeInteger(String settingValue) {
		if (ApLoginUtility.isValid(settingValue, "^[0-9]\\d*$")) {
			BigInteger maxInt = BigInteger.valueOf(Integer.MAX_VALUE);
			BigInteger value = new BigInteger(settingValue);
			return value.compareTo(maxInt) <= 0;
		}
		return false;
	}

	/**
	 * The parseInt calls here are safe because isValidPositiveInteger runs first and
	 * short-circuits on failure. For example, with the range 1 to 10, "10" passes and "11" fails.
	 */
	private boolean isValidPositiveIntegerBetweenRange(String settingValue, int minValue, int maxValue) {
		return isValidPositiveInteger(settingValue)
				&& (Integer.parseInt(settingValue) >= minValue && Integer.parseInt(settingValue) <= maxValue);
	}

	/**
	 * Accepts only the six spellings in the pattern, so a value such as "TRUE" matches none of
	 * them and is rejected.
	 */
	private boolean isValidBooleanValue(String settingValue) {
		return ApLoginUtility.isValid(settingValue, "true|True|false|False|0|1");
	}

}
