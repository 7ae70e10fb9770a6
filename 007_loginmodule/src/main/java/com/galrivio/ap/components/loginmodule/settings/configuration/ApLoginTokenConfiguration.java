/*
 * Declares two beans: a JWT token store over whichever JwtAccessTokenConverter bean is injected,
 * and a BCrypt password encoder.
 */
package com.galrivio.ap.components.loginmodule.settings.configuration;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.security.oauth2.provider.token.TokenStore;
import org.springframework.security.oauth2.provider.token.store.JwtAccessTokenConverter;
import org.springframework.security.oauth2.provider.token.store.JwtTokenStore;

/**
 * Tokens are JWTs made and read by the primary JWT converter; passwords are stored as BCrypt
 * hashes.
 */
@Configuration
public class ApLoginTokenConfiguration {

	@Bean
	public TokenStore tokenStore(JwtAccessTokenConverter jwtAccessTokenConverter) {
		// A JwtTokenStore keeps nothing server-side; it reads tokens back by decoding them with
		// the converter, so that converter must be able to verify the tokens it receives.
		return new JwtTokenStore(jwtAccessTokenConverter);
	}

	@Bean
	public PasswordEncoder passwordEncoder() {
		// Default cost factor of 10. Each hash carries its own random salt, so equal passwords
		// give different hashes.
		return new BCryptPasswordEncoder();
	}
}
