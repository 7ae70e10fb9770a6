package com.galrivio.ap.components.loginmodule.settings.security;

import com.galrivio.ap.components.loginmodule.model.ApLoginGroupsEntity;
import com.galrivio.ap.components.loginmodule.model.ApLoginLdapSettings;
import com.galrivio.ap.components.loginmodule.model.ApLoginUserProfileEntity;
import com.galrivio.ap.components.loginmodule.repository.IApLoginUserProfileRepository;
import com.galrivio.ap.components.loginmodule.service.ApLoginGroupService;
import com.galrivio.ap.components.loginmodule.service.IApLoginSettingsService;
import com.galrivio.ap.components.loginmodule.settings.errors.ApLoginBadCredentialsException;
import com.galrivio.ap.components.loginmodule.util.ApLoginUtility;

import java.io.IOException;
import java.time.Instant;
import java.util.HashSet;
import java.util.Set;

import javax.management.InvalidAttributeValueException;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.configuration2.ex.ConfigurationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.core.env.Environment;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.security.oauth2.common.exceptions.OAuth2Exception;
import org.springframework.stereotype.Component;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * Signs directory users in against the LDAP server of ldap.config and keeps their local profile
 * (login source ldap) in step: created in the LDAP default group on the first login, password hash
 * and last login time updated on every login.
 */
@Component
public class LDAPUserDetailsMapper {

	private static final Logger LOG = LoggerFactory.getLogger(LDAPUserDetailsMapper.class);

	private static final String LOGIN_SOURCE = "ldap";

	@Autowired
	private IApLoginUserProfileRepository userRepository;

	@Autowired
	private IApLoginSettingsService settingsService;

	@Autowired
	@Lazy
	private ApLoginGroupService groupService;

	@Autowired
	private PasswordEncoder passwordEncoder;

	@Autowired
	private ApLoginUtility util;

	@Autowired
	private HttpServletRequest request;

	@Autowired
	private Environment env;

	/**
	 * Binds to the directory as the user (Active Directory: {@code username@domain}; OpenLDAP: the
	 * entry {@code uid=username} below ldap.dn, unless a full entry name is given), then creates or
	 * updates the local profile.
	 *
	 * @throws ApLoginBadCredentialsException when the directory refuses the name or password
	 */
	public ApLoginUserProfileEntity mapUserFromLdap(String username, String password) {
		boolean valid = false;
		try {
			ApLoginLdapSettings settings = settingsService.getLdapSettings();
			settings.setLdapUsername("OpenLDAP".equalsIgnoreCase(settings.getLdapProvider()) && !username.contains("=")
					? "uid=" + username : username);
			settings.setLdapPassword(password);
			valid = settingsService.verifyLdapSettings(settings);
		} catch (IOException | ConfigurationException | InvalidAttributeValueException e) {
			LOG.error("LDAP login of {} failed: {}", username, e.getMessage());
		}
		if (!valid) {
			throw new ApLoginBadCredentialsException("INVALID_CREDENTIALS");
		}
		String deploymentId = util.checkAndResetDeploymentIdIfSickadminUser(username, LOGIN_SOURCE,
				(String) request.getAttribute("deployment-id"));
		ApLoginUserProfileEntity user = userRepository.findByUsernameAndDeploymentIdAndLoginSource(username,
				deploymentId, LOGIN_SOURCE);
		if (user == null) {
			user = new ApLoginUserProfileEntity();
			user.setUsername(username);
			user.setPasswordResetRequired(Boolean.FALSE);
			user.setDeploymentId(deploymentId);
			user.setLoginSource(LOGIN_SOURCE);
			Set<ApLoginGroupsEntity> groups = new HashSet<>();
			ApLoginGroupsEntity defaultGroup = groupService.getLDAPDefaultGroup();
			if (defaultGroup != null) {
				groups.add(defaultGroup);
			}
			user.setGroups(groups);
			LOG.info("Creating LDAP user {}", username);
		}
		user.setPassword(passwordEncoder.encode(password));
		user.setLastLoggedInTime(Instant.now());
		return userRepository.saveAndFlush(user);
	}

	/**
	 * Called for every refused token request. In LDAP mode it records the refused directory login;
	 * the local profile stays as it is, since the directory decides on every login.
	 */
	public void logLdapAuthenticationFailure(OAuth2Exception exception) {
		if (!LOGIN_SOURCE.equalsIgnoreCase(env.getProperty("auth.provider"))) {
			return;
		}
		ServletRequestAttributes attributes = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
		String username = attributes == null ? null : attributes.getRequest().getParameter("username");
		LOG.info("LDAP login of {} refused: {}", username, exception.getMessage());
	}
}
