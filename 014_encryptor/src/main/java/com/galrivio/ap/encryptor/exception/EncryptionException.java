package com.galrivio.ap.encryptor.exception;

/**
 * Unchecked: encrypting or decrypting data failed (key not readable, cipher error, file not found).
 */
public class EncryptionException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public EncryptionException(String message) {
		super(message);
	}

	public EncryptionException(String message, Throwable cause) {
		super(message, cause);
	}
}
