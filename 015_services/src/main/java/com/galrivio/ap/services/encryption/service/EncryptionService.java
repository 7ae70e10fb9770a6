package com.galrivio.ap.services.encryption.service;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

import com.galrivio.ap.encryptor.core.RSAStringEncryptor;

/**
 * Encrypts text and files with RSA PEM public keys: a given key file, the platform key or the
 * product key. Long texts are encrypted in chunks; the result is Base64 of the joined RSA blocks
 * (see RSAStringEncryptor.encryptLongStringUsingPEMKey). The platform and product keys are
 * classpath resources.
 */
@Service
public class EncryptionService implements IEncryptionService {

	private static final Logger LOG = LoggerFactory.getLogger(EncryptionService.class);

	private final RSAStringEncryptor encryptor = new RSAStringEncryptor();

	private static final String PLATFORM_PUBLIC_KEY = "/bip-service-keys/public.pem";

	private static final String PRODUCT_PUBLIC_KEY = "/product-keys/public.pem";

	/**
	 * @param data        the text
	 * @param keyFilePath the PEM public key file on this machine
	 * @return the encrypted text
	 * @throws com.galrivio.ap.encryptor.exception.EncryptionException when the key file is missing or no RSA public key
	 */
	public String encryptTextUsingPEMKey(String data, String keyFilePath) {
		LOG.debug("Encrypting text with the PEM key {}", keyFilePath);
		return encryptor.encryptUsingPEMPublicKey(data, keyFilePath, false);
	}

	@Override
	public String encryptTextUsingPlatformKey(String data) {
		return encryptTextUsingPlatformPEMKey(data);
	}

	public String encryptTextUsingPlatformPEMKey(String data) {
		return encryptor.encryptUsingPEMPublicKey(data, PLATFORM_PUBLIC_KEY, true);
	}

	public String encryptTextUsingProductPEMKey(String data) {
		return encryptor.encryptUsingPEMPublicKey(data, PRODUCT_PUBLIC_KEY, true);
	}

	/**
	 * @param filePath a text file on this machine
	 * @return its content encrypted with the platform key
	 */
	public String encryptFileUsingPlatformPEMKey(String filePath) {
		return encryptor.encryptFileUsingPEMKey(filePath, PLATFORM_PUBLIC_KEY);
	}

	public String encryptFileUsingProductPEMKey(String filePath) {
		return encryptor.encryptFileUsingPEMKey(filePath, PRODUCT_PUBLIC_KEY);
	}
}
