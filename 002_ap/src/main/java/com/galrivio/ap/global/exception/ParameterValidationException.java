package com.galrivio.ap.global.exception;

/**
 * A parameter handed in by a caller is not valid.
 */
public class ParameterValidationException extends BaseException {

	private static final long serialVersionUID = 1L;

	public ParameterValidationException(String message) {
		super(message);
	}
}
