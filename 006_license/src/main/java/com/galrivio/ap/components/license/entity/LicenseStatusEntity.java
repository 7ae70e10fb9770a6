package com.galrivio.ap.components.license.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * Licence status row, one per licence key. encryptedData holds the RSA-encrypted JSON written by
 * LicenseValidationService (expiry status, last refresh time and zone).
 */
@Entity
@Table(name = "license_status")
public class LicenseStatusEntity {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "id")
	private Integer id;

	@Column(name = "license_key", nullable = false, unique = true)
	private String licenseKey;

	@Column(name = "encrypted_data", columnDefinition = "TEXT")
	private String encryptedData;

	public LicenseStatusEntity() {
	}

	public LicenseStatusEntity(String licenseKey, String encryptedData) {
		this.licenseKey = licenseKey;
		this.encryptedData = encryptedData;
	}

	public String getEncryptedData() {
		return encryptedData;
	}

	public void setEncryptedData(String encryptedData) {
		this.encryptedData = encryptedData;
	}
}
