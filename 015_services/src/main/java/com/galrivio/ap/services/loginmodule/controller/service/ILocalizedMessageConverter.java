package com.galrivio.ap.services.loginmodule.controller.service;

/**
 * Turns a message key into the text for a locale.
 */
public interface ILocalizedMessageConverter {

    /**
     * @param locale   e.g. en_US; null or empty for the default locale
     * @param key      message key
     * @param category message category; null or empty for the default one
     * @return the localized text, or the key when there is none
     */
    String getLocalizedMessage(String locale, String key, String category);
}
