/*
 * Handles the provider's redirect after login: it takes the authorization code, posts it to the
 * provider's token endpoint with client authentication, and records the resulting token in the
 * injected OAuth2ClientContext. The authentication returned holds the raw access token as
 * principal and no authorities. The pass-through manager returns it unchanged, and the success
 * handler then redirects to /. For private_key_jwt, the keystore is opened and the assertion
 * signed again on every callback.
 */
package com.galrivio.ap.components.loginmodule.settings.security;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.galrivio.ap.components.loginmodule.settings.configuration.constant.ApLoginSettingsConstants;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.interfaces.RSAPrivateKey;
import java.time.Instant;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.security.authentication.AuthenticationServiceException;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.core.Authentication;
import org.springframework.security.jwt.JwtHelper;
import org.springframework.security.jwt.crypto.sign.RsaSigner;
import org.springframework.security.oauth2.client.OAuth2ClientContext;
import org.springframework.security.oauth2.client.registration.ClientRegistration;
import org.springframework.security.oauth2.client.registration.ClientRegistrationRepository;
import org.springframework.security.oauth2.common.OAuth2AccessToken;
import org.springframework.security.oauth2.core.ClientAuthenticationMethod;
import org.springframework.security.web.authentication.AbstractAuthenticationProcessingFilter;
import org.springframework.security.web.authentication.SimpleUrlAuthenticationSuccessHandler;
import org.springframework.security.web.authentication.preauth.PreAuthenticatedAuthenticationToken;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

/**
 * OpenID Connect callback in OpenID mode (auth.provider=openid). The provider sends the browser to
 * {@code <redirect.url>/sickplatform?code=...}; this filter exchanges the code at the token
 * endpoint of the "my-client" registration (client_secret_basic with the client secret, or
 * private_key_jwt with a client assertion signed by the key of the JKS_PATH/JKS_PASS/JKS_ALIAS
 * keystore), turns the answer into an OAuth2AccessToken with GenOldAccessToken, keeps it in the
 * session's OAuth2ClientContext and sends the browser to "/", where OpenIdController verifies the
 * id_token and signs the user in.
 */
public class JwtOpenIdConnectFilter extends AbstractAuthenticationProcessingFilter {

	private static final Logger LOG = LoggerFactory.getLogger(JwtOpenIdConnectFilter.class);

	/**
	 * Must match a registration id known to the repository; otherwise findByRegistrationId returns
	 * null and the method fails with a NullPointerException.
	 */
	private static final String REGISTRATION_ID = "my-client";

	@Autowired
	private ClientRegistrationRepository clientRegistrationRepository;

	@Autowired
	private OAuth2ClientContext context;

	@Autowired
	private Environment env;

	/**
	 * A single RestTemplate with default settings serves every callback; it can be shared across
	 * threads once built.
	 */
	private final RestTemplate restTemplate = new RestTemplate();

	/**
	 * @param defaultFilterProcessesUrl the callback path
	 * @param dataSource the login module data source (not needed by this filter)
	 */
	public JwtOpenIdConnectFilter(String defaultFilterProcessesUrl, DataSource dataSource) {
		super(defaultFilterProcessesUrl);
		// The token is checked by OpenIdController on "/", so the manager passes it on unchanged.
		setAuthenticationManager(authentication -> authentication);
		// On success the browser always goes to /, never to a saved request.
		setAuthenticationSuccessHandler(new SimpleUrlAuthenticationSuccessHandler("/"));
	}

	@Override
	public Authentication attemptAuthentication(HttpServletRequest request, HttpServletResponse response)
			throws IOException {
		String code = request.getParameter("code");
		// The provider's error parameter goes into the message and reads null when the provider
		// sent neither a code nor an error. The exception reaches the filter's failure handler.
		if (code == null || code.isEmpty()) {
			throw new BadCredentialsException("No authorization code: " + request.getParameter("error"));
		}
		ClientRegistration registration = clientRegistrationRepository.findByRegistrationId(REGISTRATION_ID);
		MultiValueMap<String, String> form = new LinkedMultiValueMap<>();
		form.add("grant_type", "authorization_code");
		form.add("code", code);
		// Must equal the redirect URI used in the authorization request, so it is taken from the
		// same registration.
		form.add("redirect_uri", registration.getRedirectUri());
		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
		headers.setAccept(List.of(MediaType.APPLICATION_JSON));
		// Any method other than client_secret_basic, including client_secret_post, takes the
		// assertion branch.
		if (ClientAuthenticationMethod.CLIENT_SECRET_BASIC.equals(registration.getClientAuthenticationMethod())) {
			headers.setBasicAuth(registration.getClientId(), registration.getClientSecret());
		} else {
			form.add("client_id", registration.getClientId());
			// This fixed type tells the endpoint that client_assertion holds a JWT bearer
			// assertion.
			form.add("client_assertion_type", "urn:ietf:params:oauth:client-assertion-type:jwt-bearer");
			try {
				form.add("client_assertion", clientAssertion(registration));
			} catch (AzureActiveDirectoryAssertionException e) {
				// Rethrown as an AuthenticationServiceException, so the failure is reported as a
				// server-side problem and not as bad credentials.
				throw new AuthenticationServiceException(e.getMessage(), e);
			}
		}
		String body;
		try {
			// A non-2xx answer makes RestTemplate throw a RestClientException subclass, which is
			// caught below. The body is read as a plain string.
			body = restTemplate.postForObject(registration.getProviderDetails().getTokenUri(),
					new HttpEntity<>(form, headers), String.class);
		} catch (RestClientException e) {
			LOG.error("OpenID token request failed: {}", e.getMessage());
			// Only the message is logged, and the callback then fails as bad credentials with the
			// cause attached.
			throw new BadCredentialsException("Could not obtain the OpenID access token", e);
		}
		// A malformed body throws IOException out of this method. A body without access_token
		// fails with a NullPointerException inside the parser.
		OAuth2AccessToken accessToken = new GenOldAccessToken().extractAccessToken(body);
		context.setAccessToken(accessToken);
		// The principal is the token value, the credentials are null and no authorities are
		// granted.
		return new PreAuthenticatedAuthenticationToken(accessToken.getValue(), null, Collections.emptyList());
	}

	/**
	 * A client assertion (RFC 7523) for the token endpoint, signed with the keystore's key and
	 * naming its certificate by the x5t header.
	 */
	private String clientAssertion(ClientRegistration registration) throws AzureActiveDirectoryAssertionException {
		try {
			// A missing JKS_PASS gives an empty password. A missing JKS_PATH makes new File(null)
			// throw a NullPointerException, which is caught below as a RuntimeException.
			char[] password = env.getProperty(ApLoginSettingsConstants.JKS_PASS, "").toCharArray();
			String alias = env.getProperty(ApLoginSettingsConstants.JKS_ALIAS);
			// This overload detects the keystore type from the file's contents.
			KeyStore keyStore = KeyStore.getInstance(new File(env.getProperty(ApLoginSettingsConstants.JKS_PATH)), password);
			// A non-RSA key fails this cast. A wrong alias makes getCertificate return null, so
			// the next line throws; both failures are caught below as RuntimeException.
			RSAPrivateKey key = (RSAPrivateKey) keyStore.getKey(alias, password);
			// x5t is the SHA-1 digest of the DER-encoded certificate, written as Base64url without
			// padding, so the 20-byte digest becomes 27 characters.
			byte[] thumbprint = MessageDigest.getInstance("SHA-1").digest(keyStore.getCertificate(alias).getEncoded());
			long now = Instant.now().getEpochSecond();
			Map<String, Object> claims = new LinkedHashMap<>();
			claims.put("iss", registration.getClientId());
			claims.put("sub", registration.getClientId());
			// The audience is the token endpoint itself, so the assertion is meant only for that
			// endpoint.
			claims.put("aud", registration.getProviderDetails().getTokenUri());
			// A fresh random jti on each call lets the provider recognise a replayed assertion.
			claims.put("jti", UUID.randomUUID().toString());
			claims.put("nbf", now);
			// Valid from now for 300 seconds: an assertion built at epoch second 1000 is usable
			// until 1300.
			claims.put("exp", now + 300);
			// Signs the JSON claims with the RSA key, adds x5t to the header, and returns the
			// compact header.claims.signature form.
			return JwtHelper.encode(new ObjectMapper().writeValueAsString(claims), new RsaSigner(key),
					Map.of("x5t", Base64.getUrlEncoder().withoutPadding().encodeToString(thumbprint))).getEncoded();
		} catch (GeneralSecurityException | IOException | RuntimeException e) {
			// Every failure, runtime ones included, becomes this one checked exception with its
			// cause attached.
			throw new AzureActiveDirectoryAssertionException("Could not build the OpenID client assertion", e);
		}
	}
}
