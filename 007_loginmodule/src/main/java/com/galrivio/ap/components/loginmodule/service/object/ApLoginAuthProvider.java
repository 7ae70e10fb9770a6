package com.galrivio.ap.components.loginmodule.service.object;

/**
 * The authentication provider the service runs with, and an alert when the configured one has
 * changed since the start.
 */
public class ApLoginAuthProvider {

  private String alertMessage;
  private String[] msgArgs;
  private String originalAuthProvider;

  public String getAlertMessage() {
    return alertMessage;
  }

  public void setAlertMessage(String alertMessage) {
    this.alertMessage = alertMessage;
  }

  public String[] getMsgArgs() {
    return msgArgs;
  }

  public void setMsgArgs(String... msgArgs) {
    this.msgArgs = msgArgs;
  }

  public String getOriginalAuthProvider() {
    return originalAuthProvider;
  }

  public void setOriginalAuthProvider(String originalAuthProvider) {
    this.originalAuthProvider = originalAuthProvider;
  }

  /**
   * The provider name, as callers compare it with "openid".
   */
  @Override
  public String toString() {
    return originalAuthProvider;
  }
}
