package com.galrivio.ap.services.decryption.service;

import java.io.IOException;
import java.security.GeneralSecurityException;

import org.springframework.stereotype.Service;

import com.galrivio.ap.decryptor.rsa.RSADecryptor;
import com.galrivio.ap.encryptor.core.RSA;
import com.galrivio.ap.encryptor.exception.EncryptionException;

/**
 * Decrypts with the platform private PEM key (classpath resource).
 */
@Service
public class DecryptionService implements IDecryptionService {

	private static final String PLATFORM_PRIVATE_KEY = "/bip-service-keys/private.pem";

	/**
	 * @throws EncryptionException when the key cannot be read or the text is no ciphertext of the platform key
	 */
	@Override
	public String decryptTextUsingPlatformKeys(String encrypted) {
		try {
			return RSADecryptor.decrypt(encrypted, RSA.getPrivateKey(PLATFORM_PRIVATE_KEY, true));
		} catch (IOException | GeneralSecurityException e) {
			throw new EncryptionException("Error reading the platform private key " + PLATFORM_PRIVATE_KEY, e);
		}
	}
}
