package com.galrivio.ap.dataacquisitionandcontrol.api.core.exception;

/**
 * Unchecked, so callers need not declare it; it carries only a message.
 */
public class NotAnnotatedPrototpeException extends RuntimeException {
	
	private static final long serialVersionUID = 1L;
	
	public NotAnnotatedPrototpeException(String message) {
		super(message);
	}
}
