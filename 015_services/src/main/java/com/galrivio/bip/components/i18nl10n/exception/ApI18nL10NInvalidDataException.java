package com.galrivio.bip.components.i18nl10n.exception;

/**
 * Raised when a localized message is asked for with invalid data, e.g. a malformed locale.
 */
public class ApI18nL10NInvalidDataException extends Exception {

	private static final long serialVersionUID = 1L;

	public ApI18nL10NInvalidDataException(String message, Throwable cause) {
		super(message, cause);
	}
}
