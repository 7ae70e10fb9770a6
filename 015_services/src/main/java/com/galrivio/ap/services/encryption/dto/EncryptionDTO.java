package com.galrivio.ap.services.encryption.dto;

/**
 * Request body of POST /api/v1/encrypt/pemkey: the text and the PEM public key file to encrypt it with.
 */
public class EncryptionDTO {

	private String data;

	private String keyFilePath;

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	public String getKeyFilePath() {
		return keyFilePath;
	}

	public void setKeyFilePath(String keyFilePath) {
		this.keyFilePath = keyFilePath;
	}
}
