package com.galrivio.ap.services.loginmodule.controller.service;

import com.auth0.jwk.JwkException;
import com.galrivio.ap.components.loginmodule.service.object.ApLoginTrustedApplicationToken;
import com.galrivio.ap.components.loginmodule.settings.security.ApLoginTrustedApplicationService;
import com.galrivio.ap.components.loginmodule.util.ApLoginUtility;
import com.galrivio.ap.services.decryption.service.IDecryptionService;
import com.galrivio.ap.services.encryption.service.IEncryptionService;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.management.InvalidAttributeValueException;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.configuration2.ex.ConfigurationException;
import org.apache.commons.lang3.ObjectUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.core.env.Environment;
import org.springframework.security.oauth2.client.OAuth2ClientContext;
import org.springframework.security.oauth2.common.OAuth2AccessToken;
import org.springframework.stereotype.Service;

/**
 * This service consolidates the logic to authenticate third party app request
 */
@Service
public class ApLoginInterApplicationAuthService implements IApLoginInterApplicationAuthService
{
	@Autowired
	private ApLoginTrustedApplicationService trustedApplicationService;

	@Autowired
	private IEncryptionService encryptor;

	@Autowired
	private IDecryptionService decryptor;

	@Autowired
	Environment env;

	/**
	 * Injected as a lazy proxy, so the OAuth2 context is resolved only when getOidcRoles reads the
	 * token.
	 */
	@Autowired
	@Lazy
	OAuth2ClientContext context;

	@Autowired
	IApLoginOpenIdAuthService apLoginOpenIdAuthService;
	
	@Autowired
	private ApLoginUtility apLoginUtility;

	/**
	 * This method builds the request parameters in encrypted format
	 *
	 */
	@Override
	public ApLoginTrustedApplicationToken getEncryptedRequestObject(HttpServletRequest request, String clientId)
			throws InvalidAttributeValueException {
		// Null when no earlier step set the "deployment-id" attribute; the value is passed on
		// unchanged.
		String deploymentId = (String) request.getAttribute("deployment-id");

		String secureKey = trustedApplicationService.getSecureKey(clientId);
		// The secure key goes into the request object only in its platform-key encrypted form.
		String encryptedSecureKey = encryptor.encryptTextUsingPlatformKey(secureKey);

		// Roles are null unless auth.provider is "openid" and the client context holds an access
		// token.
		return trustedApplicationService.buildRequestObject(clientId, deploymentId, encryptedSecureKey,
				getOidcRoles());
	}

	/**
	 * Decrypts the request object sent by third party app
	 * 
	 * @param tokenRequestObject
	 * @return the request object with its decrypted secure id
	 */
	@Override
	public ApLoginTrustedApplicationToken getDecryptedRequestObject(ApLoginTrustedApplicationToken tokenRequestObject) {

		String secureId = tokenRequestObject.getSecureId();
		// Mutates the given object in place and returns that same instance.
		String decryptedSecureId = decryptor.decryptTextUsingPlatformKeys(secureId);

		tokenRequestObject.setSecureId(decryptedSecureId);

		return tokenRequestObject;
	}

	/**
	 * This method fetches OIDC role for authenticated user if the oidc is configured.
	 * @return the roles as a comma delimited string, or null
	 */
	private String getOidcRoles() {
		OAuth2AccessToken openIdAccessToken = null;
		String oidcRoles = null;
		// if the provider is open id
		if ("openid".equals(env.getProperty("auth.provider"))) {
			// get an access token
			openIdAccessToken = context.getAccessToken();
			// Stays empty if the user-info lookup throws, so the roles are then built from an
			// empty map.
			Map<String, String> userData = new HashMap<>();
			if(!ObjectUtils.isEmpty(openIdAccessToken)) {
				try {
					userData = apLoginOpenIdAuthService.getUserInfoData(openIdAccessToken);
				} catch (InvalidAttributeValueException | IOException | ConfigurationException | JwkException e) {	
					// The failure is printed and swallowed, so a broken lookup still yields a role
					// string, not an exception.
					e.printStackTrace();
				}
				oidcRoles = apLoginUtility.getOidcRolesAsCommaDelimitedString(userData);
			}

		}
		return oidcRoles;
	}
}
