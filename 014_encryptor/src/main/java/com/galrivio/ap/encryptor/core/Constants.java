/*
 * Shared names for the encryptor: the system property keys EncryptionExecutor reads, the file
 * names RSAKeyGenerator writes into the key directory, and the algorithm strings passed to the JCA
 * factories.
 */
package com.galrivio.ap.encryptor.core;

public class Constants {

	public static final String KEY_FILE_PATH = "keyFilePath";
	public static final String STRING_TO_ENCRYPT = "stringToEncrypt";
	public static final String IS_KEY_EXIST = "isKeyExist";
	public static final String RSA_INSTANCE = "RSA";
	public static final String PUBLIC_KEY_FILE_NAME = "public.key";
	public static final String PRIVATE_KEY_FILE_NAME = "private.key";
	public static final String ENCRYPTED_STRING_FILE_NAME = "EncryptedString.txt";
	public static final int DEFAULT_CHUNK_SIZE = 10;
	public static final String SIGNATURE_ALGO = "SHA1withRSA";
	public static final String PUBLIC_PEM_FILE_NAME = "public.pem";
	public static final String PRIVATE_PEM_FILE_NAME = "private.pem";
	public static final Integer CHUNK_SIZE = 16;
	public static final String CHARACTER_SET = "UTF-8";
	/**
	 * Passed to KeyPairGenerator.initialize, so each generated RSA modulus is 2048 bits; changing
	 * it changes every key written afterwards.
	 */
	public static final Integer KEY_SIZE = 2048;
	public static final String KEY_TYPE = "keyType";
	public static final String AES = "AES";
	public static final String AES_KEY_GENERATOR_WITH_PASSWORD = "PBKDF2WithHmacSHA256";
	public static final String AES_ENCRYPTION_ALGORITHM_INSTANCE = "AES/CBC/PKCS5Padding";
        
}
