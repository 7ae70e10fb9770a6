package com.galrivio.ap.components.license.exception;

import com.galrivio.ap.global.exception.BaseException;

/**
 * Raised when a licence is missing, refused or cannot be stored. The message is a message key;
 * the optional arguments fill it, e.g. the name of a backup file that could not be restored.
 */
public class LicenseValidationException extends BaseException {

	private static final long serialVersionUID = -2412096372391583327L;

	private final Object[] messageArgs;

	public Object[] getMessageArgs() {
		return messageArgs;
	}

	public LicenseValidationException(String errorMsg, Object... messageArgs) {
		super(errorMsg);
		this.messageArgs = messageArgs;
	}
}
