/*
 * Exposes the license held by the injected APLicense as a DTO and answers feature checks against
 * its feature JSON. Most public methods begin with getLicenseInstance, which maps the current
 * License to a LicenseDTO and fills in features, type, days to expiry and the dashboard limit.
 * isValid, isExpired and the JSON getters then read flags from that DTO. Feature checks walk
 * nested JSON by slash-separated keys through the private static hasFeature. All state lives in
 * APLicense, so refreshApLicnese, setLicenseFeatures and setInvalidLicense change what later calls
 * return.
 */
package com.galrivio.ap.components.license.service;

import com.galrivio.ap.components.license.APLicense;
import com.galrivio.ap.components.license.License;
import com.galrivio.ap.components.license.dto.LicenseDTO;
import com.galrivio.ap.components.license.exception.LicenseValidationException;
import com.galrivio.ap.components.license.product.FieldAnalyticsLicenseConstants;

import java.time.Instant;
import java.time.temporal.ChronoUnit;

import org.json.JSONException;
import org.json.JSONObject;
import org.modelmapper.ModelMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

@Service
public class LicenseFeatureService implements ILicenseFeatureService {

  private static final Logger LOG = LoggerFactory.getLogger(LicenseFeatureService.class);
  @Autowired
  private APLicense apLicense;
  /**
   * One mapper is shared by every getLicenseInstance call. It copies License fields onto a
   * LicenseDTO by matching property names.
   */
  private static final ModelMapper MODEL_MAPPER = new ModelMapper();
	@Override
  public boolean hasFeature(String featureKey) {
    if (StringUtils.isEmpty(featureKey)) {
      return false;
    }
    JSONObject features = getLicenseFeatures();
    if (features == null) {
      return false;
    }
    return hasFeature(features, featureKey.split("/"));
  }
  
  @Override
  public boolean hasMediaServerFeature(String featureKey) {
    if (StringUtils.isEmpty(featureKey)) {
      return false;
    }
    JSONObject msFeatures = getMsLicenseFeatures();
    if (msFeatures == null) {
      return false;
    }
    return hasFeature(msFeatures, featureKey.split("/"));
  }

  @Override
  public LicenseDTO getLicenseInstance() {
    License license = apLicense != null ? apLicense.getLicense() : null;
    LicenseDTO licenseDTO = null;
    if (null == license) {
      LOG.error("No APLicense infomation was loaded, returning null as license infomation");
    } else {
      licenseDTO = MODEL_MAPPER.map(license, LicenseDTO.class);
      licenseDTO.setFeatures(apLicense.getfeaturesAsMap());
      licenseDTO.setType(apLicense.getTypeAsMap());
      // Days to expire is set only for a future expiration date, and ChronoUnit.DAYS counts whole
      // days. For an expiration 10.5 days ahead the result is 10. A null or past date leaves the
      // DTO's default value.
      if (licenseDTO.getExpirationDate() != null && licenseDTO.getExpirationDate().isAfter(Instant.now())) {
        licenseDTO.setDaysToExpire(Instant.now().until(licenseDTO.getExpirationDate(), ChronoUnit.DAYS));
      }
      // The order is: "MAX_DASH_PER_USR" in features, then SYSTEMS in features, then SYSTEMS in
      // type. Only the exact text "MAX_DASH_PER_USR" matches here. A value that is not an integer,
      // such as "10.0", makes Integer.valueOf throw NumberFormatException.
      // A licence without features (none loaded, or refused) has no features map.
      if (apLicense.getfeaturesAsMap() != null && apLicense.getfeaturesAsMap().containsKey("MAX_DASH_PER_USR")) {
        licenseDTO.setMaxNumberOfDashboardsAllowed(Integer.valueOf((apLicense.getfeaturesAsMap().get("MAX_DASH_PER_USR")).toString()));
      } else if (apLicense.getfeaturesAsMap() != null && apLicense.getfeaturesAsMap().containsKey(FieldAnalyticsLicenseConstants.SYSTEMS)) {
        licenseDTO.setMaxNumberOfDashboardsAllowed(Integer.valueOf((apLicense.getfeaturesAsMap().get(FieldAnalyticsLicenseConstants.SYSTEMS)).toString()));
      } else if (apLicense.getTypeAsMap().containsKey(FieldAnalyticsLicenseConstants.SYSTEMS)) {
        licenseDTO.setMaxNumberOfDashboardsAllowed(Integer.valueOf((apLicense.getTypeAsMap().get(FieldAnalyticsLicenseConstants.SYSTEMS)).toString()));
      }
    }
    return licenseDTO;
  }

  /**
   * Every path element except the last must name a nested JSONObject, and the last is read with
   * optBoolean. For the path ["a","b"] and {"a":{"b":true}}, the walk moves into the "a" object
   * and returns true. If "a" is missing or is not an object, the result is false.
   */
  private static boolean hasFeature(JSONObject features, String... featureKey) {
    if (featureKey.length == 0) {
      return false;
    }
    JSONObject featureObj = features;
    int idx = 0;
    
    while (idx < featureKey.length) {
      if (idx >= featureKey.length - 1) {
        return featureObj.optBoolean(featureKey[idx], false);
      }

      featureObj = featureObj.optJSONObject(featureKey[idx]);
      if (featureObj == null) {
        return false;
      }
      idx++;
    }
    // This line is not reached for a non-empty path, because the last index always returns inside
    // the loop.
    return false;
  }

  @Override
  public void validateLicense(String outPutString, String locale) throws LicenseValidationException {
    try {
      if (!apLicense.hasValidIdAndName(outPutString)) {
        throw new LicenseValidationException("PROVIDED_LICENSE_INVALID_MSG");
      }
      if(!APLicense.isLicenseValid(outPutString)) {
    	  throw new LicenseValidationException("PROVIDED_LICENSE_INVALID_MSG");
      }
      if (!apLicense.hasValidMacAddress(outPutString)) {
        throw new LicenseValidationException("PROVIDED_LICENSE_INVALID_MSG");
      }
      if (!apLicense.hasValidFeatureValues(outPutString)) {
        throw new LicenseValidationException("PROVIDED_LICENSE_INVALID_MSG");
      }
    } catch (JSONException ex) {
      LOG.error((ex.getMessage()));
      LOG.trace(ex.getMessage(), ex);
      throw new LicenseValidationException(ex.getMessage());
    }
  }

  @Override
  public boolean refreshApLicnese() {
    
    // Any exception during reloading is logged and reported as false instead of being thrown, so
    // callers must check the return value.
    try {
      apLicense.initializeLicenseInfo();
    } catch (Exception e) {
      LOG.error("Error Loading License file. Threw an exception: {}",e.getMessage(),e);
      LOG.debug("Exception Stacktrace: ", e);
      return false;
    }
    LOG.info("License infomation successfully refreshed.");
    return true;
  }

  @Override
  public boolean isValid() {
    if (null == apLicense) {
      LOG.error("No License infomation found. Returning validaity of license as invalid/false");
      return false;
    }
    // Each call builds a fresh DTO through getLicenseInstance and reads its validity flag; a
    // license that is not loaded counts as invalid.
    LicenseDTO license = getLicenseInstance();
    return license != null && license.isValid();
  }

  @Override
  public boolean isExpired() {
    if (null == apLicense) {
      LOG.error("No License infomation found. Returning validaity of license as invalid/false");
      return false;
    }
    LicenseDTO license = getLicenseInstance();
    return license != null && license.isExpired();
  }

  @Override
  public int getNumberOfSystemAllowed() {
    if (null == apLicense) {
      if(LOG.isErrorEnabled()) {
        LOG.error("No License infomation found. Returning number of system allowed as {}", 0);
      }
      return 0;
    }
    // The result is 0 for an invalid or expired license, and each of the two checks maps the
    // license again. A null system count also gives 0, so 0 covers both "none allowed" and
    // "unknown".
    if(!isValid() || isExpired())
      return 0;
    return apLicense.getLicense().getNumberOfSystemsAllowed() == null ? 0 : apLicense.getLicense().getNumberOfSystemsAllowed();
  }
  
  @Override
  public JSONObject getLicenseFeatures() {
    LicenseDTO license = getLicenseInstance();
    // The method needs a loaded license whose DTO reports a valid key. Unlike
    // getMsLicenseFeatures, it passes on what featuresAsJSON returns without copying it here.
    if (license == null || apLicense ==null || !license.isHasValidKey() || apLicense.featuresAsJSON() == null) {
      return null;
    }
    return apLicense.featuresAsJSON();
  }
  
  @Override
  public JSONObject getMsLicenseFeatures() {
    LicenseDTO license = getLicenseInstance();
    if (license == null || apLicense ==null || !license.isHasValidKey() || apLicense.msFeaturesAsJSON() == null) {
      return null;
    }
    // The features are serialised and parsed again, so edits to the returned object do not reach
    // APLicense through this method.
    return new JSONObject(apLicense.msFeaturesAsJSON().toString());
  }
  
  @Override
  public void setLicenseVersion(String args) {
    // When no license is loaded, the version is dropped without any error.
    if(apLicense!=null && apLicense.getLicense()!=null) {
        apLicense.getLicense().setVersion(args);
    }
  }
  
  
  /**
   * Replaces the License Features with a copy of the given JSON when the license has a valid key.
   * 
   * @param args - features of the license
   */
  @Override
  public void setLicenseFeatures(JSONObject args) {
		  LicenseDTO license = getLicenseInstance();
		  // A null args is ignored as well, so features cannot be cleared through this method.
		  if (  license != null && apLicense != null && license.isHasValidKey() && args != null) {
			  apLicense.setFeaturesAsJSON(new JSONObject(args.toString()));
		  }
  }
  
  
  /**
   *  Used to set the current license status to invalid
   * 
   */
  @Override
  public void setInvalidLicense() {
		  apLicense.setLicenseValid(false);
  }
  
  @Override
  public JSONObject getTypeJson() {
	  LicenseDTO license = getLicenseInstance();
	  // This uses the same guard as getLicenseFeatures, including a check that features exist. A
	  // license with a type but no features therefore yields null.
	  if (license == null || apLicense ==null || !license.isHasValidKey() || apLicense.featuresAsJSON() == null) {
		  return null;
	  }
	  return apLicense.getLicense().getType();
  }
  
  @Override
  public boolean hasSubFeature(String featureKey, String... subFeatureKey) {
	  // Unlike hasFeature, this looks only one level below featureKey, and every sub-key must hold
	  // exactly Boolean true. For "F" with sub-keys "a" and "b" and {"F":{"a":true,"b":"true"}},
	  // it returns false at "b".
	  JSONObject features = getLicenseFeatures();
	  if(features == null || features.isEmpty() || subFeatureKey == null || subFeatureKey.length == 0) {
		  return false;
	  }
	  if(!features.has(featureKey)) {
		  return false;
	  }
	  // The cast throws ClassCastException when the feature's value is not a JSON object, for
	  // example {"F":true}.
	  JSONObject feature = (JSONObject) features.get(featureKey);
	  if(feature == null || feature.isEmpty()) {
		  return false;
	  }
	  for(int idx = 0 ; idx < subFeatureKey.length; idx++) {
		  if(!feature.has(subFeatureKey[idx])){
			  return false;
		  }
		  if(!feature.get(subFeatureKey[idx]).equals(true)) {
			  return false;
		  }
	  }
	  return true;
  }
}
