package com.galrivio.ap.decryptor.rsa;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.interfaces.RSAKey;
import java.security.spec.RSAPrivateKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Component;

import com.galrivio.ap.encryptor.core.Constants;
import com.galrivio.ap.encryptor.exception.EncryptionException;

/**
 * Counterpart of RSAStringEncryptor's key-file methods: decrypts with the platform private key
 * read from the classpath resource {@code /bip-service-keys/private.key} (modulus and private
 * exponent as RSAKeyGenerator writes them). Primary, because the web services also declare it as
 * an IRSADecryptor bean and the licence module injects this class. The input is Base64 of one or more RSA blocks, each
 * as long as the key modulus; the decrypted blocks are joined and read as UTF-8.
 */
@Component
@Primary
public class RSADecryptor implements IRSADecryptor {

	private static final Logger LOG = LoggerFactory.getLogger(RSADecryptor.class);

	private static final String PRIVATE_KEY_RESOURCE = "/bip-service-keys/" + Constants.PRIVATE_KEY_FILE_NAME;

	/** Single-block value, as the encryptor CLI writes with keyType=key. */
	@Override
	public String rsaDecrypt(String encrypted) {
		return rsaDecrypt(encrypted, false);
	}

	/**
	 * @param isChunked true for the output of {@code RSAStringEncryptor.rsaEncrypt(String)}; a single
	 *                  block is read the same way, so both forms are accepted either way
	 */
	@Override
	public String rsaDecrypt(String encrypted, boolean isChunked) {
		return decrypt(encrypted, readPrivateKey());
	}

	/**
	 * Decrypts Base64 of concatenated RSA blocks with the given private key.
	 *
	 * @throws EncryptionException when the text is no such ciphertext or the key does not match
	 */
	public static String decrypt(String encrypted, PrivateKey privateKey) {
		try {
			byte[] data = Base64.getDecoder().decode(encrypted.trim());
			int blockSize = (((RSAKey) privateKey).getModulus().bitLength() + 7) / 8;
			if (data.length == 0 || data.length % blockSize != 0) {
				throw new EncryptionException("Encrypted data is not a whole number of RSA blocks of " + blockSize + " bytes");
			}
			Cipher cipher = Cipher.getInstance(Constants.RSA_INSTANCE);
			cipher.init(Cipher.DECRYPT_MODE, privateKey);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			for (int i = 0; i < data.length; i += blockSize) {
				out.writeBytes(cipher.doFinal(data, i, blockSize));
			}
			return new String(out.toByteArray(), StandardCharsets.UTF_8);
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			LOG.error("Error decrypting data: {}", e.getMessage());
			throw new EncryptionException("Error decrypting data", e);
		}
	}

	private PrivateKey readPrivateKey() {
		try (InputStream in = RSADecryptor.class.getResourceAsStream(PRIVATE_KEY_RESOURCE)) {
			if (in == null) {
				throw new EncryptionException("Private key not found on the classpath: " + PRIVATE_KEY_RESOURCE);
			}
			try (ObjectInputStream oin = new ObjectInputStream(new BufferedInputStream(in))) {
				BigInteger modulus = (BigInteger) oin.readObject();
				BigInteger exponent = (BigInteger) oin.readObject();
				return KeyFactory.getInstance(Constants.RSA_INSTANCE)
						.generatePrivate(new RSAPrivateKeySpec(modulus, exponent));
			}
		} catch (IOException | ClassNotFoundException | GeneralSecurityException e) {
			throw new EncryptionException("Error reading the private key " + PRIVATE_KEY_RESOURCE, e);
		}
	}
}
