/*
 * Builds the Swagger 2 documentation group LUMP for login-module handlers whose paths match
 * /api/v1, active only when swagger.enabled is true. The Docket combines API metadata, a locale
 * query parameter on every operation, and three security schemes: an OAuth2 password grant, a
 * header API key and a cookie API key. The OAuth2 token URL is computed once, at bean creation,
 * from the host's network address, the server.port property and whether the SSL key-store settings
 * are complete.
 */
package com.galrivio.ap.services.loginmodule.settings.configuration;

import com.galrivio.ap.network.NetworkUtil;

import java.net.Inet4Address;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;

import springfox.documentation.builders.ApiInfoBuilder;
import springfox.documentation.builders.ParameterBuilder;
import springfox.documentation.builders.PathSelectors;
import springfox.documentation.builders.RequestHandlerSelectors;
import springfox.documentation.schema.ModelRef;
import springfox.documentation.service.ApiInfo;
import springfox.documentation.service.ApiKey;
import springfox.documentation.service.AuthorizationScope;
import springfox.documentation.service.GrantType;
import springfox.documentation.service.OAuth;
import springfox.documentation.service.Parameter;
import springfox.documentation.service.ResourceOwnerPasswordCredentialsGrant;
import springfox.documentation.service.SecurityReference;
import springfox.documentation.service.SecurityScheme;
import springfox.documentation.spi.DocumentationType;
import springfox.documentation.spi.service.contexts.SecurityContext;
import springfox.documentation.spring.web.paths.DefaultPathProvider;
import springfox.documentation.spring.web.plugins.Docket;
import springfox.documentation.swagger.web.SecurityConfiguration;
import springfox.documentation.swagger2.annotations.EnableSwagger2;

/**
 * @Description Swagger configuration class
 *
 */
@ConditionalOnProperty(name = "swagger.enabled", havingValue = "true", matchIfMissing = false)
@Configuration
@EnableSwagger2
public class ApLoginSwaggerConfiguration {

	public static final Logger LOG = LoggerFactory.getLogger(ApLoginSwaggerConfiguration.class);
	public static final String SWAGGER_API_VERSION = "1.0";
	public static final String LICENSE_TEXT = "License terms";
	public static final String TITLE = "Acme- Login User Management";
	public static final String DESCRIPTION = "A comprehensive set of APIs for for user, group, role and privilege management. It provides session management capabilities to the user. \nHere a group refers to a logical grouping of users/user profiles";
	@Autowired
	private Environment env;

	private static ApiInfo apiInfo() {
		return new ApiInfoBuilder().title(TITLE).description(DESCRIPTION).license(LICENSE_TEXT)
				.version(SWAGGER_API_VERSION).build();
	}

	@Bean
	public Docket api() throws SocketException, UnknownHostException {
		// The regex also matches paths such as /api/v10 because nothing is anchored after v1. A
		// failed address lookup surfaces as SocketException or UnknownHostException and stops this
		// bean from being created.
		return new Docket(DocumentationType.SWAGGER_2).groupName("LUMP").apiInfo(apiInfo()).pathProvider(new CustomPathProvider()).select()
				.apis(RequestHandlerSelectors.basePackage("com.galrivio.ap.services.loginmodule")).paths(PathSelectors.regex("/api/v1.*")).build()
				.securityContexts(Collections.singletonList(securityContext()))
				.securitySchemes(Arrays.asList(securitySchema(), apiKey(), apiCookieKey()))
				.globalOperationParameters(commonParameters()).apiInfo(apiInfo());
	}

	private class CustomPathProvider extends DefaultPathProvider {
		@Override
		protected String getDocumentationPath() {
			return "/";
		}
	}
	/**
	 * Adds an optional string query parameter named locale to every documented operation, so the
	 * Swagger UI offers a field for it on each call.
	 */
	private static List<Parameter> commonParameters() {

		List<Parameter> parameters = new ArrayList<>();

		parameters.add(new ParameterBuilder().name("locale").description("Locale id for localization")
				.modelRef(new ModelRef("string")).parameterType("query").required(false).build());

		return parameters;
	}

	/**
	 * Both API-key schemes, one passed in a header and one in a cookie, are registered as beans
	 * and are also listed in the Docket beside the OAuth scheme.
	 */
	@Bean
	public SecurityScheme apiKey() {
		return new ApiKey("Authorization", "apiKey", "header");
	}

	@Bean
	public SecurityScheme apiCookieKey() {
		return new ApiKey("Cookie", "apiKey", "cookie");
	}

	/**
	 * Declares the read and write scopes for the scheme named oauth2. defaultAuth refers to that
	 * same name, which is how operations are linked to this scheme.
	 */
	private OAuth securitySchema() throws SocketException, UnknownHostException {
		List<AuthorizationScope> authorizationScopeList = new ArrayList<>();
		authorizationScopeList.add(new AuthorizationScope("read", "read all"));
		authorizationScopeList.add(new AuthorizationScope("write", "access all"));

		List<GrantType> grantTypes = new ArrayList<>();

		// The token URL uses this host's IPv4 address. When no non-loopback address is found, the
		// local host address is used instead, and both branches cast the result to Inet4Address.
		Inet4Address domainAddress = (Inet4Address) NetworkUtil.getFirstNonLoopBackAddress();
		if (domainAddress == null) {
			LOG.info("Machine not connected to network, so starting on localhost");
			domainAddress = (Inet4Address) Inet4Address.getLocalHost();
		} else {
			LOG.debug("getFirstNonLoopBackAddress: {}", domainAddress.getHostAddress());
		}

		String urlScheme = checkForSslKey();
		
		grantTypes.add(new ResourceOwnerPasswordCredentialsGrant(
				urlScheme + "://" + domainAddress.getHostAddress() + ":" + env.getProperty("server.port") + "/oauth/token"));

		return new OAuth("oauth2", authorizationScopeList, grantTypes);
	}

	/**
	 * Returns https only when key-store, key-store-password and key-alias are all present and
	 * non-empty. For example, an empty key-alias makes the token URL use http.
	 */
	private String checkForSslKey() {
		if(env.containsProperty("server.ssl.key-store") && StringUtils.isNotEmpty(env.getProperty("server.ssl.key-store")) &&
				env.containsProperty("server.ssl.key-store-password") && StringUtils.isNotEmpty(env.getProperty("server.ssl.key-store-password")) &&
				env.containsProperty("server.ssl.key-alias") && StringUtils.isNotEmpty(env.getProperty("server.ssl.key-alias"))) {
			return "https";
		}
		
		return "http";
	}

	private SecurityContext securityContext() {
		return SecurityContext.builder().securityReferences(defaultAuth()).build();
	}

	/**
	 * Requests the read, trust and write scopes under the oauth2 scheme for operations covered by
	 * the security context.
	 */
	private static List<SecurityReference> defaultAuth() {
		final AuthorizationScope[] authorizationScopes = { new AuthorizationScope("read", "read all"),
				new AuthorizationScope("trust", "trust all"), new AuthorizationScope("write", "write all") };
		return Collections.singletonList(new SecurityReference("oauth2", authorizationScopes));
	}

	/**
	 * Supplies the client settings the Swagger UI uses when it requests OAuth tokens from the
	 * password-grant endpoint.
	 */
	@Bean
	public SecurityConfiguration security() {
		return new SecurityConfiguration("client", "secret", null,
				"BIP Services",
				",",
				null,
				true,
				null);
	}
}
