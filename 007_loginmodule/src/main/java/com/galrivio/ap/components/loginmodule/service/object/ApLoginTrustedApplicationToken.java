/*
 * A plain bean carrying one trusted-application token request. The full constructor stamps an
 * expiry, while the no-argument constructor and the setters let the fields, including the expiry,
 * be filled one by one.
 */
package com.galrivio.ap.components.loginmodule.service.object;

import java.time.OffsetDateTime;
import java.time.ZoneOffset;

/**
 * Token request exchanged between trusted applications: who the user is, the client and its
 * (encrypted) secure id, and until when the request is valid.
 */
public class ApLoginTrustedApplicationToken {

  /**
   * Seconds a request built here stays valid.
   */
  private static final long REQUEST_VALIDITY_SECONDS = 60;

  private String clientId;
  private String secureId;
  private String deploymentId;
  private String userName;
  private String firstName;
  private String lastName;
  private String email;
  /**
   * Epoch seconds, not milliseconds. It is 0 when the no-argument constructor is used and the
   * field is never set.
   */
  private long requestExpirationTime;

  /**
   * All fields stay null and the expiry stays 0 until they are set.
   */
  public ApLoginTrustedApplicationToken() {
  }

  public ApLoginTrustedApplicationToken(String clientId, String secureId, String deploymentId, String userName,
      String firstName, String lastName, String email) {
    this.clientId = clientId;
    this.secureId = secureId;
    this.deploymentId = deploymentId;
    this.userName = userName;
    this.firstName = firstName;
    this.lastName = lastName;
    this.email = email;
    // The epoch second is the same whatever the offset, so UTC only fixes the clock reading. For
    // example, a request created at epoch second 1000 expires at 1060. toEpochSecond drops the
    // fraction of a second, so the real window lies between 59 and 60 seconds.
    this.requestExpirationTime = OffsetDateTime.now(ZoneOffset.UTC).toEpochSecond() + REQUEST_VALIDITY_SECONDS;
  }

  public String getClientId() {
    return clientId;
  }

  public void setClientId(String clientId) {
    this.clientId = clientId;
  }

  public String getSecureId() {
    return secureId;
  }

  public void setSecureId(String secureId) {
    this.secureId = secureId;
  }

  public String getDeploymentId() {
    return deploymentId;
  }

  public void setDeploymentId(String deploymentId) {
    this.deploymentId = deploymentId;
  }

  public String getUserName() {
    return userName;
  }

  public void setUserName(String userName) {
    this.userName = userName;
  }

  public String getFirstName() {
    return firstName;
  }

  public void setFirstName(String firstName) {
    this.firstName = firstName;
  }

  public String getLastName() {
    return lastName;
  }

  public void setLastName(String lastName) {
    this.lastName = lastName;
  }

  public String getEmail() {
    return email;
  }

  public void setEmail(String email) {
    this.email = email;
  }

  public long getRequestExpirationTime() {
    return requestExpirationTime;
  }

  /**
   * Lets the stamped expiry be replaced, so the 60-second window only holds while the
   * constructor's value is kept.
   */
  public void setRequestExpirationTime(long requestExpirationTime) {
    this.requestExpirationTime = requestExpirationTime;
  }

  /**
   * Leaves the secure id out.
   */
  @Override
  public String toString() {
    // firstName, lastName and email are also left out, so the text carries only the ids, the user
    // name and the expiry.
    return "ApLoginTrustedApplicationToken [clientId=" + clientId + ", deploymentId=" + deploymentId + ", userName="
        + userName + ", requestExpirationTime=" + requestExpirationTime + "]";
  }
}
