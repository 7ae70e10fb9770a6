package com.galrivio.ap.encryptor.core;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

/**
 * Reads the PEM key files that {@link PemFile} writes and encrypts one RSA block.
 */
public final class RSA {

	private RSA() {
	}

	/**
	 * @param pemPath     the PEM file: a classpath resource (e.g. "/bip-service-keys/public.pem") or a file path
	 * @param isClasspath whether pemPath is a classpath resource
	 * @return the public key
	 */
	public static RSAPublicKey getPublicKey(String pemPath, boolean isClasspath) throws IOException, GeneralSecurityException {
		return (RSAPublicKey) KeyFactory.getInstance(Constants.RSA_INSTANCE)
				.generatePublic(new X509EncodedKeySpec(readPem(pemPath, isClasspath)));
	}

	/**
	 * @param pemPath     the PEM file of a private key, as for {@link #getPublicKey(String, boolean)}
	 * @param isClasspath whether pemPath is a classpath resource
	 * @return the private key
	 */
	public static RSAPrivateKey getPrivateKey(String pemPath, boolean isClasspath) throws IOException, GeneralSecurityException {
		return (RSAPrivateKey) KeyFactory.getInstance(Constants.RSA_INSTANCE)
				.generatePrivate(new PKCS8EncodedKeySpec(readPem(pemPath, isClasspath)));
	}

	/**
	 * Encrypts the UTF-8 bytes of the text into one RSA block; the text must fit into a block
	 * (at most 245 bytes for a 2048-bit key).
	 */
	public static byte[] encryptToByteArr(String str, RSAPublicKey publicKey) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance(Constants.RSA_INSTANCE);
		cipher.init(Cipher.ENCRYPT_MODE, publicKey);
		return cipher.doFinal(str.getBytes(StandardCharsets.UTF_8));
	}

	private static byte[] readPem(String pemPath, boolean isClasspath) throws IOException, GeneralSecurityException {
		String pem;
		try (InputStream in = isClasspath ? RSA.class.getResourceAsStream(pemPath) : new FileInputStream(pemPath)) {
			if (in == null) {
				throw new FileNotFoundException("Key not found on the classpath: " + pemPath);
			}
			pem = new String(in.readAllBytes(), StandardCharsets.US_ASCII);
		}
		try {
			return Base64.getMimeDecoder().decode(pem.replaceAll("-----[^-]*-----", ""));
		} catch (IllegalArgumentException e) {
			throw new InvalidKeySpecException("Not a PEM key: " + pemPath, e);
		}
	}
}
