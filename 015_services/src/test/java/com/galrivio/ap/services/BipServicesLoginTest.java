package com.galrivio.ap.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.galrivio.ap.components.license.service.ILicenseFeatureService;
import com.galrivio.ap.components.loginmodule.model.ApLoginSettings;
import com.galrivio.ap.components.loginmodule.service.IApLoginSettingsService;
import com.galrivio.ap.components.loginmodule.settings.errors.ApLoginInvalidAttributeValueException;
import com.galrivio.ap.components.loginmodule.settings.security.ApLoginAttemptCleanupScheduler;
import com.galrivio.ap.components.loginmodule.util.ApLoginUtility;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import javax.management.InvalidAttributeValueException;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.scheduling.config.ScheduledTaskHolder;
import org.springframework.scheduling.support.ScheduledMethodRunnable;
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
		String payload = ((String) response.getBody().get("access_token")).split("\\.")[1];
		return new ObjectMapper().readValue(Base64.getUrlDecoder().decode(payload), Map.class);
	}

	@Test
	void startsWithTheLicenceRefused() {
		assertFalse(licenseService.isValid());
		assertEquals(HttpStatus.OK, login("operator", "Operator#2024").getStatusCode());
	}

	@Test
	void passwordGrantGivesJwtWithTheUsersPrivileges() throws Exception {
		ResponseEntity<Map> response = login("operator", "Operator#2024");
		assertEquals(HttpStatus.OK, response.getStatusCode());
		Map<String, Object> claims = claims(response);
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

		assertEquals(HttpStatus.BAD_REQUEST, login("system", "whatever").getStatusCode());
		assertEquals(HttpStatus.UNAUTHORIZED, token("unknownclient", "grant_type", "password", "username", "operator",
				"password", "Operator#2024").getStatusCode());
	}

	@Test
	void refreshTokenGivesNewToken() throws Exception {
		ResponseEntity<Map> first = login("operator", "Operator#2024");
		ResponseEntity<Map> refreshed = token("clientapp", "grant_type", "refresh_token", "refresh_token",
				(String) first.getBody().get("refresh_token"));
		assertEquals(HttpStatus.OK, refreshed.getStatusCode());
		assertFalse(first.getBody().get("access_token").equals(refreshed.getBody().get("access_token")));
		assertEquals("operator", claims(refreshed).get("user_name"));
		assertEquals("db", claims(refreshed).get("LOGINSOURCE"));
	}

	@Test
	void failedLoginsLockTheUserOutUntilTheCleanup() throws Exception {
		for (int i = 0; i < 3; i++) {
			assertEquals(HttpStatus.UNAUTHORIZED, login("admin", "wrong").getStatusCode());
		}
		ResponseEntity<Map> locked = login("admin", "Admin#2024");
		assertEquals(HttpStatus.BAD_REQUEST, locked.getStatusCode());
		assertTrue(locked.getBody().get("error_description").toString().contains("locked"));

		assertTrue(scheduledTasks.getScheduledTasks().stream().anyMatch(task -> task.getTask().getRunnable() instanceof ScheduledMethodRunnable
				&& ((ScheduledMethodRunnable) task.getTask().getRunnable()).getMethod().getName().equals("cleanupExpiredLockouts")));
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
		assertFalse(new String(withToken.getBody().getBytes(StandardCharsets.UTF_8)).contains("hello"));
	}

	@Test
	void reservedUsersAreLookedUpWithoutDeploymentId() {
		assertNull(util.checkAndResetDeploymentIdIfSickadminUser("superadmin", "db", "D1"));
		assertEquals("D1", util.checkAndResetDeploymentIdIfSickadminUser("superadmin", "ldap", "D1"));
		assertEquals("D1", util.checkAndResetDeploymentIdIfSickadminUser("operator", "db", "D1"));
	}

	@Test
	void settingsAreValidatedBeforeTheyAreStored() throws Exception {
		assertEquals("INVALID_VALUE", assertThrows(ApLoginInvalidAttributeValueException.class,
				() -> settingsService.updateSettings(List.of(new ApLoginSettings("idle_timeout_reminder", "30")))).getMessage());
		assertEquals("MODIFY_FACTOR_NOT_ALLOWED", assertThrows(InvalidAttributeValueException.class,
				() -> settingsService.updateSettings(List.of(new ApLoginSettings("factor", "2")))).getMessage());
		assertEquals("INVALID_NO_OF_PREVIOUS_PASSWORD", assertThrows(ApLoginInvalidAttributeValueException.class,
				() -> settingsService.updateSettings(List.of(new ApLoginSettings("no_of_previous_password", "11")))).getMessage());

		settingsService.updateSettings(List.of(new ApLoginSettings("no_of_previous_password", "4")));
		try {
			assertEquals("4", settingsService.getSettingsByKey("no_of_previous_password"));
			assertEquals("4", ApLoginUtility.getSettingValueByKey("no_of_previous_password", null));
		} finally {
			settingsService.updateSettings(List.of(new ApLoginSettings("no_of_previous_password", "3")));
		}
	}
}
