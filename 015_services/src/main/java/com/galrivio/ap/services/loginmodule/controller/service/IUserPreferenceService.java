package com.galrivio.ap.services.loginmodule.controller.service;

/**
 * Preferences of the logged-in user.
 */
public interface IUserPreferenceService {

	/**
	 * The logged-in user's preference {@code settingName} (for {@code mypreferencesetting} a JSON
	 * object with {@code dateFormat}, {@code timeFormat} and {@code localeValue}), or null when the
	 * user has none.
	 */
	String getTableUserPreference(String settingName);
}
