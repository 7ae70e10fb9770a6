/*
 * Runs once when Spring builds this service. It reads four JVM system properties: a key directory,
 * the text to encrypt, whether keys already exist, and the key type. If asked, it has
 * RSAKeyGenerator write a fresh key set into that directory, then hands the text and the same
 * directory path to RSAStringEncryptor. A separate helper returns a SHA-256 digest.
 */
package com.galrivio.ap.encryptor.configuration;

import com.google.common.hash.Hashing;
import com.galrivio.ap.encryptor.core.Constants;
import com.galrivio.ap.encryptor.core.RSAKeyGenerator;
import com.galrivio.ap.encryptor.core.RSAStringEncryptor;
import com.galrivio.ap.encryptor.exception.EncryptionException;
import com.galrivio.ap.encryptor.exception.KeyGeneratorException;

import java.io.File;
import java.nio.charset.StandardCharsets;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Class to execute encryption of inputs based on input parameters.
 * 
 */
@Service
public class EncryptionExecutor {

	public static final Logger LOG = LoggerFactory
			.getLogger(EncryptionExecutor.class);

	@Autowired
	RSAKeyGenerator keyGenerator;

	@Autowired
	RSAStringEncryptor encryptor;

	@PostConstruct
	public void startEncryption() {

		String keyFilePath = System.getProperty(Constants.KEY_FILE_PATH);

		String dataToEncrypt = System.getProperty(Constants.STRING_TO_ENCRYPT);

		String isKeyExistString = System.getProperty(Constants.IS_KEY_EXIST);

		String keyType = System.getProperty(Constants.KEY_TYPE);

		// Only the exact, case-sensitive string "true" counts; "TRUE", "yes" or a missing property
		// all lead to new keys being generated.
		boolean isKeyExist = isKeyExistString != null
				&& isKeyExistString.equals("true");

		// Without a directory the method returns at once, so neither keys nor encryption happen,
		// even if data was supplied.
		if (keyFilePath == null || keyFilePath.isEmpty()) {
			if (LOG.isWarnEnabled()) {
				LOG.warn("File path to Generate RSA keys is empty or null. So not generating keys for the Product.");
			}
			return;
		} else {

			File dir = new File(keyFilePath);
			if (!dir.exists()) {
				dir.mkdirs();
			}

			if (!isKeyExist) {
				try {
					keyGenerator.generateRSAKeyPair(keyFilePath);
				} catch (KeyGeneratorException e) {

					if (LOG.isErrorEnabled()) {
						LOG.error("RSA Keys cannot be created.", e);
					}
					System.out
							.println("RSA Keys cannot be created. Refer to logs for more information.");
				}
			}

			if (dataToEncrypt == null || dataToEncrypt.isEmpty()) {
				if (LOG.isWarnEnabled()) {
					LOG.warn("No data passed for encryption. Refer javadocs for correct syntax");
				}
				return;
			} else {
				try {
					// Compared ignoring case, so "key" or "KEY" picks rsaEncrypt; any other value,
					// including a missing property, takes the PEM-key path.
					if ("key".equalsIgnoreCase(keyType)) {
						encryptor.rsaEncrypt(dataToEncrypt, keyFilePath);
					} else {
						encryptor.encryptUsingPEMKey(dataToEncrypt, keyFilePath);
					}
				} catch (EncryptionException e) {
					if (LOG.isInfoEnabled()) {
						LOG.info("RSA Keys cannot be created.", e);
					}
					System.out
							.println("RSA Keys cannot be created. Refer to logs for more information.");
				}
			}
		}

	}

	/**
	 * Hashes the UTF-8 bytes; String.valueOf calls Guava's HashCode.toString, so "abc" yields a
	 * 64-character lowercase hex string.
	 */
	public String encryptViaSHA256(String password) {
		return String.valueOf(Hashing.sha256().hashString(password,
				StandardCharsets.UTF_8));
	}

}
