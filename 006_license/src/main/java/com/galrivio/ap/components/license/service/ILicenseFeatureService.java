/*
 * Declares the license operations that LicenseFeatureService provides: turning the loaded license
 * into a DTO, reloading it, checking validity, expiry and system count, validating new license
 * text, reading or replacing feature and type JSON, and testing features by nested or sub-feature
 * keys.
 */
package com.galrivio.ap.components.license.service;

import com.galrivio.ap.components.license.dto.LicenseDTO;
import com.galrivio.ap.components.license.exception.LicenseValidationException;

import org.json.JSONObject;

public interface ILicenseFeatureService {
  LicenseDTO getLicenseInstance();
  
  boolean refreshApLicnese();
  
  boolean isValid();
  
  boolean isExpired();
  
  int getNumberOfSystemAllowed();
  
  void validateLicense(String outPutString, String locale) throws LicenseValidationException;
  
  boolean hasFeature(String featureKey);
  
  boolean hasMediaServerFeature(String featureKey);
  
  JSONObject getLicenseFeatures();
  
  JSONObject getMsLicenseFeatures();
  
  void setLicenseFeatures(JSONObject args);
  
  void setLicenseVersion(String version);
  
  void setInvalidLicense();
  
  boolean hasSubFeature(String featureKey, String... subFeatureKey);
  
  public JSONObject getTypeJson(); 
}
