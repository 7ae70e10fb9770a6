package com.galrivio.ap.encryptor.exception;

/**
 * Unchecked: generating or saving an RSA key pair failed.
 */
public class KeyGeneratorException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public KeyGeneratorException(String message, Throwable cause) {
		super(message, cause);
	}
}
