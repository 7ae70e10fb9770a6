/*
 * Runs the web services in OpenID mode against an OpenID provider started for this class. It
 * drives them through the settings endpoints, the browser redirect flow with its cookies, the ID
 * token signature check, the administrator token, the token endpoint for trusted applications, the
 * refused password grant, the root page sign-in and scope parsing. Some tests call beans directly,
 * binding request state to the thread themselves and clearing it afterwards. The provider is
 * started from the static property hook before the context is built, and it is stopped after the
 * class's tests.
 */
package com.galrivio.ap.services.loginmodule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galrivio.ap.components.loginmodule.model.ApLoginGroupsEntity;
import com.galrivio.ap.components.loginmodule.repository.IApLoginOauthClientDetailsRepository;
import com.galrivio.ap.components.loginmodule.repository.IApLoginUserProfileRepository;
import com.galrivio.ap.components.loginmodule.settings.security.ApLoginCustomUserDetailsService;
import com.galrivio.ap.components.loginmodule.settings.security.GenOldAccessToken;
import com.galrivio.ap.services.encryption.service.IEncryptionService;
import com.galrivio.ap.services.loginmodule.controller.OpenIdController;
import com.galrivio.ap.services.loginmodule.controller.service.IApLoginOpenIdAuthService;
import com.galrivio.ap.services.loginmodule.settings.configuration.JwtOpenIdClientRegistrationConfig;
import com.galrivio.stubs.openid.OpenIdProviderStandIn;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jose.jwk.gen.RSAKeyGenerator;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

import java.net.CookieManager;
import java.net.URI;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.OffsetDateTime;
import java.util.Base64;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.boot.web.server.LocalServerPort;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.security.jwt.crypto.sign.InvalidSignatureException;
import org.springframework.security.oauth2.client.OAuth2ClientContext;
import org.springframework.security.oauth2.common.DefaultOAuth2AccessToken;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * OpenID Connect login (auth.provider=openid) against the OpenID provider stand-in.
 */
// Closed after the class: no other test shares its settings, and its connections go back to MariaDB.
@DirtiesContext
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
		properties = { "auth.provider=openid", "auth.provider.type=openid" })
class OpenIdLoginTest {

	// Static so the static property hook can set it before the context exists and the static
	// @AfterAll can stop it; tests read its base URL from here.
	private static OpenIdProviderStandIn provider;

	@LocalServerPort
	private int port;

	@Autowired
	private TestRestTemplate rest;

	@Autowired
	private IApLoginUserProfileRepository users;

	@Autowired
	private IApLoginOpenIdAuthService openIdAuthService;

	@Autowired
	private IEncryptionService encryption;

	@Autowired
	private OpenIdController controller;

	@Autowired
	private OAuth2ClientContext clientContext;

	@Autowired
	private ApLoginCustomUserDetailsService userDetailsService;

	@Autowired
	private IApLoginOauthClientDetailsRepository clients;

	@Autowired
	private AutowireCapableBeanFactory beans;

	// The configuration folder the running services read; the scopes test edits openid.config
	// inside it.
	@Value("${config.dir}")
	private String configDir;

	@DynamicPropertySource
	static void configure(DynamicPropertyRegistry registry) throws Exception {
		provider = LoginTestConfig.startOpenId(registry);
	}

	@AfterAll
	static void stop() {
		provider.stop();
	}

	// Builds a form from alternating names and values, so ("grant_type", "password") gives one
	// field; an odd count fails at pairs[i + 1] with an index error. It posts through the current
	// rest field, so a test that replaced rest with an authenticated copy sends those credentials
	// here too.
	private ResponseEntity<Map> form(String path, String... pairs) {
		MultiValueMap<String, String> form = new LinkedMultiValueMap<>();
		for (int i = 0; i < pairs.length; i += 2) {
			form.add(pairs[i], pairs[i + 1]);
		}
		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
		return rest.postForEntity(path, new HttpEntity<>(form, headers), Map.class);
	}

	@Test
	void settingsEndpointsAnswerFromConfiguration() {
		Map<?, ?> loginUrl = (Map<?, ?>) rest.getForObject("/openid/loginUrl", Map.class).get("data");
		assertEquals(provider.baseUrl() + "/authorize", loginUrl.get("base_url"));
		assertEquals("http://127.0.0.1/sickplatform", loginUrl.get("redirect_uri"));
		// The settings endpoint answers with an empty client secret instead of the configured one.
		assertEquals("", rest.getForObject("/openid/settings", Map.class).get("clientSecret"));
		assertEquals("openid", rest.getForObject("/openid/authprovider", String.class));
		assertEquals("openid", rest.getForObject("/openid/authprovidertype", String.class));
		assertEquals("OPENID", rest.getForObject("/openid/authprovidertype_display", String.class));
	}

	@Test
	void loginThroughProviderCreatesUserWithRoleGroupsAndSetsCookies() throws Exception {
		// The cookie manager keeps cookies between the requests below, so whatever the callback
		// sets is still sent when the root page is fetched.
		HttpClient browser = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
		String callback = "http://127.0.0.1:" + port + "/sickplatform";
		// login_hint picks the provider's user; the provider answers with a redirect whose
		// Location is the callback carrying the code.
		HttpResponse<Void> authorize = browser.send(HttpRequest.newBuilder(URI.create(provider.baseUrl()
				+ "/authorize?client_id=bip-services&response_type=code&login_hint=oidc-admin&redirect_uri=" + callback))
				.build(), HttpResponse.BodyHandlers.discarding());
		// HttpClient does not follow redirects by default, so each hop is sent by hand; the
		// services' callback must redirect to the root path.
		HttpResponse<Void> back = browser.send(HttpRequest.newBuilder(URI.create(authorize.headers().firstValue("Location").get()))
				.build(), HttpResponse.BodyHandlers.discarding());
		assertEquals("/", URI.create(back.headers().firstValue("Location").get()).getPath());
		HttpResponse<String> root = browser.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/")).build(),
				HttpResponse.BodyHandlers.ofString());
		assertEquals(200, root.statusCode());
		// All Set-Cookie headers are joined so that one check covers both cookies; the access
		// token is a JWT, whose encoded header starts with ey.
		String cookies = String.join(";", root.headers().allValues("Set-Cookie"));
		assertTrue(cookies.contains("userName=oidc-admin") && cookies.contains("accessToken=ey"), cookies);
		// Group names are joined with commas and compared whole, so the stored openid profile must
		// have exactly one group, administrators.
		assertEquals("administrators", users.findByUsernameAndLoginSource("oidc-admin", "openid").getGroups().stream()
				.map(ApLoginGroupsEntity::getName).collect(Collectors.joining(",")));
	}

	@Test
	void idTokenSignedByAnotherKeyIsRefused() throws Exception {
		// Takes the key id the provider publishes, so the forged token names a known key and fails
		// on its signature rather than on an unknown key id.
		String kid = JWKSet.load(new URL(provider.baseUrl() + "/jwks")).getKeys().get(0).getKeyID();
		RSAKey otherKey = new RSAKeyGenerator(2048).keyID(kid).generate();
		SignedJWT idToken = new SignedJWT(new JWSHeader.Builder(JWSAlgorithm.RS256).keyID(kid).build(),
				new JWTClaimsSet.Builder().claim("preferred_username", "intruder").build());
		idToken.sign(new RSASSASigner(otherKey));
		// The ID token is put into the access token's additional information under id_token, which
		// is where this test hands it to getUserInfoData.
		DefaultOAuth2AccessToken token = new DefaultOAuth2AccessToken("access");
		token.setAdditionalInformation(Map.of("id_token", idToken.serialize()));
		assertThrows(InvalidSignatureException.class, () -> openIdAuthService.getUserInfoData(token));
	}

	@Test
	void adminTokenOnlyForReservedAdministratorWithRightPassword() {
		ResponseEntity<Map> admin = form("/openid/admin/token", "grant_type", "password", "username", "superadmin",
				"password", "Admin#2024");
		assertEquals(HttpStatus.OK, admin.getStatusCode());
		assertNotNull(admin.getBody().get("access_token"));
		// Refused: the right user with a wrong password, sent without grant_type.
		assertFalse(form("/openid/admin/token", "username", "superadmin", "password", "wrong").getStatusCode().is2xxSuccessful());
		// Refused: a different user with that user's own password, since only the reserved
		// administrator may get this token.
		assertFalse(form("/openid/admin/token", "username", "operator", "password", "Operator#2024").getStatusCode().is2xxSuccessful());
	}

	// secureId is the client's key encrypted with the platform key, and requestExpirationTime is
	// in epoch seconds: secondsValid 60 gives one minute from now, and -60 gives one minute ago.
	private ResponseEntity<Map> openIdTokenRequest(String userName, long secondsValid) {
		return rest.postForEntity("/api/v1/token/openid", Map.of("clientId", "clientapp", "userName", userName,
				"firstName", "Remote", "lastName", "User", "email", "remote@example.com", "oidcRoles", "administrators",
				"secureId", encryption.encryptTextUsingPlatformKey("clientapp-secure-key"),
				"requestExpirationTime", OffsetDateTime.now().toEpochSecond() + secondsValid), Map.class);
	}

	@Test
	void trustedApplicationGetsTokenForOpenIdUserAndRefusedRequestCreatesNoUser() {
		// The expired request must be refused before any profile is created, so the lookup
		// afterwards must find nothing.
		assertFalse(openIdTokenRequest("oidc-refused", -60).getStatusCode().is2xxSuccessful());
		assertNull(users.findByUsernameAndLoginSource("oidc-refused", "openid"));
		ResponseEntity<Map> answer = openIdTokenRequest("oidc-remote", 60);
		assertEquals(HttpStatus.OK, answer.getStatusCode());
		assertNotNull(answer.getBody().get("access_token"));
		assertNotNull(users.findByUsernameAndLoginSource("oidc-remote", "openid"));
	}

	@Test
	void passwordLoginIsRefused() {
		// withBasicAuth returns a new template, and replacing the field is enough for form() to
		// send the client credentials; JUnit makes a fresh instance for each test, so other tests
		// keep the plain template.
		rest = rest.withBasicAuth("clientapp", "secret");
		// Without allow.database.login, the password grant is refused with 401.
		assertEquals(HttpStatus.UNAUTHORIZED, form("/oauth/token", "grant_type", "password", "username", "superadmin",
				"password", "Admin#2024").getStatusCode());
	}

	@Test
	void rootPageSignsInWithAProviderTokenWithoutRefreshToken() throws Exception {
		// No cookies are needed because the code is exchanged at the provider's token endpoint
		// directly, so the services' callback never runs.
		HttpClient browser = HttpClient.newHttpClient();
		String callback = "http://127.0.0.1/sickplatform";
		// Only the redirect's Location is kept, since it carries the authorization code.
		String location = browser.send(HttpRequest.newBuilder(URI.create(provider.baseUrl()
				+ "/authorize?client_id=bip-services&response_type=code&login_hint=oidc-admin&redirect_uri=" + callback)).build(),
				HttpResponse.BodyHandlers.discarding()).headers().firstValue("Location").get();
		// split takes everything after the first code= as the code, so ...?code=abc sends abc; a
		// parameter after the code would be sent along with it.
		String body = browser.send(HttpRequest.newBuilder(URI.create(provider.baseUrl() + "/token"))
				.header("Authorization", "Basic " + Base64.getEncoder().encodeToString("bip-services:bip-secret".getBytes(StandardCharsets.UTF_8)))
				.header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString("grant_type=authorization_code&code=" + location.split("code=")[1]))
				.build(), HttpResponse.BodyHandlers.ofString()).body();
		// GenOldAccessToken pulls the access token out of the provider's JSON answer.
		DefaultOAuth2AccessToken token = new DefaultOAuth2AccessToken(new GenOldAccessToken().extractAccessToken(body));
		// The refresh token is removed to cover sign-in on the root page with an access token
		// alone.
		token.setRefreshToken(null);
		MockHttpServletRequest request = new MockHttpServletRequest();
		MockHttpServletResponse response = new MockHttpServletResponse();
		// Binds the mock request and response to this thread, so code under test that looks up the
		// current request finds them.
		RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request, response));
		try {
			clientContext.setAccessToken(token);
			controller.rootMapping(request, response);
		} finally {
			RequestContextHolder.resetRequestAttributes();
			SecurityContextHolder.clearContext();
		}
		// The cookies land on the mock response that rootMapping was given.
		assertEquals("oidc-admin", response.getCookie("userName").getValue());
		assertTrue(response.getCookie("accessToken").getValue().startsWith("ey"));
	}

	@Test
	void tokenForAnOpenIdUserWithoutProfileIsRefusedAsNotFound() {
		// No profile exists for oidc-nobody with login source openid, so building a token for that
		// user must fail as not found.
		assertThrows(UsernameNotFoundException.class, () -> userDetailsService.generateOAuth2AccessToken(
				clients.findByClientId("clientapp"), "oidc-nobody", false, null, "openid", "administrators"));
	}

	@Test
	void commaSeparatedScopesGiveOneRegistrationScopeEach() throws Exception {
		// The file is edited in place in the shared configuration folder, so the finally block
		// below writes the original text back for later tests.
		Path file = Path.of(configDir, "openid.config");
		String config = Files.readString(file);
		// This only changes the file if it holds the space-separated scopes line exactly.
		Files.writeString(file, config.replace("scopes=openid email profile", "scopes=openid,email,profile"));
		try {
			// Built here and autowired instead of taken from the context, so its
			// clientRegistration call runs after the edit.
			JwtOpenIdClientRegistrationConfig registrationConfig = new JwtOpenIdClientRegistrationConfig();
			beans.autowireBean(registrationConfig);
			assertEquals(Set.of("openid", "email", "profile"), registrationConfig.clientRegistration().getScopes());
		} finally {
			Files.writeString(file, config);
		}
	}
}
