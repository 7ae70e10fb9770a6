package com.galrivio.ap.services.loginmodule.controller.service;

import com.auth0.jwk.Jwk;
import com.auth0.jwk.JwkException;
import com.auth0.jwk.JwkProvider;
import com.auth0.jwk.UrlJwkProvider;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.galrivio.ap.components.loginmodule.service.IApLoginSettingsService;

import java.io.IOException;
import java.net.URL;
import java.security.interfaces.RSAPublicKey;
import java.util.Map;

import javax.management.InvalidAttributeValueException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.configuration2.ex.ConfigurationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.jwt.Jwt;
import org.springframework.security.jwt.JwtHelper;
import org.springframework.security.jwt.crypto.sign.RsaVerifier;
import org.springframework.security.oauth2.common.OAuth2AccessToken;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

@Service
/*
 * This service will be used when the platform is being used in open ID mode
 */
public class ApLoginOpenIdAuthService implements IApLoginOpenIdAuthService {

	public final static Logger LOG = LoggerFactory.getLogger(ApLoginOpenIdAuthService.class);

	@Autowired
	IApLoginSettingsService apLoginSettingService;

	/**
	 * This method validates the cookie data and checks that at least one token
	 * or the user name is present and both expiry times are positive.
	 * 
	 * @param openIdRefreshToken
	 * @param openIdIdentityToken
	 * @param openIdAccessTokenExpiryTime
	 * @param apiRefreshToken
	 * @param apiAccessTokenExpiryTime
	 * @param userName
	 * @return true if the cookie data is valid
	 */
	@Override
	public boolean validateCookieData(String openIdRefreshToken, String openIdIdentityToken,
			int openIdAccessTokenExpiryTime, String apiRefreshToken, int apiAccessTokenExpiryTime, String userName) {
		// If the token information is present then set the response
		if ((!StringUtils.isEmpty(openIdRefreshToken) || !StringUtils.isEmpty(openIdIdentityToken)
				|| !StringUtils.isEmpty(apiRefreshToken) || !StringUtils.isEmpty(userName))
				&& (openIdAccessTokenExpiryTime > 0 && apiAccessTokenExpiryTime > 0)) {
			// True needs at least one non-empty token or user name and both expiry times above
			// zero; expiry 0 fails even with every token present.
			return true;
		}
		return false;
	}

	/**
	 * This method sets cookies against the stored string in the cookie map.
	 * 
	 * @param request
	 * @param response
	 * @param cookieData
	 */
	@Override
	public void setCookiesForFrontEnd(HttpServletRequest request, HttpServletResponse response,
			Map<String, String> cookieData) {
		for (Map.Entry<String, String> data : cookieData.entrySet()) {
			// One cookie per map entry, with no path, age or flags set here; the Cookie
			// constructor throws on an invalid cookie name.
			response.addCookie(new Cookie(data.getKey(), data.getValue()));
		}
	}

	/**
	 * This method gets the user data from open id id_token
	 * 
	 * @param openIdAccessToken
	 * @return Map
	 * @throws JwkException
	 * @throws ConfigurationException
	 * @throws InvalidAttributeValueException
	 */
	@Override
	public Map<String, String> getUserInfoData(OAuth2AccessToken openIdAccessToken)
			throws IOException, InvalidAttributeValueException, ConfigurationException, JwkException {
		// A missing "id_token" entry makes toString throw a NullPointerException.
		String idToken = openIdAccessToken.getAdditionalInformation().get("id_token").toString();
		// The kid is read from the unverified header only to pick the signing key; the signature
		// is checked on the next step.
		String kid = (String) JwtHelper.headers(idToken).get("kid");
		Map<String, String> authInfo = null;
		try {
			// Throws when the signature does not match the key found for this kid.
			Jwt tokenDecoded = JwtHelper.decodeAndVerify(idToken, verifier(kid));
			authInfo = new ObjectMapper().readValue(tokenDecoded.getClaims(), Map.class);
		} catch (IOException e) {
			// On a parse failure the error is logged and null is returned.
			LOG.error("Parsing or invalid open id found {}", e);
		}
		if (LOG.isDebugEnabled() && authInfo != null) {
			LOG.debug("User Information from OIDC provider:");
			for (Map.Entry<String, String> entry : authInfo.entrySet()) {
				LOG.debug("{}: {}", entry.getKey(), entry.getValue());
			}
		}
		return authInfo;
	}

	/**
	 * Builds a new provider on every call, so each token check fetches keys from the configured
	 * JWK URL; a non-RSA key fails the cast.
	 */
	private RsaVerifier verifier(String kid)
			throws IOException, JwkException, InvalidAttributeValueException, ConfigurationException {
		JwkProvider provider = new UrlJwkProvider(new URL(apLoginSettingService.getOpenIdSettings().getJwkUrl()));
		Jwk jwk = null;
		try {
			jwk = provider.get(kid);
		} catch (JwkException ex) {
			LOG.error("Error in getting openid token", ex);
			// Logged here, then rethrown to the caller unchanged.
			throw ex;
		}
		return new RsaVerifier((RSAPublicKey) jwk.getPublicKey());
	}
}
