package com.galrivio.ap.components.loginmodule.util;

import com.galrivio.ap.components.loginmodule.model.ApLoginGroupsEntity;
import com.galrivio.ap.components.loginmodule.model.ApLoginSettings;
import com.galrivio.ap.components.loginmodule.repository.IApLoginGroupsRepository;
import com.galrivio.ap.components.loginmodule.repository.IApLoginSettingsRepository;
import com.galrivio.ap.components.loginmodule.service.ApLoginGroupService;
import com.galrivio.ap.components.loginmodule.settings.configuration.constant.ApLoginUserConstants;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.apache.commons.validator.routines.UrlValidator;
import org.json.JSONArray;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.oauth2.provider.authentication.OAuth2AuthenticationDetails;
import org.springframework.stereotype.Component;

/**
 * Helpers of the login module: the settings held in memory, value checks, and what the current
 * token and the OpenID claims say.
 */
@Component
public class ApLoginUtility {

	private static final Logger LOG = LoggerFactory.getLogger(ApLoginUtility.class);

	/**
	 * Copy of the settings table, filled at start and on every update of the settings.
	 */
	private static final Map<String, String> SETTINGS = new ConcurrentHashMap<>();

	@Autowired
	private IApLoginSettingsRepository settingsRepository;

	@Autowired
	private IApLoginGroupsRepository groupsRepository;

	@Autowired
	@Lazy
	private ApLoginGroupService groupService;

	@PostConstruct
	public void loadSettings() {
		getSettingsMap(settingsRepository.findAll());
		LOG.info("Loaded {} login settings", SETTINGS.size());
	}

	public static String getSettingValueByKey(String key, String defaultValue) {
		return SETTINGS.getOrDefault(key, defaultValue);
	}

	/**
	 * Puts the given settings into the in-memory copy and returns the copy.
	 */
	public static Map<String, String> getSettingsMap(List<ApLoginSettings> settings) {
		for (ApLoginSettings setting : settings) {
			if (setting.getKey() != null && setting.getValue() != null) {
				SETTINGS.put(setting.getKey(), setting.getValue());
			}
		}
		return SETTINGS;
	}

	/**
	 * True when the whole value matches the regular expression; false for null.
	 */
	public static boolean isValid(String value, String regex) {
		return value != null && Pattern.matches(regex, value);
	}

	/**
	 * The domain of a DN: "cn=users,dc=example,dc=com" gives "example.com".
	 */
	public static StringBuilder getLdapDomainName(String dn) {
		StringBuilder domain = new StringBuilder();
		for (String part : dn.split(",")) {
			String[] pair = part.trim().split("=", 2);
			if (pair.length == 2 && "dc".equalsIgnoreCase(pair[0].trim())) {
				if (domain.length() > 0) {
					domain.append('.');
				}
				domain.append(pair[1].trim());
			}
		}
		return domain;
	}

	/**
	 * An http(s) URL; local host names without a domain are allowed.
	 */
	public static boolean isValidURLFormat(String url) {
		return new UrlValidator(new String[] { "http", "https" }, UrlValidator.ALLOW_LOCAL_URLS).isValid(url);
	}

	/**
	 * An absolute http(s) URI with a host.
	 */
	public static boolean isWellFormedUrl(String url) {
		try {
			URI uri = new URI(url);
			return uri.getHost() != null && ("http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme()));
		} catch (URISyntaxException | NullPointerException e) {
			return false;
		}
	}

	/**
	 * The deployment id to look a user up with. The reserved users' rows carry none, so for them
	 * (as database users) it is null; for everyone else it is the given one.
	 */
	public String checkAndResetDeploymentIdIfSickadminUser(String username, String loginSource, String deploymentId) {
		if (ApLoginUserConstants.DEFAULT_USER_LIST.contains(username)
				&& (loginSource == null || ApLoginUserConstants.AuthProviders.DB.toString().equalsIgnoreCase(loginSource))) {
			return null;
		}
		return deploymentId;
	}

	/**
	 * A claim of the token of the current request (DEPLOYMENTID, LOGINSOURCE, ...), or the default
	 * when there is no such token or claim.
	 */
	public String readExtensionPropertiesFromRequestToken(String key, String defaultValue) {
		Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
		if (authentication != null && authentication.getDetails() instanceof OAuth2AuthenticationDetails) {
			Object decoded = ((OAuth2AuthenticationDetails) authentication.getDetails()).getDecodedDetails();
			if (decoded instanceof Map && ((Map<?, ?>) decoded).get(key) != null) {
				return ((Map<?, ?>) decoded).get(key).toString();
			}
		}
		return defaultValue;
	}

	/**
	 * The roles claim of OpenID user data as "a,b,c"; the claim may be a JSON list or a comma
	 * separated text. Null when there is none.
	 */
	public String getOidcRolesAsCommaDelimitedString(Map<String, String> userData) {
		Object roles = userData == null ? null : userData.get("roles");
		if (roles == null || roles.toString().isBlank()) {
			return null;
		}
		String text = roles.toString().trim();
		if (text.startsWith("[")) {
			JSONArray array = new JSONArray(text);
			return array.toList().stream().map(Object::toString).collect(Collectors.joining(","));
		}
		return text;
	}

	/**
	 * The groups named like the given roles; the default group of outside users when none matches.
	 */
	public Set<ApLoginGroupsEntity> getGroupsForOidcRoles(String commaDelimitedRoles) {
		Set<ApLoginGroupsEntity> groups = new HashSet<>();
		if (commaDelimitedRoles != null) {
			groups.addAll(groupsRepository.findByNameIn(Arrays.stream(commaDelimitedRoles.split(","))
					.map(String::trim).filter(role -> !role.isEmpty()).collect(Collectors.toList())));
		}
		if (groups.isEmpty()) {
			ApLoginGroupsEntity defaultGroup = groupService.getLDAPDefaultGroup();
			if (defaultGroup != null) {
				groups.add(defaultGroup);
			}
		}
		return groups;
	}

	/**
	 * "DB", or the provider with its type, e.g. "LDAP (OpenLDAP)".
	 */
	public String formatAuthProviderTypeForDisplay(String authProvider, String authProviderType) {
		String provider = authProvider == null ? ApLoginUserConstants.AuthProviders.DB.toString() : authProvider.toUpperCase();
		if (authProviderType == null || authProviderType.isBlank() || authProviderType.equalsIgnoreCase(authProvider)) {
			return provider;
		}
		return provider + " (" + authProviderType + ")";
	}
}
