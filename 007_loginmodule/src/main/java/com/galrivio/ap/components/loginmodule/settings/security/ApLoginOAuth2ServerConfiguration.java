/*
 * Configures Spring Security OAuth2 for the login module: it sets up a JWT access-token converter,
 * one of two resource-server setups, and an authorization server. The converter copies the
 * deployment id and login source from the OAuth2 request extensions into token claims, and
 * attaches the decoded claim map to the authentication as its details. Exactly one resource-server
 * class loads, chosen by the auth.provider property. Each registers its own OpenID filter and the
 * same list of public endpoints. The authorization server wraps the injected authentication
 * manager twice: a plain wrapper inside the token services, and a wrapper for the token endpoint
 * that also applies IP and username lockout through the shared login-attempt service.
 */
package com.galrivio.ap.components.loginmodule.settings.security;

import com.galrivio.ap.components.loginmodule.settings.errors.ApLoginBadCredentialsException;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.annotation.Primary;
import org.springframework.core.type.AnnotatedTypeMetadata;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.InternalAuthenticationServiceException;
import org.springframework.security.authentication.LockedException;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.core.Authentication;
import org.springframework.security.oauth2.client.OAuth2RestTemplate;
import org.springframework.security.oauth2.client.filter.OAuth2ClientContextFilter;
import org.springframework.security.oauth2.common.OAuth2AccessToken;
import org.springframework.security.oauth2.common.exceptions.OAuth2Exception;
import org.springframework.security.oauth2.config.annotation.configurers.ClientDetailsServiceConfigurer;
import org.springframework.security.oauth2.config.annotation.web.configuration.AuthorizationServerConfigurerAdapter;
import org.springframework.security.oauth2.config.annotation.web.configuration.EnableAuthorizationServer;
import org.springframework.security.oauth2.config.annotation.web.configuration.EnableResourceServer;
import org.springframework.security.oauth2.config.annotation.web.configuration.ResourceServerConfigurerAdapter;
import org.springframework.security.oauth2.config.annotation.web.configurers.AuthorizationServerEndpointsConfigurer;
import org.springframework.security.oauth2.config.annotation.web.configurers.AuthorizationServerSecurityConfigurer;
import org.springframework.security.oauth2.config.annotation.web.configurers.ResourceServerSecurityConfigurer;
import org.springframework.security.oauth2.provider.OAuth2Authentication;
import org.springframework.security.oauth2.provider.token.AuthorizationServerTokenServices;
import org.springframework.security.oauth2.provider.token.TokenStore;
import org.springframework.security.oauth2.provider.token.store.JwtAccessTokenConverter;
import org.springframework.security.web.authentication.SimpleUrlAuthenticationFailureHandler;
import org.springframework.security.web.authentication.preauth.AbstractPreAuthenticatedProcessingFilter;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

@Configuration
@EnableJpaRepositories(basePackages = "com.galrivio.ap.components.loginmodule.repository")
public class ApLoginOAuth2ServerConfiguration {

	/**
	 * Both resource-server configurations register under this resource id, so whichever one loads
	 * accepts tokens for the same resource.
	 */
	private static final String RESOURCE_ID = "restservice";

	/**
	 * This class is both a configuration class and a JwtAccessTokenConverter. It therefore lands
	 * in the context as a converter bean as well as defining the primary one below.
	 */
	@Configuration
	public static class JwtConverter extends JwtAccessTokenConverter {

		@Override
		public OAuth2Authentication extractAuthentication(final Map<String, ?> map) {
			// The superclass builds the authentication from the standard claims. Attaching the
			// full map as details keeps custom claims such as DEPLOYMENTID and LOGINSOURCE
			// reachable from the authentication.
			final OAuth2Authentication auth = super.extractAuthentication(map);
			auth.setDetails(map);
			return auth;
		}

		@Override
		public Map<String, ?> convertAccessToken(final OAuth2AccessToken token, final OAuth2Authentication authentication) {
			// The cast lets the custom claims be added to the map the superclass returned.
			@SuppressWarnings("unchecked")
			final Map<String, Object> claims = (Map<String, Object>) super.convertAccessToken(token, authentication);
			// The deployment id and login source of the user come from the request extensions.
			final Map<String, ?> extensions = authentication.getOAuth2Request().getExtensions();
			final Object deploymentId = extensions.get("deployment_id");
			final Object loginSource = extensions.get("login_source");
			// Claims are added only for present extensions, so a token never carries a null value
			// under these names. For example, extensions holding only deployment_id=7 yield
			// DEPLOYMENTID=7 and no LOGINSOURCE claim.
			if (deploymentId != null) claims.put("DEPLOYMENTID", deploymentId);
			if (loginSource != null) claims.put("LOGINSOURCE", loginSource);
			return claims;
		}

		/**
		 * Primary is needed because JwtConverter itself is also a JwtAccessTokenConverter bean.
		 * Without it, autowiring a single converter, as AuthorizationServerConfiguration does,
		 * would find two candidates.
		 */
		@Bean
		@Primary
		public JwtAccessTokenConverter createJwtAccessTokenConverter() {
			final JwtAccessTokenConverter converter = new JwtAccessTokenConverter();
			// The outer converter handles JWT encoding and decoding. A new JwtConverter instance
			// maps between tokens and claims, so the overrides above run inside the primary bean.
			converter.setAccessTokenConverter(new JwtConverter());
			return converter;
		}

	}

	/**
	 * Loads when auth.provider is absent or is any value other than openid. The condition is the
	 * exact opposite of the one on JwtOpenIdResourceServerConfiguration, so exactly one of the two
	 * applies.
	 */
	@Configuration
	@EnableResourceServer
	@Conditional(AuthProviderNotOpenIdCondition.class)
	// only load this when auth.provider is not openid; for openid the openid resource server configuration applies
	protected static class ResourceServerConfiguration extends ResourceServerConfigurerAdapter {

		@Value("${http_security_origin_xframes:false}")
		private boolean allowFraming;

		@Value("${http_security_origin_xframes_all:false}")
		private boolean allowFramingAll;

		@Autowired
		private TokenStore tokenStore;

		@Autowired
		@Qualifier("loginModuleComponentDataSource")
		private DataSource loginModuleComponentDataSource;

		/**
		 * The lazy injection hands in a proxy, so the rest template bean is looked up on its first
		 * use rather than when this configuration is built.
		 */
		@Lazy
		@Autowired
		private OAuth2RestTemplate restTemplate;

		@Override
		public void configure(final ResourceServerSecurityConfigurer resources) {
			// Incoming bearer tokens are read through the shared token store.
			resources.resourceId(RESOURCE_ID).tokenStore(tokenStore);
		}
		
		/**
		 * Because this is a bean method on a configuration class, the call from configure below
		 * gets the same singleton filter. The failure handler redirects to "/".
		 */
		@Bean
		public OpenIdConnectFilter openIdFilter() {
		    OpenIdConnectFilter filter = new OpenIdConnectFilter("/sickplatform", loginModuleComponentDataSource);
		    filter.setRestTemplate(restTemplate);
		    filter.setAuthenticationFailureHandler(new SimpleUrlAuthenticationFailureHandler("/"));
		    return filter;
		}

		@Override
		public void configure(final HttpSecurity http) throws Exception {
			// With the all-origins flag set, the X-Frame-Options header is turned off and the
			// other flag is ignored. With only the same-origin flag set, the header is SAMEORIGIN.
			// With neither set, Spring Security's default of DENY stays.
			if (!allowFramingAll && allowFraming) {
				http.headers().frameOptions().sameOrigin();

			} else if (allowFramingAll) {
				http.headers().frameOptions().disable();
			}

			http.cors().and()  // enables cross origin
					.csrf().disable()
					.addFilterAfter(new OAuth2ClientContextFilter(), AbstractPreAuthenticatedProcessingFilter.class)
					.addFilterAfter(openIdFilter(), OAuth2ClientContextFilter.class)
					.authorizeRequests()
					.antMatchers(HttpMethod.GET, "/api/v1/allruletypes").permitAll()
					.antMatchers(HttpMethod.GET, "/api/v1/getrules").permitAll()
					.antMatchers(HttpMethod.GET, "/api/v1/refresh/rules").permitAll()
					.antMatchers(HttpMethod.GET, "/api/v1/privilege/all").permitAll()
					.antMatchers(HttpMethod.GET, "/api/v1/preferences/global").permitAll()
					.antMatchers(HttpMethod.GET, "/api/v1/settings").permitAll()
					.antMatchers(HttpMethod.POST, "/api/v1/log").permitAll() // front-end logging to server
					.antMatchers(HttpMethod.GET, "/api/i18nl10n/v1/retrieveMessage").permitAll() //for localization..
					.antMatchers(HttpMethod.GET, "/api/i18nl10n/v1/retrieveMessages").permitAll() //for localization..
					.antMatchers(HttpMethod.GET, "/api/v1/settings/timezones").permitAll()
					.antMatchers(HttpMethod.POST, "/api/v1/token").permitAll()  // allowing token requests
					.antMatchers(HttpMethod.POST, "/api/v1/token/openid").permitAll()  // allowing token requests
					.antMatchers(HttpMethod.GET, "/api/v1/global/configuration").permitAll()
					.antMatchers(HttpMethod.GET, "/api/v1/settings/auth/provider").permitAll()   // allow access to auth provider type without authentication
					.antMatchers(HttpMethod.GET, "/api/v1/serverdatetime").permitAll()  // server date time is readable without authentication
					.antMatchers(HttpMethod.GET, "/api/etl-stats").permitAll()  // requires no authentication
					.antMatchers("/api/**").authenticated();
		}

		
	}

	/**
	 * Spring Boot compares havingValue without regard to case, so "OpenID" also selects this
	 * class.
	 */
	@Configuration
	@EnableResourceServer
	@ConditionalOnProperty(name="auth.provider",havingValue="openid")
	// only load this when auth.provider=openid
	protected static class JwtOpenIdResourceServerConfiguration extends ResourceServerConfigurerAdapter {

		@Value("${http_security_origin_xframes:false}")
		private boolean allowFraming;

		@Value("${http_security_origin_xframes_all:false}")
		private boolean allowFramingAll;

		@Autowired
		private TokenStore tokenStore;

		@Autowired
		@Qualifier("loginModuleComponentDataSource")
		private DataSource loginModuleComponentDataSource;

		@Lazy
		@Autowired
		private OAuth2RestTemplate restTemplate;

		@Override
		public void configure(final ResourceServerSecurityConfigurer resources) {
			resources.resourceId(RESOURCE_ID).tokenStore(tokenStore);
		}
		
		/**
		 * This bean shares the name openIdFilter with the one in ResourceServerConfiguration. Only
		 * one is registered because the two class conditions exclude each other. Unlike that
		 * filter, this one is given no rest template.
		 */
		@Bean
		public JwtOpenIdConnectFilter openIdFilter() {
		    JwtOpenIdConnectFilter filter = new JwtOpenIdConnectFilter("/sickplatform", loginModuleComponentDataSource);
		    filter.setAuthenticationFailureHandler(new SimpleUrlAuthenticationFailureHandler("/"));
		    return filter;
		}

		@Override
		public void configure(final HttpSecurity http) throws Exception {
			if (!allowFramingAll && allowFraming) {
				http.headers().frameOptions().sameOrigin();

			} else if (allowFramingAll) {
				http.headers().frameOptions().disable();
			}

			// This list repeats the one in ResourceServerConfiguration. Editing one list leaves
			// the other auth mode unchanged.
			http.cors().and()  // enables cross origin
					.csrf().disable()
					.addFilterAfter(new OAuth2ClientContextFilter(), AbstractPreAuthenticatedProcessingFilter.class)
					.addFilterAfter(openIdFilter(), OAuth2ClientContextFilter.class)
					.authorizeRequests()
					.antMatchers(HttpMethod.GET, "/api/v1/allruletypes").permitAll()
					.antMatchers(HttpMethod.GET, "/api/v1/getrules").permitAll()
					.antMatchers(HttpMethod.GET, "/api/v1/refresh/rules").permitAll()
					.antMatchers(HttpMethod.GET, "/api/v1/privilege/all").permitAll()
					.antMatchers(HttpMethod.GET, "/api/v1/preferences/global").permitAll()
					.antMatchers(HttpMethod.GET, "/api/v1/settings").permitAll()
					.antMatchers(HttpMethod.POST, "/api/v1/log").permitAll() // front-end logging to server
					.antMatchers(HttpMethod.GET, "/api/i18nl10n/v1/retrieveMessage").permitAll() //for localization..
					.antMatchers(HttpMethod.GET, "/api/i18nl10n/v1/retrieveMessages").permitAll() //for localization..
					.antMatchers(HttpMethod.GET, "/api/v1/settings/timezones").permitAll()
					.antMatchers(HttpMethod.POST, "/api/v1/token").permitAll()  // allowing token requests
					.antMatchers(HttpMethod.POST, "/api/v1/token/openid").permitAll()  // allowing token requests
					.antMatchers(HttpMethod.GET, "/api/v1/global/configuration").permitAll()
					.antMatchers(HttpMethod.GET, "/api/v1/settings/auth/provider").permitAll()   // allow access to auth provider type without authentication
					.antMatchers(HttpMethod.GET, "/api/v1/serverdatetime").permitAll()  // server date time is readable without authentication
					.antMatchers(HttpMethod.GET, "/api/etl-stats").permitAll()  // requires no authentication
					.antMatchers("/api/**").authenticated();
		}

	}
	
	/**
	 * An absent auth.provider counts as not openid. The comparison ignores letter case, as the
	 * opposite condition does.
	 */
	static class AuthProviderNotOpenIdCondition implements Condition {
		@Override
		public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
			// For example, a value of "OpenID" makes this return false, while "ldap" returns true.
			String authProvider = context.getEnvironment().getProperty("auth.provider");
			return !"openid".equalsIgnoreCase(authProvider);
		}
	}

	/**
	 * Issues tokens through the custom token services. Clients are read from the login-module data
	 * source. Password logins pass through a lockout and OpenID-only wrapper.
	 */
	@Configuration
	@EnableAuthorizationServer
	protected static class AuthorizationServerConfiguration extends AuthorizationServerConfigurerAdapter {

		private static final Logger logger = LoggerFactory.getLogger(AuthorizationServerConfiguration.class);

		@Autowired
		private JwtAccessTokenConverter jwtAccessTokenConverter;

		@Autowired
		private TokenStore tokenStore;

		@Autowired
		@Qualifier("authenticationManagerBean")
		private AuthenticationManager authenticationManager;

		@Autowired
		IApLoginCustomUserDetailsService userDetailsService;

		@Autowired
		@Qualifier("loginModuleComponentDataSource")
		private DataSource loginModuleComponentDataSource;

		@Autowired
		private LDAPUserDetailsMapper ldapUserDetailsMapper;

		/**
		 * Together with allowDatabaseLogin this decides OpenID-only mode. Password authentication
		 * is refused only when the provider is openid and database login is false.
		 */
		@Value("${auth.provider:db}")
		private String authProvider;

		@Value("${allow.database.login:false}")
		private boolean allowDatabaseLogin;

		/**
		 * This resolves lazily to the bean built by customTokenService() in this same class.
		 */
		@Autowired
		@Qualifier("customTokenService")
		@Lazy
		private AuthorizationServerTokenServices customTokenService;

		@Autowired
		private ApLoginAttemptService loginAttemptService;

		@Autowired
		private ApLoginIPResolver realIpResolver;

		@Bean
		@Primary
		@Qualifier("customTokenService")
		public AuthorizationServerTokenServices customTokenService() {
			logger.info("Creating customTokenService bean - auth.provider={}, allow.database.login={}", authProvider, allowDatabaseLogin);
			
			// Create a wrapping AuthenticationManager that checks OpenID-only mode at runtime
			AuthenticationManager wrappedAuthenticationManager = authentication -> {
				logger.info("Wrapped AuthenticationManager called - type={}, principal={}, auth.provider={}, allow.database.login={}", 
					authentication.getClass().getSimpleName(), authentication.getPrincipal(), authProvider, allowDatabaseLogin);
				
				// Check OpenID-only mode at runtime (when authentication is actually attempted)
				if ("openid".equalsIgnoreCase(authProvider) && !allowDatabaseLogin) {
					logger.warn("BLOCKING authentication: OpenID-only mode is enabled (allow.database.login=false)");
					throw new ApLoginBadCredentialsException("Authentication via username/password is disabled. Please use OpenID authentication.");
				}
				
				logger.info("ALLOWING authentication: Delegating to authentication manager");
				return authenticationManager.authenticate(authentication);
			};
			
			ApLoginCustomTokenService cts = new ApLoginCustomTokenService();
			cts.setTokenStore(tokenStore);
			cts.setSupportRefreshToken(true);
			cts.setReuseRefreshToken(false);
			// Inside a configuration class this call returns the apLoginClientDetailsService
			// singleton rather than a new instance.
			cts.setClientDetailsService(clientDetailsService());
			cts.setAuthenticationManager(wrappedAuthenticationManager);
			cts.setTokenEnhancer(jwtAccessTokenConverter);

			logger.info("customTokenService bean created with wrapped AuthenticationManager");
			return cts;
		}

		// Named apart from the clientDetailsService bean that @EnableAuthorizationServer defines.
		@Bean(name = "apLoginClientDetailsService")
		public ApLoginCustomClientDetailsService clientDetailsService() {
			return new ApLoginCustomClientDetailsService(loginModuleComponentDataSource);
		}

		@Override
		public void configure(final AuthorizationServerEndpointsConfigurer endpoints) throws Exception {
			logger.info("Configuring AuthorizationServerEndpoints - auth.provider={}, allow.database.login={}", authProvider, allowDatabaseLogin);
			
			// Create wrapping AuthenticationManager that applies login lockout and blocks authentication when OpenID-only mode is enabled
			AuthenticationManager wrappedAuthenticationManager = authentication -> {
				// The principal's string form is the key for per-account lockout counts.
				String username = authentication.getPrincipal().toString();
				String ipAddress = getClientIpAddress();
				
				logger.info("Wrapped AuthenticationManager called (from configure) - type={}, principal={}, auth.provider={}, allow.database.login={}", 
					authentication.getClass().getSimpleName(), username, authProvider, allowDatabaseLogin);
				
				// Check if IP is blocked
				if (loginAttemptService.isIpBlocked(ipAddress)) {
					loginAttemptService.loginFailed(username, ipAddress);
					logger.error("BLOCKED: IP {} is locked out.", ipAddress);
					throw new LockedException("IP temporarily locked due to many failed login attempts. Please try again later.");
				}
				
				// Check if user is blocked
				if (loginAttemptService.isBlocked(username)) {
					loginAttemptService.loginFailed(username, ipAddress);
					logger.error("BLOCKED: User {} is locked out.", username);
					throw new LockedException("Account temporarily locked due to many failed login attempts. Please try again later.");
				}
				
				// Check OpenID-only mode at runtime (when authentication is actually attempted)
				if ("openid".equalsIgnoreCase(authProvider) && !allowDatabaseLogin) {
					logger.warn("BLOCKING authentication: OpenID-only mode is enabled (allow.database.login=false)");
					throw new ApLoginBadCredentialsException("Authentication via username/password is disabled. Please use OpenID authentication.");
				}
				
				logger.info("ALLOWING authentication: Delegating to actual authentication manager");
				
				// Only these two exception types count as failed attempts. Any other exception
				// from the delegate propagates without updating the counters. A success clears the
				// counts for both the username and the IP.
				try {
					// Attempt actual authentication
					Authentication result = authenticationManager.authenticate(authentication);
					
					// If successful, reset login attempts
					loginAttemptService.loginSucceeded(username, ipAddress);
					logger.info("Authentication SUCCEEDED for user: {}", username);
					
					return result;
					
				} catch (InternalAuthenticationServiceException e) {
					loginAttemptService.loginFailed(username, ipAddress);
					// The remaining-attempt count is looked up by username only, not by IP.
					int remainingAttempts = loginAttemptService.getRemainingAttempts(username);
					logger.error("Authentication FAILED for user: {}. Remaining attempts: {}", username, remainingAttempts);
					throw e;
				} catch (ApLoginBadCredentialsException e) {
					loginAttemptService.loginFailed(username, ipAddress);
					int remainingAttempts = loginAttemptService.getRemainingAttempts(username);
					logger.error("Authentication FAILED for user: {}. Remaining attempts: {}", username, remainingAttempts);
					throw e;
				}
			};
			
			// The token endpoint uses the lockout wrapper, not the one inside customTokenService.
			endpoints
					.authenticationManager(wrappedAuthenticationManager)
					.tokenServices(customTokenService)
					.userDetailsService(userDetailsService)
					.exceptionTranslator(exception -> {
						// An OAuth2 error becomes a response with its own HTTP status and a body
						// carrying the same message. The failure is also logged through the LDAP
						// mapper. Any other exception is rethrown unchanged.
						if (exception instanceof OAuth2Exception) {
							var oAuth2Exception = (OAuth2Exception) exception;
							ldapUserDetailsMapper.logLdapAuthenticationFailure(oAuth2Exception);
							return ResponseEntity.status(oAuth2Exception.getHttpErrorCode())
									.body(new ApLoginBadCredentialsException(oAuth2Exception.getMessage()));
						}
						throw exception;
					});
		}
		
		/**
		 * Get the real client IP address from the current HTTP request.
		 */
		private String getClientIpAddress() {
			// The request attributes are bound to the current thread. They are null when no
			// request is being handled there.
			ServletRequestAttributes attrs = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
			if (attrs == null) {
				// Every call made without a bound request shares this one IP key for lockout
				// purposes.
				return "UNKNOWN";
			}
			
			HttpServletRequest request = attrs.getRequest();
			return realIpResolver.resolve(request);
		}

		@Override
		public void configure(final ClientDetailsServiceConfigurer clients) throws Exception {
			// Client registrations are read over JDBC from the login-module data source.
			clients
					.jdbc(loginModuleComponentDataSource);
		}

		@Override
		public void configure(final AuthorizationServerSecurityConfigurer oauthServer) throws Exception {
			// The token-key endpoint is open to anyone. The check-token endpoint requires an
			// authenticated caller.
			oauthServer.tokenKeyAccess("permitAll()")
					.checkTokenAccess("isAuthenticated()");
		}

	}
}
