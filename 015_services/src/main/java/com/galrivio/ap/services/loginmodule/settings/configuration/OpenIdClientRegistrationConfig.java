/*
 * Defines authorization-code client details from the stored OpenID settings, plus an
 * OAuth2RestTemplate that combines them with the OAuth2 client context that @EnableOAuth2Client
 * provides. Both beans are created only when the auth.provider property equals openid. The
 * template bean method calls the details bean method, so the template uses the same settings.
 */
package com.galrivio.ap.services.loginmodule.settings.configuration;

import com.galrivio.ap.components.loginmodule.model.ApLoginOpenIdSettings;
import com.galrivio.ap.components.loginmodule.service.ApLoginSettingsService;
import com.galrivio.ap.services.decryption.service.IDecryptionService;
import com.galrivio.ap.services.encryption.service.IEncryptionService;

import java.util.Arrays;

import javax.management.InvalidAttributeValueException;

import org.apache.commons.configuration2.ex.ConfigurationException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.oauth2.client.OAuth2ClientContext;
import org.springframework.security.oauth2.client.OAuth2RestTemplate;
import org.springframework.security.oauth2.client.resource.OAuth2ProtectedResourceDetails;
import org.springframework.security.oauth2.client.token.grant.code.AuthorizationCodeResourceDetails;
import org.springframework.security.oauth2.config.annotation.web.configuration.EnableOAuth2Client;

@Configuration
@EnableOAuth2Client
public class OpenIdClientRegistrationConfig {

	@Autowired
	private ApLoginSettingsService apLoginSettingService;
	
	@Autowired
	private IDecryptionService decryptionService;
	
	@Autowired
	IEncryptionService encryptionService;

	@Bean
	@ConditionalOnProperty(name = "auth.provider", havingValue = "openid")
	public OAuth2ProtectedResourceDetails sickPlatformOpenIdClient()
			throws ConfigurationException, InvalidAttributeValueException {
		ApLoginOpenIdSettings openIdSettings = apLoginSettingService.getOpenIdSettings();
		AuthorizationCodeResourceDetails details = new AuthorizationCodeResourceDetails();
		details.setClientId(openIdSettings.getClientId());
		// The stored client secret is decrypted and set every time, with no choice of client
		// authentication method.
		details.setClientSecret(decryptionService.decryptTextUsingPlatformKeys(openIdSettings.getClientSecret()));
		details.setAccessTokenUri(openIdSettings.getTokenUrl());
		details.setUserAuthorizationUri(openIdSettings.getAuthorizationUrl());
		// Scopes are split on commas only and are not trimmed, so "openid,profile" yields openid
		// and profile.
		details.setScope(Arrays.asList(openIdSettings.getScopes().split(",")));
		details.setPreEstablishedRedirectUri(
				openIdSettings.getRedirectUrl() + "/sickplatform");
		return details;
	}

	@Bean
	@ConditionalOnProperty(name = "auth.provider", havingValue = "openid")
	public OAuth2RestTemplate sickPlatformOpenIdTemplate(OAuth2ClientContext clientContext)
			throws ConfigurationException, InvalidAttributeValueException {
		// Inside a @Configuration class, Spring proxies bean methods, so this call returns the
		// registered details bean rather than building a new instance.
		return new OAuth2RestTemplate(sickPlatformOpenIdClient(), clientContext);
	}
}
