/*
 * Signals that a requested feature is disabled, carrying a message and an optional cause up to
 * BaseException, with an argument array exposed through getMessageArgs.
 */
package com.galrivio.ap.components.license.exception;

import com.galrivio.ap.global.exception.BaseException;

public class FeatureDisabledException extends BaseException {

	private static final long serialVersionUID = 7073362421881148787L;

	private Object[] messageArgs;

	public Object[] getMessageArgs() {
		return messageArgs;
	}
	
	public FeatureDisabledException(String errorMsg) {
		super(errorMsg);
	}

	public FeatureDisabledException(String errorMsg, Throwable throwable) {
		super(errorMsg, throwable);
	}
}
