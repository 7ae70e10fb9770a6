/*
 * Creates the Spring Security OAuth2 client beans from the stored OpenID settings, only when the
 * auth.provider property equals openid. Each bean method takes the previous bean as a parameter,
 * so Spring builds them in a chain: the client registration, then a repository holding it, then an
 * authorized-client manager, then a WebClient. The registration picks its client authentication
 * method from a settings flag and decrypts the client secret only when that method needs it. Calls
 * made through the WebClient obtain their tokens through the manager.
 */
package com.galrivio.ap.services.loginmodule.settings.configuration;

import com.galrivio.ap.components.loginmodule.model.ApLoginOpenIdSettings;
import com.galrivio.ap.components.loginmodule.service.ApLoginSettingsService;
import com.galrivio.ap.services.decryption.service.IDecryptionService;
import com.galrivio.ap.services.encryption.service.IEncryptionService;

import java.util.Arrays;
import java.util.LinkedHashSet;

import javax.management.InvalidAttributeValueException;

import org.apache.commons.configuration2.ex.ConfigurationException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.oauth2.client.OAuth2AuthorizedClientManager;
import org.springframework.security.oauth2.client.OAuth2AuthorizedClientProvider;
import org.springframework.security.oauth2.client.OAuth2AuthorizedClientProviderBuilder;
import org.springframework.security.oauth2.client.registration.ClientRegistration;
import org.springframework.security.oauth2.client.registration.ClientRegistrationRepository;
import org.springframework.security.oauth2.client.registration.InMemoryClientRegistrationRepository;
import org.springframework.security.oauth2.client.web.DefaultOAuth2AuthorizedClientManager;
import org.springframework.security.oauth2.client.web.OAuth2AuthorizedClientRepository;
import org.springframework.security.oauth2.client.web.reactive.function.client.ServletOAuth2AuthorizedClientExchangeFilterFunction;
import org.springframework.security.oauth2.core.AuthorizationGrantType;
import org.springframework.security.oauth2.core.ClientAuthenticationMethod;
import org.springframework.web.reactive.function.client.WebClient;

/**
 * This class is used for configuring the OIDC client registration.
 */

@Configuration
@ConditionalOnProperty(name = "auth.provider", havingValue = "openid")
public class JwtOpenIdClientRegistrationConfig {

	@Autowired
	private ApLoginSettingsService apLoginSettingService;

	@Autowired
	private IDecryptionService decryptionService;

	@Autowired
	private IEncryptionService encryptionService;

	@Bean
	@ConditionalOnProperty(name = "auth.provider", havingValue = "openid")
	public ClientRegistration clientRegistration() throws ConfigurationException, InvalidAttributeValueException {
		ApLoginOpenIdSettings openIdSettings = apLoginSettingService.getOpenIdSettings();
		String useClientSecretString = openIdSettings.getUseClientSecret();
		// Only a case-insensitive "true" enables the secret, so "TRUE" selects basic
		// authentication, while null, empty or any other text such as "yes" falls through to
		// private-key JWT authentication.
		boolean useClientSecret = (useClientSecretString != null && useClientSecretString.equalsIgnoreCase("true"));
		ClientAuthenticationMethod authenticationMethod;
		if(useClientSecret) {
			authenticationMethod =
					ClientAuthenticationMethod.CLIENT_SECRET_BASIC;
		} else {
			authenticationMethod =
					ClientAuthenticationMethod.PRIVATE_KEY_JWT;
		}
		
		// The registration id "my-client" is fixed, and "/sickplatform" is appended to the
		// configured redirect URL. Scopes are trimmed and then split on any run of whitespace or
		// commas, and the LinkedHashSet keeps first-seen order while dropping repeats, so "
		// openid, profile openid" yields openid and profile.
		ClientRegistration.Builder builder = ClientRegistration.withRegistrationId("my-client")
				.clientId(openIdSettings.getClientId())
				.clientAuthenticationMethod(authenticationMethod)
				.authorizationGrantType(AuthorizationGrantType.AUTHORIZATION_CODE)
				.redirectUri(openIdSettings.getRedirectUrl() + "/sickplatform")
				.tokenUri(openIdSettings.getTokenUrl()).authorizationUri(openIdSettings.getAuthorizationUrl())
				// Scopes may be separated by spaces or commas
				.scope(new LinkedHashSet<String>(Arrays.asList(openIdSettings.getScopes().trim().split("[\\s,]+"))));
		// A secret is set only for CLIENT_SECRET_BASIC; with PRIVATE_KEY_JWT the builder gets no
		// secret and the stored value is never decrypted.
		if(authenticationMethod == ClientAuthenticationMethod.CLIENT_SECRET_BASIC) {
			builder.clientSecret(
					decryptionService.decryptTextUsingPlatformKeys(
							openIdSettings.getClientSecret()));
		}
		return builder.build();
	}

	@Bean
	public ClientRegistrationRepository clientRegistrationRepository(ClientRegistration clientRegistration) {
		// The repository holds this single registration, so registration lookups succeed only for
		// the id "my-client".
		return new InMemoryClientRegistrationRepository(clientRegistration);
	}

	@Bean
	public OAuth2AuthorizedClientManager authorizedClientManager(
			ClientRegistrationRepository clientRegistrationRepository,
			OAuth2AuthorizedClientRepository authorizedClientRepository) {
		// The provider handles authorization code, refresh token and client credentials grants, so
		// the manager can obtain a new token or refresh an expired one when a refresh token
		// exists.
		OAuth2AuthorizedClientProvider authorizedClientProvider = OAuth2AuthorizedClientProviderBuilder.builder()
				.authorizationCode().refreshToken().clientCredentials().build();
		// The manager resolves registrations from the repository and saves authorized clients to
		// the injected authorized-client repository.
		DefaultOAuth2AuthorizedClientManager authorizedClientManager = new DefaultOAuth2AuthorizedClientManager(
				clientRegistrationRepository, authorizedClientRepository);
		authorizedClientManager.setAuthorizedClientProvider(authorizedClientProvider);
		return authorizedClientManager;
	}

	@Bean
	public WebClient webClient(OAuth2AuthorizedClientManager authorizedClientManager) {
		// The exchange filter uses the manager to attach an OAuth2 access token to requests made
		// through the returned WebClient.
		ServletOAuth2AuthorizedClientExchangeFilterFunction oauth2Client = new ServletOAuth2AuthorizedClientExchangeFilterFunction(
				authorizedClientManager);
		return WebClient.builder().apply(oauth2Client.oauth2Configuration()).build();
	}
}
