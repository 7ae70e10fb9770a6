/*
 * Looks up one preference value of the currently authenticated user with a single JDBC query,
 * joining preferences to user profiles by user name. The user is taken from the Spring Security
 * context of the calling thread, so a value is found only while an authentication is set there.
 */
package com.galrivio.ap.services.loginmodule.controller.service;

import java.util.List;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;

/**
 * Reads user preferences from the login module's table {@code ap_login_user_preference}.
 */
@Service
public class UserPreferenceService implements IUserPreferenceService {

	/**
	 * The two placeholders are bound in order: the user name first, then the preference key.
	 */
	private static final String SELECT_PREFERENCE = "SELECT p.preference_value FROM ap_login_user_preference p"
			+ " JOIN ap_login_user_profile u ON u.id = p.user_id WHERE u.username = ? AND p.preference_key = ?";

	private final JdbcTemplate jdbcTemplate;

	@Autowired
	public UserPreferenceService(@Qualifier("loginModuleComponentDataSource") DataSource dataSource) {
		this.jdbcTemplate = new JdbcTemplate(dataSource);
	}

	@Override
	public String getTableUserPreference(String settingName) {
		Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
		// With no authentication there is no user name to bind, so null is returned without
		// querying.
		if (authentication == null) {
			return null;
		}
		List<String> values = jdbcTemplate.queryForList(SELECT_PREFERENCE, String.class, authentication.getName(),
				settingName);
		// queryForList returns an empty list instead of throwing when nothing matches. When
		// several rows match, the first row the database returns is used.
		return values.isEmpty() ? null : values.get(0);
	}
}
