package com.galrivio.ap.services.loginmodule.controller.service;

import com.auth0.jwk.JwkException;

import java.io.IOException;
import java.util.Map;

import javax.management.InvalidAttributeValueException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.configuration2.ex.ConfigurationException;
import org.springframework.security.oauth2.common.OAuth2AccessToken;

/**
 * The OpenID Connect part of the login when the platform runs in OpenID mode.
 */
public interface IApLoginOpenIdAuthService {

	/**
	 * True when at least one token or the user name is present and both expiry times are positive.
	 */
	boolean validateCookieData(String openIdRefreshToken, String openIdIdentityToken, int openIdAccessTokenExpiryTime,
			String apiRefreshToken, int apiAccessTokenExpiryTime, String userName);

	/**
	 * Sets one cookie per map entry on the response.
	 */
	void setCookiesForFrontEnd(HttpServletRequest request, HttpServletResponse response, Map<String, String> cookieData);

	/**
	 * The claims of the token's id_token, verified against the provider's JWKS.
	 */
	Map<String, String> getUserInfoData(OAuth2AccessToken openIdAccessToken)
			throws IOException, InvalidAttributeValueException, ConfigurationException, JwkException;
}
