-- Licence status rows (LicenseStatusEntity), one per licence key. Run on every start, so it only
-- creates what is missing.
CREATE TABLE IF NOT EXISTS license_status (
    id INT NOT NULL AUTO_INCREMENT,
    license_key VARCHAR(255) NOT NULL,
    encrypted_data TEXT,
    PRIMARY KEY (id),
    UNIQUE KEY uk_license_status_license_key (license_key)
);
