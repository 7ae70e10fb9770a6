package com.galrivio.ap.decryptor.aes;

/**
 * AES decryptor bean (counterpart of AESEncryptor); no caller uses a member yet.
 */
public class AESDecryptor implements IAESDecryptor {
}
