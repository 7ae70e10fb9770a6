/*
 * Mutable holder for the OpenID Connect client settings: client id, tenant id and secret, scopes,
 * and the verify, redirect, authorization, token, JWK and logout URLs. Every field is a String
 * with a plain getter and setter and no checks, so unset fields read as null.
 */
package com.galrivio.ap.components.loginmodule.model;

/**
 * The OpenID Connect settings held in the openid.config file.
 */
public class ApLoginOpenIdSettings {

	private String verifyURL;
	private String clientId;
	private String tenantId;
	private String clientSecret;
	/**
	 * Scopes are kept as one String; any splitting into single scopes is left to the caller.
	 */
	private String scopes;
	private String redirectUrl;
	private String authorizationUrl;
	private String tokenUrl;
	private String jwkUrl;
	private String logoutUrl;
	/**
	 * allowDatabaseLogin and useClientSecret are flags kept as text rather than booleans, so
	 * callers must parse them, and null means unset.
	 */
	private String allowDatabaseLogin;
	private String useClientSecret;

	public String getVerifyURL() {
		return verifyURL;
	}

	public void setVerifyURL(String verifyURL) {
		this.verifyURL = verifyURL;
	}

	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public String getTenantId() {
		return tenantId;
	}

	public void setTenantId(String tenantId) {
		this.tenantId = tenantId;
	}

	public String getClientSecret() {
		return clientSecret;
	}

	public void setClientSecret(String clientSecret) {
		this.clientSecret = clientSecret;
	}

	public String getScopes() {
		return scopes;
	}

	public void setScopes(String scopes) {
		this.scopes = scopes;
	}

	public String getRedirectUrl() {
		return redirectUrl;
	}

	public void setRedirectUrl(String redirectUrl) {
		this.redirectUrl = redirectUrl;
	}

	public String getAuthorizationUrl() {
		return authorizationUrl;
	}

	public void setAuthorizationUrl(String authorizationUrl) {
		this.authorizationUrl = authorizationUrl;
	}

	public String getTokenUrl() {
		return tokenUrl;
	}

	public void setTokenUrl(String tokenUrl) {
		this.tokenUrl = tokenUrl;
	}

	public String getJwkUrl() {
		return jwkUrl;
	}

	public void setJwkUrl(String jwkUrl) {
		this.jwkUrl = jwkUrl;
	}

	public String getLogoutUrl() {
		return logoutUrl;
	}

	public void setLogoutUrl(String logoutUrl) {
		this.logoutUrl = logoutUrl;
	}

	public String getAllowDatabaseLogin() {
		return allowDatabaseLogin;
	}

	public void setAllowDatabaseLogin(String allowDatabaseLogin) {
		this.allowDatabaseLogin = allowDatabaseLogin;
	}

	public String getUseClientSecret() {
		return useClientSecret;
	}

	public void setUseClientSecret(String useClientSecret) {
		this.useClientSecret = useClientSecret;
	}
}
