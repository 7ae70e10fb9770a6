/*
 * Unchecked exception holding only a message; methods may throw it without a throws clause.
 */
package com.galrivio.ap.dataacquisitionandcontrol.api.core.exception;

public class NotAnnotatedPrototypeException extends RuntimeException {
	
	private static final long serialVersionUID = 1L;
	
	public NotAnnotatedPrototypeException(String message) {
		super(message);
	}
}
