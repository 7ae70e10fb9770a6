package com.galrivio.ap.decryptor.rsa;

/**
 * Decrypts what the encryptor's RSA methods produce with the platform key pair.
 */
public interface IRSADecryptor {

	/** Decrypts a value encrypted with the platform public key (see {@link RSADecryptor}). */
	String rsaDecrypt(String encrypted);

	/** Decrypts a value, chunked (several RSA blocks) or not. */
	String rsaDecrypt(String encrypted, boolean isChunked);
}
