package com.galrivio.ap.components.license.service;

import com.galrivio.ap.components.license.dto.LicenseDTO;
import com.galrivio.ap.components.license.exception.LicenseValidationException;
import com.galrivio.ap.global.exception.BaseException;

import java.io.IOException;

import org.json.JSONObject;

/**
 * Service Interface that contains License services.
 */
public interface ILicenseService {

  /**
   * Returns the AP License in database only if license is valid.
   * 
   * @return {@link LicenseDTO} - LicenseDTO instance if no System.exit is needed else system exit will happen based on
   *         type of return
   */
  LicenseDTO getLicenseInstance();

  /**
   * Perform validation of license and other operations required upon license clear
   * 
   * @return boolean - true if refresh is successful else false
   */
  boolean refreshApLicnese();

  /**
   * Return whether AP License is Valid or not from AP Database
   * 
   * @return boolean - true / false based on license information in database
   */
  boolean isValid();

  /**
   * Return whether AP License is Expired as per License Information from AP Database
   * 
   * @return boolean - true / false based on license information in database
   */
  boolean isExpired();

  /**
   * Return number of system-ids allowed by the license in AP database.
   * 
   * @return integer
   */
  int getNumberOfSystemAllowed();

  /**
   * Method to validate license File passed as string. The steps include basic validation, digest validation, comparison
   * with previous hash
   * 
   * @param outPutString - {@link String}
   * @param locale - {@link String}
   * @throws BaseException - {@link BaseException} - When validation fails.
   */
  void addNewLicense(String outPutString, String locale) throws BaseException;

  /**
   * Method to undo changes made to the license file in case of any issues with the application exported.
   * 
   * @throws BaseException - {@link BaseException} - When validation fails.
   */
  void undoLicenseChanges() throws BaseException;

  /**
   * Returns a boolean value based on the state of License Service.
   * 
   * @param state - boolean. Determines the state to be changed to.
   * @return boolean - current state.
   * @throws IOException throws exceptions based on the success of failure to disable the license ThreadPool.
   * 
   * @see LicenseService
   */
  boolean toggleLicenseService(boolean state) throws IOException;

  /**
   * Used to check whether the License is currently valid or not.
   * 
   * @throws LicenseValidationException
   */
  void isLicenseValid() throws LicenseValidationException;

  /**
   * Get features of the provided license
   * 
   * @return JSONOBJect - features of the license
   */
  JSONObject getLicenseFeatures();
  
  /**
   * Get mediaServerFeatures of the provided license
   * 
   * @return JSONOBJect - mediaServerFeatures of the license
   */
  JSONObject getMediaServerLicenseFeatures();

  /**
   * Set features of the provided license
   * 
   * @param args - features of the license
   */
  void setLicenseFeatures(JSONObject args);
  
  /**
   * Sets the version string on the loaded license, alongside setLicenseFeatures.
   */
  void setLicenseVersion(String version);

  /**
   * Check if user has the given feature in the license
   * 
   * @return boolean - feature of the provided key
   */
  boolean hasFeature(String featureKey);
  
  /**
   * Check if user has the given mediaServerFeature in the license
   * 
   * @return boolean - feature of the provided key
   */
  boolean hasMediaServerFeature(String featureKey);

  /**
   * Identify if the list of featureKey passed has to a feature key value true.
   * 
   * @param featureKey - {@link String}
   * @param subFeatureKey -{@link String}
   * @return - {@link Boolean}
   */
  boolean hasSubFeature(String featureKey, String... subFeatureKey);

  /**
   * Function to hold custom functionality during license updation. Caller can pass a function based on the operation to
   * be performed.
   * @param postProcessor
   * 
   */
  void setPostProcessor(ILicensePostProcessor postProcessor);

  /**
   * Tries to acquire a lock for offline deployment.
   * 
   * @return boolean - true if lock could be acquired.
   */
  boolean acquireDownloadLock();

  /**
   * Releases the download lock.
   */
  void releaseDownloadLock();

  /**
   * Initializes the lock.
   */
  void initDownloadLock();

  /**
   * Marks the currently held license as invalid, without loading a new one.
   */
  void setLicenseInvalid();

  /**
   * Returns the license information like getLicenseInstance, with the expiration date written
   * for the given locale.
   */
  LicenseDTO getLicenseInfo(String locale);
  
  /**
   * Returns the license type as JSON, chosen by the given type name.
   */
  public JSONObject getTypeJsonByTypeName(String name);
}
