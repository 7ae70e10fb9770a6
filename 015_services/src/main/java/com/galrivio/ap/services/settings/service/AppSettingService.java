package com.galrivio.ap.services.settings.service;

import com.galrivio.bip.components.i18nl10n.exception.ApI18nL10NInvalidDataException;

import java.util.Locale;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

/**
 * Looks messages up in the service's message file ({@code messages.properties} and its locale
 * variants). All categories share that one file.
 */
@Service
public class AppSettingService implements IAppSettingService {

	@Autowired
	private MessageSource messageSource;

	@Override
	public String getLocaleMessage(String locale, String category, String subCategory, String key)
			throws ApI18nL10NInvalidDataException {
		Locale parsed;
		try {
			parsed = StringUtils.hasText(locale) ? StringUtils.parseLocale(locale) : Locale.getDefault();
		} catch (IllegalArgumentException e) {
			throw new ApI18nL10NInvalidDataException("Invalid locale: " + locale, e);
		}
		return messageSource.getMessage(key, null, key, parsed);
	}
}
