/*
 * Starts the full web application on a random port against MariaDB and drives logins through the
 * /oauth/token endpoint. It also calls the login services and utilities directly through injected
 * beans. The token helper builds form-encoded password or refresh grants with client basic auth,
 * and claims reads the JWT payload so tests can check authorities and login source. The properties
 * lock a user after 3 failures for 2000 ms, and the IP limit of 1000 keeps repeated localhost
 * failures from blocking the host. Tests share one context and database, so settings changes are
 * put back in finally blocks. Lockout tests use the admin account, which no other login test uses.
 * The attempt-counting tests build their own ApLoginAttemptService with short limits, so they do
 * not touch the shared one.
 */
package com.galrivio.ap.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.galrivio.ap.components.license.service.ILicenseFeatureService;
import com.galrivio.ap.components.loginmodule.model.ApLoginDbSettings;
import com.galrivio.ap.components.loginmodule.model.ApLoginSettings;
import com.galrivio.ap.components.loginmodule.repository.IApLoginOauthClientDetailsRepository;
import com.galrivio.ap.components.loginmodule.service.IApLoginSettingsService;
import com.galrivio.ap.components.loginmodule.settings.errors.ApLoginInvalidAttributeValueException;
import com.galrivio.ap.components.loginmodule.settings.security.ApLoginAttemptCleanupScheduler;
import com.galrivio.ap.components.loginmodule.settings.security.ApLoginAttemptService;
import com.galrivio.ap.components.loginmodule.settings.security.ApLoginIPResolver;
import com.galrivio.ap.components.loginmodule.settings.security.IApLoginCustomUserDetailsService;
import com.galrivio.ap.components.loginmodule.util.ApLoginUtility;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.management.InvalidAttributeValueException;

import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.scheduling.config.ScheduledTaskHolder;
import org.springframework.scheduling.support.ScheduledMethodRunnable;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

/**
 * The started web services on MariaDB: database users log in through /oauth/token, the lockout,
 * the protected /api/** calls, and the rules they rest on.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = { "lockout_enabled=true",
		"max_user_attempts=3", "user_lockout_duration_ms=2000", "max_ip_attempts=1000" })
class BipServicesLoginTest {

	@Autowired
	private TestRestTemplate rest;

	@Autowired
	private ILicenseFeatureService licenseService;

	@Autowired
	private ApLoginAttemptCleanupScheduler cleanupScheduler;

	@Autowired
	private ScheduledTaskHolder scheduledTasks;

	@Autowired
	private ApLoginUtility util;

	@Autowired
	private IApLoginSettingsService settingsService;

	@Autowired
	private IApLoginCustomUserDetailsService userDetailsService;

	@Autowired
	private IApLoginOauthClientDetailsRepository clients;

	// Takes params as alternating name and value pairs. An odd count makes params[i + 1] go past
	// the end of the array. The client secret is always "secret", so an unknown client name is the
	// only way to get a client-auth failure here.
	private ResponseEntity<Map> token(String client, String... params) {
		MultiValueMap<String, String> form = new LinkedMultiValueMap<>();
		for (int i = 0; i < params.length; i += 2) {
			form.add(params[i], params[i + 1]);
		}
		HttpHeaders headers = new HttpHeaders();
		headers.setBasicAuth(client, "secret");
		headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
		return rest.postForEntity("/oauth/token", new HttpEntity<>(form, headers), Map.class);
	}

	private ResponseEntity<Map> login(String username, String password) {
		return token("clientapp", "grant_type", "password", "username", username, "password", password);
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> claims(ResponseEntity<Map> response) throws Exception {
		// A JWT is three base64url parts joined by dots, and index 1 is the payload. The dot is
		// escaped because split takes a regex, and a bare "." would match every character.
		String payload = ((String) response.getBody().get("access_token")).split("\\.")[1];
		// The URL decoder is needed because JWT parts use the '-' and '_' alphabet. Java's decoder
		// also accepts the missing padding.
		return new ObjectMapper().readValue(Base64.getUrlDecoder().decode(payload), Map.class);
	}

	@Test
	void startsWithTheLicenceRefused() {
		// The licence service reports the licence as invalid, yet the password login still
		// succeeds. So token issuing does not wait on the licence.
		assertFalse(licenseService.isValid());
		assertEquals(HttpStatus.OK, login("operator", "Operator#2024").getStatusCode());
	}

	@Test
	void passwordGrantGivesJwtWithTheUsersPrivileges() throws Exception {
		ResponseEntity<Map> response = login("operator", "Operator#2024");
		assertEquals(HttpStatus.OK, response.getStatusCode());
		Map<String, Object> claims = claims(response);
		// The authorities are sorted before comparing, so the order in which the token lists them
		// does not matter.
		assertEquals(List.of("DOWNLOAD_REPORT", "EDIT_PROFILE"), ((List<?>) claims.get("authorities")).stream().sorted().toList());
		assertEquals("db", claims.get("LOGINSOURCE"));

		Map<String, Object> admin = claims(login("superadmin", "Admin#2024"));
		assertEquals(List.of("EDIT_PROFILE", "FULL_ACCESS"), ((List<?>) admin.get("authorities")).stream().sorted().toList());
	}

	@Test
	void wrongPasswordDisabledUserAndUnknownClientAreRefused() {
		ResponseEntity<Map> wrong = login("operator", "wrong");
		assertEquals(HttpStatus.UNAUTHORIZED, wrong.getStatusCode());
		assertEquals("invalid_grant", wrong.getBody().get("error"));
		assertEquals("INVALID_CREDENTIALS", wrong.getBody().get("error_description"));

		// The user system is refused with 400, not the 401 that a wrong password gets.
		assertEquals(HttpStatus.BAD_REQUEST, login("system", "whatever").getStatusCode());
		// An unknown client fails HTTP basic auth before the grant is looked at, so the status is
		// 401.
		assertEquals(HttpStatus.UNAUTHORIZED, token("unknownclient", "grant_type", "password", "username", "operator",
				"password", "Operator#2024").getStatusCode());
	}

	@Test
	void refreshTokenGivesNewToken() throws Exception {
		ResponseEntity<Map> first = login("operator", "Operator#2024");
		ResponseEntity<Map> refreshed = token("clientapp", "grant_type", "refresh_token", "refresh_token",
				(String) first.getBody().get("refresh_token"));
		assertEquals(HttpStatus.OK, refreshed.getStatusCode());
		// A refresh must issue a different access token. The user name and login source are then
		// read back from the new token's claims.
		assertFalse(first.getBody().get("access_token").equals(refreshed.getBody().get("access_token")));
		assertEquals("operator", claims(refreshed).get("user_name"));
		assertEquals("db", claims(refreshed).get("LOGINSOURCE"));
	}

	@Test
	void failedLoginsLockTheUserOutUntilTheCleanup() throws Exception {
		// Three failures match max_user_attempts=3. The third one locks admin.
		for (int i = 0; i < 3; i++) {
			assertEquals(HttpStatus.UNAUTHORIZED, login("admin", "wrong").getStatusCode());
		}
		// Once locked, even the correct password is refused, with 400 and a description mentioning
		// "locked". This is a different status from the 401 of a wrong password.
		ResponseEntity<Map> locked = login("admin", "Admin#2024");
		assertEquals(HttpStatus.BAD_REQUEST, locked.getStatusCode());
		assertTrue(locked.getBody().get("error_description").toString().contains("locked"));

		// This only checks that cleanupExpiredLockouts is registered as a scheduled task. The test
		// does not wait for the schedule to fire.
		assertTrue(scheduledTasks.getScheduledTasks().stream().anyMatch(task -> task.getTask().getRunnable() instanceof ScheduledMethodRunnable
				&& ((ScheduledMethodRunnable) task.getTask().getRunnable()).getMethod().getName().equals("cleanupExpiredLockouts")));
		// 2100 ms is past user_lockout_duration_ms=2000, so the lockout has expired before the
		// cleanup is called by hand.
		Thread.sleep(2100);
		cleanupScheduler.cleanupExpiredLockouts();
		assertEquals(HttpStatus.OK, login("admin", "Admin#2024").getStatusCode());
	}

	@Test
	void apiNeedsToken() {
		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(MediaType.TEXT_PLAIN);
		ResponseEntity<String> anonymous = rest.exchange("/api/v1/encrypt/pemkey/platform", HttpMethod.POST,
				new HttpEntity<>("hello", headers), String.class);
		assertEquals(HttpStatus.UNAUTHORIZED, anonymous.getStatusCode());

		headers.setBearerAuth((String) login("operator", "Operator#2024").getBody().get("access_token"));
		ResponseEntity<String> withToken = rest.exchange("/api/v1/encrypt/pemkey/platform", HttpMethod.POST,
				new HttpEntity<>("hello", headers), String.class);
		assertEquals(HttpStatus.OK, withToken.getStatusCode());
		// The answer must not contain the plain text. This shows the body was replaced by its
		// encrypted form.
		assertFalse(new String(withToken.getBody().getBytes(StandardCharsets.UTF_8)).contains("hello"));
	}

	@Test
	void reservedUsersAreLookedUpWithoutDeploymentId() {
		// Only superadmin with the db source gets null. The same user from ldap, or another db
		// user, keeps the deployment id D1.
		assertNull(util.checkAndResetDeploymentIdIfSickadminUser("superadmin", "db", "D1"));
		assertEquals("D1", util.checkAndResetDeploymentIdIfSickadminUser("superadmin", "ldap", "D1"));
		assertEquals("D1", util.checkAndResetDeploymentIdIfSickadminUser("operator", "db", "D1"));
	}

	@Test
	void settingsAreValidatedBeforeTheyAreStored() throws Exception {
		// Each bad update fails with its own message. A bad idle_timeout_reminder value, any
		// attempt to change factor, and a no_of_previous_password of 11 are all refused before
		// anything is stored.
		assertEquals("INVALID_VALUE", assertThrows(ApLoginInvalidAttributeValueException.class,
				() -> settingsService.updateSettings(List.of(new ApLoginSettings("idle_timeout_reminder", "30")))).getMessage());
		assertEquals("MODIFY_FACTOR_NOT_ALLOWED", assertThrows(InvalidAttributeValueException.class,
				() -> settingsService.updateSettings(List.of(new ApLoginSettings("factor", "2")))).getMessage());
		assertEquals("INVALID_NO_OF_PREVIOUS_PASSWORD", assertThrows(ApLoginInvalidAttributeValueException.class,
				() -> settingsService.updateSettings(List.of(new ApLoginSettings("no_of_previous_password", "11")))).getMessage());

		// The value 4 is accepted. It is then read back through both the service and the static
		// ApLoginUtility lookup, so both must see the new value. The finally block puts 3 back for
		// the other tests in the shared context.
		settingsService.updateSettings(List.of(new ApLoginSettings("no_of_previous_password", "4")));
		try {
			assertEquals("4", settingsService.getSettingsByKey("no_of_previous_password"));
			assertEquals("4", ApLoginUtility.getSettingValueByKey("no_of_previous_password", null));
		} finally {
			settingsService.updateSettings(List.of(new ApLoginSettings("no_of_previous_password", "3")));
		}
	}

	// Builds an attempt service outside Spring. Its private limits are set by reflection, with the
	// same count and duration for users and IPs, so one test can check both at once.
	private static ApLoginAttemptService attemptService(int maxAttempts, long lockoutMs) {
		ApLoginAttemptService service = new ApLoginAttemptService();
		service.setLockoutEnabled(true);
		ReflectionTestUtils.setField(service, "MAX_USER_ATTEMPTS", maxAttempts);
		ReflectionTestUtils.setField(service, "LOCKOUT_DURATION_MS", lockoutMs);
		ReflectionTestUtils.setField(service, "MAX_IP_ATTEMPTS", maxAttempts);
		ReflectionTestUtils.setField(service, "IP_LOCKOUT_DURATION_MS", lockoutMs);
		return service;
	}

	@Test
	void aFailureAfterAnExpiredLockoutStartsANewCount() throws Exception {
		// With a limit of 2 and a lockout of 1000 ms, two failures block both the user and the IP.
		// After 1100 ms the lockout has run out, so a third failure starts a new count of 1
		// instead of extending the block. That leaves 2 - 1 = 1 remaining attempt.
		ApLoginAttemptService service = attemptService(2, 1000);
		service.loginFailed("admin", "192.0.2.1");
		service.loginFailed("admin", "192.0.2.1");
		assertTrue(service.isBlocked("admin") && service.isIpBlocked("192.0.2.1"));
		Thread.sleep(1100);
		service.loginFailed("admin", "192.0.2.1");
		assertFalse(service.isBlocked("admin"));
		assertFalse(service.isIpBlocked("192.0.2.1"));
		assertEquals(1, service.getRemainingAttempts("admin"));
	}

	@Test
	void concurrentFailuresAreAllCounted() throws Exception {
		// The limit of 1,000,000 is far above 40,000, so no lockout interferes. Four threads each
		// record failures for the same user with a null IP. Every failure must be counted, so
		// exactly 1,000,000 - 40,000 = 960,000 attempts must remain. A lost update would leave a
		// larger number.
		ApLoginAttemptService service = attemptService(1_000_000, 60_000);
		Logger log = (Logger) LoggerFactory.getLogger(ApLoginAttemptService.class);
		// The logger is silenced so 40,000 failure log lines are not written. Setting the level
		// back to null in finally makes the logger inherit its parent's level again.
		log.setLevel(Level.OFF);
		ExecutorService threads = Executors.newFixedThreadPool(4);
		try {
			for (int i = 0; i < 40_000; i++) {
				threads.execute(() -> service.loginFailed("operator", null));
			}
			threads.shutdown();
			assertTrue(threads.awaitTermination(60, TimeUnit.SECONDS));
		} finally {
			log.setLevel(null);
		}
		assertEquals(1_000_000 - 40_000, service.getRemainingAttempts("operator"));
	}

	@Test
	void clientAddressIsTheRightmostForwardedEntryBeforeTheTrustedProxies() {
		MockHttpServletRequest request = new MockHttpServletRequest();
		request.setRemoteAddr("10.0.0.1");
		request.addHeader("X-Forwarded-For", "192.0.2.7, 198.51.100.4, 10.0.0.2");
		assertEquals("198.51.100.4", new ApLoginIPResolver("10.0.0.0/8").resolve(request));
	}

	@Test
	void tokenForAnUnknownUserIsRefusedAsNotFound() {
		assertThrows(UsernameNotFoundException.class, () -> userDetailsService.getOAuth2AccessToken(
				clients.findByClientId("clientapp"), "nosuchuser", false, "D1", "ea"));
	}

	@Test
	void verifyDbSettingsRefusesNameOrHostWithUrlCharacters() throws Exception {
		ApLoginDbSettings db = new ApLoginDbSettings();
		db.setDbName("bip_services");
		db.setHost("127.0.0.1");
		db.setPort(3306);
		db.setUserName("root");
		db.setPassword("wrong");
		// With a wrong password the check returns false instead of throwing. Bad name or host
		// formats, by contrast, are reported as exceptions with their own messages.
		assertFalse(settingsService.verifyDbSettings(db));
		// A '?' in the database name, or a port and comma-separated second host in the host field,
		// is refused by format with DB_NAME_INVALID or DB_HOST_INVALID.
		db.setDbName("bip_services?connectTimeout=1000");
		assertEquals("DB_NAME_INVALID", assertThrows(InvalidAttributeValueException.class, () -> settingsService.verifyDbSettings(db)).getMessage());
		db.setDbName("bip_services");
		db.setHost("127.0.0.1:3306,127.0.0.2");
		assertEquals("DB_HOST_INVALID", assertThrows(InvalidAttributeValueException.class, () -> settingsService.verifyDbSettings(db)).getMessage());
	}
}
