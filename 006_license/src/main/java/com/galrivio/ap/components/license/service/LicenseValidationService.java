/*
 * Cross-checks the loaded license against an RSA-encrypted status record kept per license key in
 * the repository, to catch an expired license or a system clock that was set back. When
 * wibu.enabled is true, it only asks APLicense to initialize that path and leaves the record
 * alone. Otherwise each check reads the stored record, may mark the license invalid and expired in
 * APLicense, and saves a fresh record with the current time. verifyLicense runs the same check and
 * turns any exception into false.
 */
package com.galrivio.ap.components.license.service;

import com.galrivio.ap.components.license.APLicense;
import com.galrivio.ap.components.license.License;
import com.galrivio.ap.components.license.entity.LicenseStatusEntity;
import com.galrivio.ap.components.license.repository.ILicenseRepository;
import com.galrivio.ap.decryptor.rsa.RSADecryptor;
import com.galrivio.ap.encryptor.core.RSAStringEncryptor;

import de.sick.appstudio.license.LicenseChecker;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;

import javax.annotation.PostConstruct;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Service;

@Service
public class LicenseValidationService {

    private static final Logger LOG = LoggerFactory.getLogger(LicenseValidationService.class);

    @Autowired
    private ILicenseRepository licenseRepository;

    @Autowired
    private APLicense apLicense;

    @Autowired
    private RSADecryptor decryptor;

    @Autowired
    private RSAStringEncryptor encryptor;

    @Autowired
    Environment env;

    /**
     * Without a key nothing is stored. Reusing an existing entity keeps one record per key instead
     * of adding rows.
     */
    private void licenseStatusUpdate(String key, boolean isExpire, LicenseStatusEntity licenseEntity) {
        if (key != null) {
            ZonedDateTime current = Instant.now().atZone(ZoneId.systemDefault());
            SecureData secureData = new SecureData(current.toInstant(), current.getZone(), isExpire);
            String encryptedData = encryption(secureData);

            if (licenseEntity == null) {
                LicenseStatusEntity newLicenseEntity = new LicenseStatusEntity(key, encryptedData);
                licenseRepository.save(newLicenseEntity);
            } else {
                licenseEntity.setEncryptedData(encryptedData);
                licenseRepository.save(licenseEntity);
            }
        }
    }

    private String encryption(SecureData data) {
        JSONObject json = new JSONObject();
        // JSONObject.append wraps each value in a one-element array, which is why decryption reads
        // index 0 of each array.
        json.append("expireStatus", data.isExpireStatus());
        json.append("refreshTime", data.getRefreshTime().toString());
        json.append("zone", data.getZone().toString());
        return encryptor.rsaEncrypt(json.toString());
    }

    private SecureData decryption(String cipherText) {
        String decryptedData = decryptor.rsaDecrypt(cipherText, true);
        JSONObject json = new JSONObject(decryptedData);
        Instant refreshTime = Instant.parse(json.getJSONArray("refreshTime").getString(0));
        ZoneId zone = ZoneId.of(json.getJSONArray("zone").getString(0));
        boolean expireStatus = json.getJSONArray("expireStatus").getBoolean(0);

        SecureData secureData = new SecureData(refreshTime, zone, expireStatus);
        return secureData;
    }

    @PostConstruct
    public void licenseVerification() {
        if (env.containsProperty("wibu.enabled") && env.getProperty("wibu.enabled").equalsIgnoreCase("true")) {
            this.apLicense.initializeWibuLicenseInfo();
        }
        else {
            LicenseChecker licenseChecker = apLicense.getLicenseChecker();
            String key = licenseChecker.getLicenseKey();

            LicenseStatusEntity licenseEntity = key != null ? licenseRepository.findByLicenseKey(key) : null;

            ZonedDateTime current = Instant.now().atZone(ZoneId.systemDefault());
            License license = apLicense.getLicense();

            // For a key seen for the first time, a record is created with the current expired flag
            // and no other check runs.
            if (licenseEntity == null) {
                licenseStatusUpdate(key, license.isExpired(), null);
            } else {
                SecureData secureData = decryption(licenseEntity.getEncryptedData());

                // An invalid or already expired license leaves the stored record unchanged.
                if (license.isValid() && !license.isExpired()) {

                    // An unlimited license returns without rewriting the record.
                    if ("unlimited".equalsIgnoreCase(license.getLicenseExpirationDate()))
                        return;

                    // An expired status recorded earlier keeps the license expired, even if the
                    // file now reports otherwise.
                    if (licenseEntity != null && secureData.isExpireStatus()) {
                        apLicense.setLicenseValid(false);
                        apLicense.setLicenseExpire(true);
                    }

                    // Converting to the stored zone does not change the instant, so this compares
                    // the stored instant with now. For example, a record written at 12:00 read
                    // while the clock says 11:00 means the clock went back, and the license is
                    // marked expired.
                    if (secureData.getRefreshTime().isAfter(current.toInstant().atZone(secureData.getZone()).toInstant())) {
                        apLicense.setLicenseValid(false);
                        apLicense.setLicenseExpire(true);
                        licenseStatusUpdate(key, true, licenseEntity);
                    } else {
                        licenseStatusUpdate(key, apLicense.getLicense().isExpired(), licenseEntity);
                    }
                }
            }
        }
    }

    /**
     * Returns false instead of propagating any failure from licenseVerification, and logs the
     * stack trace at debug level as well.
     */
    public boolean verifyLicense() {
        try {
            this.licenseVerification();
        } catch (Exception e) {
            LOG.error("Error Loading License Information. Threw an exception: {}", e.getMessage(), e);
            LOG.debug("Exception Stacktrace: ", e);
            return false;
        }
        LOG.info("License infomation successfully refreshed.");

        return true;
    }
}
