/*
 * Starts the application with the ldap provider and points it at an in-memory directory server.
 * That server is started in the @DynamicPropertySource method before the Spring context exists.
 * The same method writes a temporary config folder: a copy of the module's config, plus a
 * properties file and an ldap.config that names the server's port. config.dir is then registered
 * to that folder. The directory server and the folder path are static fields, so they are shared
 * by all tests and the server is shut down after the class. Tests log in through /oauth/token,
 * check the local profiles that directory logins create, verify LDAP settings, and briefly rewrite
 * the properties file to check the provider alert.
 */
package com.galrivio.ap.services.loginmodule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galrivio.ap.components.loginmodule.model.ApLoginLdapSettings;
import com.galrivio.ap.components.loginmodule.model.ApLoginUserProfileEntity;
import com.galrivio.ap.components.loginmodule.repository.IApLoginUserProfileRepository;
import com.galrivio.ap.components.loginmodule.service.ApLoginGroupService;
import com.galrivio.ap.components.loginmodule.service.IApLoginSettingsService;
import com.galrivio.ap.services.encryption.service.IEncryptionService;
import com.galrivio.stubs.ldap.LdapServerStandIn;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.OffsetDateTime;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

/**
 * LDAP login (auth.provider=ldap, OpenLDAP) against the in-memory directory stand-in.
 */
// Closed after the class: no other test shares its settings, and its connections go back to MariaDB.
@DirtiesContext
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
		properties = { "auth.provider=ldap", "auth.provider.type=OpenLDAP" })
class LdapLoginTest {

	// Static because it is created in the static @DynamicPropertySource method, before any test
	// instance exists. It is stopped in @AfterAll.
	private static InMemoryDirectoryServer ldap;

	// Kept so the last test can rewrite the provider properties in the same folder the running
	// context reads.
	private static Path configDir;

	@Autowired
	private TestRestTemplate rest;

	@Autowired
	private IApLoginUserProfileRepository users;

	@Autowired
	private ApLoginGroupService groups;

	@Autowired
	private IApLoginSettingsService settings;

	@Autowired
	private IEncryptionService encryption;

	@DynamicPropertySource
	static void configure(DynamicPropertyRegistry registry) throws Exception {
		// Port 0 lets the operating system choose a free port. getListenPort reads it back for
		// ldap.url.
		ldap = LdapServerStandIn.start(0);
		Path dir = LoginTestConfig.copyOfConfig();
		configDir = dir;
		// The file repeats the provider and type given as test properties. The alert test later
		// rewrites this file without the type.
		Files.writeString(dir.resolve("bip-services.properties"), "auth.provider=ldap\nauth.provider.type=OpenLDAP\n");
		Files.writeString(dir.resolve("ldap.config"), "ldap.url=ldap://127.0.0.1:" + ldap.getListenPort() + "\nldap.dn="
				+ LdapServerStandIn.PEOPLE_DN + "\nldap.provider=OpenLDAP\nldap.username=uid=ldapadmin\nldap.password=ldapadmin-pw\n");
		// A supplier is registered here, so the folder path is read when the context resolves
		// config.dir.
		registry.add("config.dir", dir::toString);
	}

	@AfterAll
	static void stop() {
		ldap.shutDown(true);
	}

	private ResponseEntity<Map> token(String username, String password) {
		MultiValueMap<String, String> form = new LinkedMultiValueMap<>();
		form.add("grant_type", "password");
		form.add("username", username);
		form.add("password", password);
		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
		return rest.withBasicAuth("clientapp", "secret").postForEntity("/oauth/token", new HttpEntity<>(form, headers), Map.class);
	}

	@Test
	void directoryUserGetsTokenAndLocalProfileInDefaultGroup() throws Exception {
		// A random 8-character suffix makes each run add a new directory user, so the first login
		// always creates a new local profile.
		String name = "u" + UUID.randomUUID().toString().substring(0, 8);
		LdapServerStandIn.addUser(ldap, name, name + "-pw");

		ResponseEntity<Map> first = token(name, name + "-pw");
		assertEquals(HttpStatus.OK, first.getStatusCode());
		assertNotNull(first.getBody().get("access_token"));
		ApLoginUserProfileEntity created = users.findByUsernameAndLoginSource(name, "ldap");
		// The created profile's first group must be the LDAP default group.
		assertEquals(groups.getLDAPDefaultGroup().getId(), created.getGroups().iterator().next().getId());

		// A second login reuses the same profile id. The stored password value differs from the
		// one saved at creation.
		assertEquals(HttpStatus.OK, token(name, name + "-pw").getStatusCode());
		ApLoginUserProfileEntity updated = users.findByUsernameAndLoginSource(name, "ldap");
		assertEquals(created.getId(), updated.getId());
		assertNotEquals(created.getPassword(), updated.getPassword());
	}

	@Test
	void wrongPasswordAndUnknownUserAreRefusedWhileSuperAdminLogsInFromDatabase() {
		// A wrong password and an unknown directory user both get 401. superadmin still logs in
		// from the database while LDAP is the provider.
		assertEquals(HttpStatus.UNAUTHORIZED, token("alice", "wrong").getStatusCode());
		assertEquals(HttpStatus.UNAUTHORIZED, token("nobody", "nobody-pw").getStatusCode());
		assertEquals(HttpStatus.OK, token("superadmin", "Admin#2024").getStatusCode());
	}

	@Test
	void verifyLdapSettingsAcceptsTheServerOnlyWithRightUrlAndPassword() throws Exception {
		assertTrue(settings.verifyLdapSettings(settings.getLdapSettings()));
		// Each call to getLdapSettings is changed separately, so each wrong value is tested alone
		// against the otherwise working settings.
		ApLoginLdapSettings wrongPassword = settings.getLdapSettings();
		wrongPassword.setLdapPassword("wrong");
		assertFalse(settings.verifyLdapSettings(wrongPassword));
		ApLoginLdapSettings wrongUrl = settings.getLdapSettings();
		// The socket is closed when the try block ends, leaving a local port where no server is
		// expected to answer.
		try (ServerSocket closed = new ServerSocket(0)) {
			wrongUrl.setLdapUrl("ldap://127.0.0.1:" + closed.getLocalPort());
		}
		assertFalse(settings.verifyLdapSettings(wrongUrl));
	}

	@Test
	void openIdTokenIsNotIssuedOutsideOpenIdMode() {
		Map<String, Object> request = Map.of("clientId", "clientapp", "userName", "alice", "firstName", "A", "lastName", "B",
				"email", "a@example.com", "oidcRoles", "administrators",
				"secureId", encryption.encryptTextUsingPlatformKey("clientapp-secure-key"),
				"requestExpirationTime", OffsetDateTime.now().toEpochSecond() + 60);
		// The request is well formed and not expired, but outside OpenID mode the endpoint answers
		// 200 with an empty body and no token.
		ResponseEntity<String> answer = rest.postForEntity("/api/v1/token/openid", request, String.class);
		assertEquals(HttpStatus.OK, answer.getStatusCode());
		assertNull(answer.getBody());
	}

	@Test
	void authProviderReportsATypeMissingFromTheSettingsFile() throws Exception {
		Path file = configDir.resolve("bip-services.properties");
		// The rewritten file has no type line, and the already-running service reports
		// AUTH_PROVIDER_TYPE_CHANGED. So the file is read when getAuthProvider is called. The
		// finally block writes back both lines for the other tests.
		Files.writeString(file, "auth.provider=ldap\n");
		try {
			assertEquals("AUTH_PROVIDER_TYPE_CHANGED", settings.getAuthProvider().getAlertMessage());
		} finally {
			Files.writeString(file, "auth.provider=ldap\nauth.provider.type=OpenLDAP\n");
		}
	}
}
