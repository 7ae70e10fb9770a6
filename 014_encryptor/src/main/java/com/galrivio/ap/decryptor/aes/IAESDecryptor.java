package com.galrivio.ap.decryptor.aes;

/**
 * Bean type of the AES decryptor (counterpart of AESEncryptor); no caller uses a member yet.
 */
public interface IAESDecryptor {
}
