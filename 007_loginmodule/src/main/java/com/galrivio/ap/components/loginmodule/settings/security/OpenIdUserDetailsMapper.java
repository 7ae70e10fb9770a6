package com.galrivio.ap.components.loginmodule.settings.security;

import com.galrivio.ap.components.loginmodule.model.ApLoginUserProfileEntity;
import com.galrivio.ap.components.loginmodule.repository.IApLoginUserProfileRepository;

import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Component;

/**
 * Keeps the local profile of an OpenID Connect user (login source openid) in step with the claims
 * of its id_token. The groups follow from the roles claim when the API token is issued.
 */
@Component
public class OpenIdUserDetailsMapper {

	private static final Logger LOG = LoggerFactory.getLogger(OpenIdUserDetailsMapper.class);

	private static final String LOGIN_SOURCE = "openid";

	@Autowired
	private IApLoginUserProfileRepository userRepository;

	@Autowired
	private PasswordEncoder passwordEncoder;

	@Autowired
	private HttpServletRequest request;

	/**
	 * Creates the user named by preferred_username (or email) if it is missing, and sets its first
	 * name, last name and e-mail from given_name, family_name and email.
	 *
	 * @param claims the claims of the verified id_token
	 * @return the saved profile
	 */
	public ApLoginUserProfileEntity createUserFromOpenIdToken(Map<String, String> claims) {
		// The values may be JSON lists or numbers, so they are read as objects.
		Map<String, ?> values = claims;
		String username = text(values.get("preferred_username"));
		if (username == null) {
			username = text(values.get("email"));
		}
		ApLoginUserProfileEntity user = userRepository.findByUsernameAndLoginSource(username, LOGIN_SOURCE);
		if (user == null) {
			user = new ApLoginUserProfileEntity();
			user.setUsername(username);
			// OpenID users never log in with a password; a random one keeps the column filled.
			user.setPassword(passwordEncoder.encode(UUID.randomUUID().toString()));
			user.setPasswordResetRequired(Boolean.FALSE);
			user.setDeploymentId((String) request.getAttribute("deployment-id"));
			user.setLoginSource(LOGIN_SOURCE);
			LOG.info("Creating OpenID user {}", username);
		}
		user.setFirstName(text(values.get("given_name")));
		user.setLastName(text(values.get("family_name")));
		user.setEmail(text(values.get("email")));
		return userRepository.saveAndFlush(user);
	}

	private static String text(Object value) {
		return value == null ? null : value.toString();
	}
}
