/*
 * Encrypts a string with AES in CBC mode with PKCS5 padding, using a caller-supplied key and IV,
 * and returns the ciphertext as standard Base64 text. Any cryptographic failure is logged and
 * rethrown as an unchecked EncryptionException.
 */
package com.galrivio.ap.encryptor.core;

import com.galrivio.ap.encryptor.exception.EncryptionException;

import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class AESEncryptor {
	
	public static final Logger LOG = LoggerFactory
			.getLogger(AESEncryptor.class);
	
	public final String aesEncrypt(String data,SecretKey secretKey,IvParameterSpec iv){
		
        Cipher cipher;
		try {
			cipher = Cipher.getInstance(Constants.AES_ENCRYPTION_ALGORITHM_INSTANCE);
			cipher.init(Cipher.ENCRYPT_MODE, secretKey, iv);
			// getBytes() uses the platform default charset, so the same string can encrypt to
			// different bytes on JVMs with different defaults.
			return Base64.getEncoder().encodeToString(cipher.doFinal(data.getBytes()));
		} catch (GeneralSecurityException e) {
			if (LOG.isErrorEnabled()) {
				LOG.error("Error encrypting String.", e);
			}
			throw new EncryptionException("Error encrypting data", e);
		}        
	}
}
