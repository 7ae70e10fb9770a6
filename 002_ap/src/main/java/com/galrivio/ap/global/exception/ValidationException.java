package com.galrivio.ap.global.exception;

/**
 * Unchecked: a validation (e.g. a probe of new settings) failed.
 */
public class ValidationException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ValidationException(String message) {
		super(message);
	}

	public ValidationException(String message, Throwable cause) {
		super(message, cause);
	}
}
