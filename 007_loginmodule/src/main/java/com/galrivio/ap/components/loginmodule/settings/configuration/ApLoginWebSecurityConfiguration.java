/*
 * Registers every AuthenticationProvider bean with the authentication manager in list order, then
 * appends a pre-authenticated provider backed by the custom user details service. The resulting
 * manager is exposed as a bean.
 */
package com.galrivio.ap.components.loginmodule.settings.configuration;

import com.galrivio.ap.components.loginmodule.settings.security.IApLoginCustomUserDetailsService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Lazy;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.config.annotation.authentication.builders.AuthenticationManagerBuilder;
import org.springframework.security.config.annotation.web.configuration.WebSecurityConfigurerAdapter;
import org.springframework.security.core.userdetails.UserDetailsByNameServiceWrapper;
import org.springframework.security.web.authentication.preauth.PreAuthenticatedAuthenticationProvider;

/**
 * The authentication manager of user logins (authenticationManagerBean): the authentication
 * provider beans (the database users' one among them), and a pre-authenticated provider that
 * reloads the user when a refresh token is used.
 */
@Configuration
public class ApLoginWebSecurityConfiguration extends WebSecurityConfigurerAdapter {

	@Autowired
	@Lazy
	private List<AuthenticationProvider> authenticationProviders;

	@Autowired
	@Lazy
	private IApLoginCustomUserDetailsService userDetailsService;

	@Override
	protected void configure(AuthenticationManagerBuilder auth) {
		// The manager tries providers in registration order, skips those that do not support the
		// token, and stops at the first result. The refresh provider added below is therefore
		// consulted last.
		authenticationProviders.forEach(auth::authenticationProvider);
		PreAuthenticatedAuthenticationProvider refreshProvider = new PreAuthenticatedAuthenticationProvider();
		// The wrapper passes the pre-authenticated token's name to loadUserByUsername, so a
		// refresh gets a freshly loaded user with current authorities.
		refreshProvider.setPreAuthenticatedUserDetailsService(new UserDetailsByNameServiceWrapper<>(userDetailsService));
		auth.authenticationProvider(refreshProvider);
	}

	@Bean
	@Override
	public AuthenticationManager authenticationManagerBean() throws Exception {
		// Overridden only to add @Bean, because the adapter does not publish its manager by
		// itself.
		return super.authenticationManagerBean();
	}
}
