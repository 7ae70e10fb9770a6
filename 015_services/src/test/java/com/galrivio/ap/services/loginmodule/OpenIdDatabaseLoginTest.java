/*
 * Runs the web services in OpenID mode with database login switched on, and checks that the
 * password grant at /oauth/token still answers 200 for a database user. The OpenID provider is
 * started from the dynamic property hook, which Spring calls before it builds the context, and it
 * is stopped once after the class's tests.
 */
package com.galrivio.ap.services.loginmodule;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.galrivio.stubs.openid.OpenIdProviderStandIn;

import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

/**
 * In OpenID mode with allow.database.login=true, database users still log in through /oauth/token.
 */
// Closed after the class: no other test shares its settings, and its connections go back to MariaDB.
@DirtiesContext
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
		properties = { "auth.provider=openid", "auth.provider.type=openid", "allow.database.login=true" })
class OpenIdDatabaseLoginTest {

	// Static because the static property hook starts it and the static @AfterAll stops it.
	private static OpenIdProviderStandIn provider;

	@Autowired
	private TestRestTemplate rest;

	@DynamicPropertySource
	static void configure(DynamicPropertyRegistry registry) throws Exception {
		provider = LoginTestConfig.startOpenId(registry);
	}

	@AfterAll
	static void stop() {
		provider.stop();
	}

	@Test
	void passwordLoginIsAllowed() {
		MultiValueMap<String, String> form = new LinkedMultiValueMap<>();
		form.add("grant_type", "password");
		form.add("username", "superadmin");
		form.add("password", "Admin#2024");
		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
		// The client's credentials go in Basic auth and the user's credentials go in the form;
		// only the status is compared, not the token.
		assertEquals(HttpStatus.OK, rest.withBasicAuth("clientapp", "secret")
				.postForEntity("/oauth/token", new HttpEntity<>(form, headers), Map.class).getStatusCode());
	}
}
