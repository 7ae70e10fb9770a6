package com.galrivio.ap.components.loginmodule.settings.security;

import java.util.Collections;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.core.Authentication;
import org.springframework.security.oauth2.client.OAuth2RestTemplate;
import org.springframework.security.oauth2.common.OAuth2AccessToken;
import org.springframework.security.oauth2.common.exceptions.OAuth2Exception;
import org.springframework.security.web.authentication.AbstractAuthenticationProcessingFilter;
import org.springframework.security.web.authentication.SimpleUrlAuthenticationSuccessHandler;
import org.springframework.security.web.authentication.preauth.PreAuthenticatedAuthenticationToken;

/**
 * OpenID callback of the legacy OAuth2 client: the rest template sends the browser to the
 * provider (through OAuth2ClientContextFilter), exchanges the returned code and keeps the token in
 * the OAuth2ClientContext; the browser then goes on to "/".
 */
public class OpenIdConnectFilter extends AbstractAuthenticationProcessingFilter {

	private OAuth2RestTemplate restTemplate;

	/**
	 * @param defaultFilterProcessesUrl the callback path
	 * @param dataSource the login module data source (not needed by this filter)
	 */
	public OpenIdConnectFilter(String defaultFilterProcessesUrl, DataSource dataSource) {
		super(defaultFilterProcessesUrl);
		// The token is checked by OpenIdController on "/", so the manager passes it on unchanged.
		setAuthenticationManager(authentication -> authentication);
		setAuthenticationSuccessHandler(new SimpleUrlAuthenticationSuccessHandler("/"));
	}

	public void setRestTemplate(OAuth2RestTemplate restTemplate) {
		this.restTemplate = restTemplate;
	}

	@Override
	public Authentication attemptAuthentication(HttpServletRequest request, HttpServletResponse response) {
		OAuth2AccessToken accessToken;
		try {
			accessToken = restTemplate.getAccessToken();
		} catch (OAuth2Exception e) {
			throw new BadCredentialsException("Could not obtain the OpenID access token", e);
		}
		return new PreAuthenticatedAuthenticationToken(accessToken.getValue(), null, Collections.emptyList());
	}
}
