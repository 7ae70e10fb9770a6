/*
 * Service contract for the login module's configuration: a list of generic key/value settings,
 * plus typed LDAP, database and OpenID settings. The typed settings can each be read, created or
 * updated, and checked. It also records and reports which authentication provider is active, and
 * exposes the license service. Failures are reported through the declared checked exceptions, not
 * through return values.
 */
package com.galrivio.ap.components.loginmodule.service;

import com.galrivio.ap.components.license.service.ILicenseService;
import com.galrivio.ap.components.loginmodule.model.ApLoginDbSettings;
import com.galrivio.ap.components.loginmodule.model.ApLoginLdapSettings;
import com.galrivio.ap.components.loginmodule.model.ApLoginOpenIdSettings;
import com.galrivio.ap.components.loginmodule.model.ApLoginSettings;
import com.galrivio.ap.components.loginmodule.service.object.ApLoginAuthProvider;
import com.galrivio.ap.components.loginmodule.settings.errors.ApLoginInvalidAttributeValueException;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.sql.SQLException;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeoutException;

import javax.management.InvalidAttributeValueException;

import org.apache.commons.configuration2.ex.ConfigurationException;
import org.json.JSONException;
import org.springframework.web.client.RestClientException;

public interface IApLoginSettingsService {
  /**
   * Persists a batch of settings and rejects bad values by throwing either of the two
   * attribute-value exceptions.
   */
  public void updateSettings(List<ApLoginSettings> settingsList)
      throws InvalidAttributeValueException, ApLoginInvalidAttributeValueException;

  public List<ApLoginSettings> getSettings();

  /**
   * Returns only the value as a String. getLoginSettingByKey returns the whole ApLoginSettings
   * object for the same key.
   */
  public String getSettingsByKey(String key);

  public ApLoginSettings getLoginSettingByKey(String key);

  public ApLoginLdapSettings getLdapSettings() throws IOException, ConfigurationException, InvalidAttributeValueException;

  public void createOrUpdateLdapSettings(ApLoginLdapSettings ldapSettings)
      throws IOException, ConfigurationException, InvalidAttributeValueException;

  /**
   * The result is reported as a boolean, while invalid input can still raise
   * InvalidAttributeValueException.
   */
  public boolean verifyLdapSettings(ApLoginLdapSettings ldapSettings) throws InvalidAttributeValueException;

  public ApLoginDbSettings getDbSettings() throws IOException, ConfigurationException, InvalidAttributeValueException;

  public void createOrUpdateDbSettings(ApLoginDbSettings dbSettings)
      throws IOException, ConfigurationException, InvalidAttributeValueException, TimeoutException;

  /**
   * Stores the provider by name together with its auth type as two plain strings.
   */
  public void saveAuthProvider(String authProviderName, String authType) throws IOException, ConfigurationException;

  /**
   * SQLException is part of the signature, so connection failures can reach the caller as well as
   * a false result.
   */
  public boolean verifyDbSettings(ApLoginDbSettings dbSettings) throws InvalidAttributeValueException, SQLException;

  public ApLoginAuthProvider getAuthProvider();

  public Set<String> getLdapProviders();

  public ApLoginOpenIdSettings getOpenIdSettings() throws ConfigurationException, InvalidAttributeValueException;

  public void createOrUpdateOpenIdSettings(ApLoginOpenIdSettings openIdSettings)
      throws ConfigurationException, InvalidAttributeValueException, MalformedURLException, URISyntaxException,
      IOException;

  /**
   * Returns nothing, so a caller learns that the LDAP parameters are invalid only from the thrown
   * exception.
   */
  public void validateLdapParameters(ApLoginLdapSettings ldapSettings) throws InvalidAttributeValueException;

  /**
   * JSONException and RestClientException are declared, so both a remote call and JSON parsing can
   * fail here.
   */
  public boolean verifyOpenidSettings(ApLoginOpenIdSettings openIdSettings)
      throws JSONException, RestClientException, InvalidAttributeValueException;

  /**
   * These return the provider name and type as plain strings, alongside the ApLoginAuthProvider
   * object from getAuthProvider.
   */
  public String getAuthProviderReadOnly();

  public String getAuthProviderTypeReadOnly();

  public ILicenseService getLicenseService();

}
