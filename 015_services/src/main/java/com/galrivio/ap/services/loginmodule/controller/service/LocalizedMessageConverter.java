/*
 * Resolves a message key to text by asking the application settings service, retrying with the
 * default locale when that service rejects the request, and finally returning the key itself. The
 * only state is the injected settings service.
 */
package com.galrivio.ap.services.loginmodule.controller.service;

import com.galrivio.ap.services.settings.service.IAppSettingService;
import com.galrivio.bip.components.i18nl10n.exception.ApI18nL10NInvalidDataException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

/**
 * Looks messages up through the application settings' message file; a malformed locale falls back
 * to the default one.
 */
@Service
public class LocalizedMessageConverter implements ILocalizedMessageConverter {

    private static final Logger LOG = LoggerFactory.getLogger(LocalizedMessageConverter.class);

    @Autowired
    private IAppSettingService appSettingService;

    @Override
    public String getLocalizedMessage(String locale, String key, String category) {
        // Both an empty and a whitespace-only category become null, so the settings service gets
        // the same value for either.
        String messageCategory = StringUtils.hasText(category) ? category : null;
        try {
            return appSettingService.getLocaleMessage(locale, messageCategory, null, key);
        } catch (ApI18nL10NInvalidDataException e) {
            LOG.warn("{}; using the default locale", e.getMessage());
            try {
                // This retry runs only for ApI18nL10NInvalidDataException; any other exception
                // from the first lookup reaches the caller unchanged.
                return appSettingService.getLocaleMessage(null, messageCategory, null, key);
            } catch (ApI18nL10NInvalidDataException ex) {
                // Returning the key rather than throwing gives the caller displayable text even
                // when both lookups fail.
                return key;
            }
        }
    }
}
