package com.galrivio.ap.services.settings.service;

import com.galrivio.bip.components.i18nl10n.exception.ApI18nL10NInvalidDataException;

/**
 * Application settings: localized messages.
 */
public interface IAppSettingService {

	/**
	 * The message of {@code key} in {@code locale} (e.g. {@code en_US}; null for the default); the
	 * key itself when no message is known.
	 *
	 * @param category    message category (may be null)
	 * @param subCategory message sub-category (may be null)
	 * @throws ApI18nL10NInvalidDataException when the locale is malformed
	 */
	String getLocaleMessage(String locale, String category, String subCategory, String key)
			throws ApI18nL10NInvalidDataException;
}
