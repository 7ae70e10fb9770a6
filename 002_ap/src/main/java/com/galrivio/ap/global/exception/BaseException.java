package com.galrivio.ap.global.exception;

/**
 * Base of the platform's checked exceptions; carries a message (often a message key) and an optional cause.
 */
public class BaseException extends Exception {

	private static final long serialVersionUID = 1L;

	public BaseException(String message) {
		super(message);
	}

	public BaseException(String message, Throwable cause) {
		super(message, cause);
	}
}
