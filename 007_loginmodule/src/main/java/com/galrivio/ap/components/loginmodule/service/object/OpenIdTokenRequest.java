/*
 * Token request for OpenID login that adds a roles string to the trusted-application token fields
 * it inherits.
 */
package com.galrivio.ap.components.loginmodule.service.object;

import io.swagger.annotations.ApiModelProperty;

public class OpenIdTokenRequest extends ApLoginTrustedApplicationToken {

  /**
   * hidden = true keeps this field out of the generated Swagger model.
   */
  @ApiModelProperty(hidden = true)
  private String oidcRoles;

  public OpenIdTokenRequest(String clientId, String secureId, String deploymentId, String userName, String firstName,
      String lastName, String email, String oidcRoles) {
    // All identity fields go to the parent constructor, and only the roles string is kept here.
    super(clientId, secureId, deploymentId, userName, firstName, lastName, email);
    this.oidcRoles = oidcRoles;
  }

  public String getOidcRoles() {
    return oidcRoles;
  }

  public void setOidcRoles(String oidcRoles) {
    this.oidcRoles = oidcRoles;
  }

  @Override
  public String toString() {
    // Every inherited getter is concatenated with super.toString(), getClass() and hashCode(), so
    // the output repeats the parent's text and includes the secure id.
    return "OpenIdTokenRequest [oidcRoles=" + oidcRoles + ", getClientId()=" + getClientId() + ", getUserName()="
        + getUserName() + ", getSecureId()=" + getSecureId() + ", getFirstName()=" + getFirstName()
        + ", getLastName()=" + getLastName() + ", getDeploymentId()=" + getDeploymentId() + ", getEmail()="
        + getEmail() + ", getRequestExpirationTime()=" + getRequestExpirationTime() + ", toString()="
        + super.toString() + ", getClass()=" + getClass() + ", hashCode()=" + hashCode() + "]";
  }

}
