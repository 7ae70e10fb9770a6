package com.galrivio.ap.services.decryption.service;

/**
 * Decrypts what {@code IEncryptionService} encrypts with the platform key pair.
 */
public interface IDecryptionService {

	/**
	 * @param encrypted Base64 of RSA blocks encrypted with the platform public PEM key
	 * @return the plain text
	 */
	String decryptTextUsingPlatformKeys(String encrypted);
}
