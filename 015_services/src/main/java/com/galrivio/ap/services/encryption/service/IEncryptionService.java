package com.galrivio.ap.services.encryption.service;

/**
 * Encrypts text with the platform key pair.
 */
public interface IEncryptionService {

	/**
	 * @param data the text
	 * @return Base64 of the RSA blocks of the text, encrypted with the platform public PEM key
	 */
	String encryptTextUsingPlatformKey(String data);
}
