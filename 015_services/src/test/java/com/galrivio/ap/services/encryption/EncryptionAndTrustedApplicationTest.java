/*
 * Exercises the encryption endpoints and the trusted-application token endpoints of the
 * application started against MariaDB. Each send call first obtains a fresh operator access token
 * by password grant, then posts with that bearer token. Results are checked by decrypting them
 * with RSADecryptor using a private key, or with the injected IDecryptionService. File encryption
 * is also sent through MockMvc with the security filter chain and a faked remote address, to show
 * that calls from other machines fail. The trusted-token calls post an
 * ApLoginTrustedApplicationToken without any bearer token. In it, the secure key is encrypted with
 * the platform key.
 */
package com.galrivio.ap.services.encryption;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.Base64;
import java.util.Map;

import javax.servlet.Filter;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.context.WebApplicationContext;

import com.galrivio.ap.components.loginmodule.model.ApLoginUserProfileEntity;
import com.galrivio.ap.components.loginmodule.repository.IApLoginUserProfileRepository;
import com.galrivio.ap.components.loginmodule.service.object.ApLoginTrustedApplicationToken;
import com.galrivio.ap.decryptor.rsa.RSADecryptor;
import com.galrivio.ap.encryptor.core.RSA;
import com.galrivio.ap.encryptor.core.RSAKeyGenerator;
import com.galrivio.ap.services.decryption.service.IDecryptionService;
import com.galrivio.ap.services.encryption.service.IEncryptionService;

/**
 * The encryption endpoints and the trusted-application token flow of the started web services
 * (MariaDB); this same service on 127.0.0.1 is the trusted application.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class EncryptionAndTrustedApplicationTest {

	/**
	 * The text is longer than 16 characters and includes non-ASCII letters, so encryption has to
	 * produce several blocks and the decrypted text has to survive the character encoding. It is
	 * 56 characters long.
	 */
	private static final String LONG_TEXT = "a text of more than one 16-character block, with ä and €";

	@Autowired
	private TestRestTemplate rest;

	@Autowired
	private WebApplicationContext context;

	@Autowired
	@Qualifier("springSecurityFilterChain")
	private Filter securityFilters;

	@Autowired
	private IEncryptionService encryption;

	@Autowired
	private IDecryptionService decryption;

	@Autowired
	private IApLoginUserProfileRepository users;

	@LocalServerPort
	private int port;

	@TempDir
	Path dir;

	/**
	 * Logs in afresh on every call. Each send therefore costs one extra token request.
	 */
	private String accessToken() {
		MultiValueMap<String, String> form = new LinkedMultiValueMap<>();
		form.add("grant_type", "password");
		form.add("username", "operator");
		form.add("password", "Operator#2024");
		HttpHeaders headers = new HttpHeaders();
		headers.setBasicAuth("clientapp", "secret");
		headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
		return (String) rest.postForEntity("/oauth/token", new HttpEntity<>(form, headers), Map.class).getBody().get("access_token");
	}

	private ResponseEntity<String> send(String path, Object body, MediaType type) {
		HttpHeaders headers = new HttpHeaders();
		headers.setBearerAuth(accessToken());
		headers.setContentType(type);
		return rest.exchange(path, HttpMethod.POST, new HttpEntity<>(body, headers), String.class);
	}

	@Test
	void encryptsWithTheGivenPemKeyBlockByBlockAndRefusesABadKey() throws Exception {
		// Writes public.pem and private.pem into the temp folder. The encryption request names the
		// public one, and the decryption check reads the private one.
		new RSAKeyGenerator().generateRSAKeyPair(dir.toString());
		ResponseEntity<String> answer = send("/api/v1/encrypt/pemkey", Map.of("data", LONG_TEXT, "keyFilePath", dir + "/public.pem"), MediaType.APPLICATION_JSON);
		assertEquals(HttpStatus.OK, answer.getStatusCode());
		// The expected length is 256 bytes per started 16-character chunk. For 56 characters, (56
		// + 15) / 16 = 4 chunks, so 1024 decoded bytes.
		assertEquals(256 * ((LONG_TEXT.length() + 15) / 16), Base64.getDecoder().decode(answer.getBody()).length);
		assertEquals(LONG_TEXT, RSADecryptor.decrypt(answer.getBody(), RSA.getPrivateKey(dir + "/private.pem", false)));

		// The file public.key does not exist in the folder. The endpoint answers with 400 and a
		// fixed JSON message instead of an error page.
		ResponseEntity<String> bad = send("/api/v1/encrypt/pemkey", Map.of("data", "x", "keyFilePath", dir + "/public.key"), MediaType.APPLICATION_JSON);
		assertEquals(HttpStatus.BAD_REQUEST, bad.getStatusCode());
		assertEquals("{\"message\":\"Invalid PEM key provided.\"}", bad.getBody());
	}

	@Test
	void encryptsWithThePlatformAndTheProductKey() throws Exception {
		// The platform result is checked through the decryption service. The product result is
		// checked with the product private key, loaded by RSA.getPrivateKey from
		// /product-keys/private.pem.
		assertEquals(LONG_TEXT, decryption.decryptTextUsingPlatformKeys(send("/api/v1/encrypt/pemkey/platform", LONG_TEXT, MediaType.TEXT_PLAIN).getBody()));
		String product = send("/api/v1/encrypt/pemkey/product", LONG_TEXT, MediaType.TEXT_PLAIN).getBody();
		assertEquals(LONG_TEXT, RSADecryptor.decrypt(product, RSA.getPrivateKey("/product-keys/private.pem", true)));
	}

	@Test
	void encryptsFilesOnlyForRequestsFromThisMachine() throws Exception {
		Path file = Files.writeString(dir.resolve("secret.txt"), LONG_TEXT);
		// The body is a path on the server, and the server reads and encrypts that file's content.
		// The request comes from the same machine, so it succeeds.
		String platform = send("/api/v1/encrypt/file/pemkey/platform", file.toString(), MediaType.TEXT_PLAIN).getBody();
		assertEquals(LONG_TEXT, decryption.decryptTextUsingPlatformKeys(platform));
		String product = send("/api/v1/encrypt/file/pemkey/product", file.toString(), MediaType.TEXT_PLAIN).getBody();
		assertEquals(LONG_TEXT, RSADecryptor.decrypt(product, RSA.getPrivateKey("/product-keys/private.pem", true)));

		// MockMvc built from the context does not run the security chain unless that chain is
		// added. The chain is added here so the bearer token is checked and the faked remote
		// address is what the endpoint sees.
		MockMvc mvc = MockMvcBuilders.webAppContextSetup(context).addFilters(securityFilters).build();
		for (String key : new String[] { "platform", "product" }) {
			mvc.perform(post("/api/v1/encrypt/file/pemkey/" + key).with(request -> {
				request.setRemoteAddr("192.0.2.7");
				return request;
			}).header(HttpHeaders.AUTHORIZATION, "Bearer " + accessToken()).contentType(MediaType.TEXT_PLAIN).content(file.toString()))
					.andExpect(status().isInternalServerError());
		}
	}

	/**
	 * An expiry of 0 leaves the request's expiration time unset. Any other value is set as epoch
	 * seconds.
	 */
	private ResponseEntity<Map> trustedToken(String clientId, String secureKey, String userName, long expiry) {
		ApLoginTrustedApplicationToken request = new ApLoginTrustedApplicationToken(clientId, encryption.encryptTextUsingPlatformKey(secureKey),
				"D-TEST", userName, "Ext", "User", "ext@localhost");
		if (expiry != 0) {
			request.setRequestExpirationTime(expiry);
		}
		return rest.postForEntity("/api/v1/token", request, Map.class);
	}

	@Test
	void trustedApplicationGetsTokenAndItsUserIsCreatedOnce() {
		// A nanoTime suffix gives each run a new user name, so a profile left over from an earlier
		// run cannot affect the result.
		String userName = "ea" + System.nanoTime();
		try {
			ResponseEntity<Map> first = trustedToken("clientapp", "clientapp-secure-key", userName, 0);
			assertEquals(HttpStatus.OK, first.getStatusCode());
			assertNotNull(first.getBody().get("access_token"));
			// Asking again for the same user still succeeds. The lookup then finds the profile by
			// name, deployment D-TEST and login source "ea". The finally block deletes it, if one
			// was made, so the database does not keep test users.
			assertEquals(HttpStatus.OK, trustedToken("clientapp", "clientapp-secure-key", userName, 0).getStatusCode());
			assertEquals("ea", users.findByUsernameAndDeploymentIdAndLoginSource(userName, "D-TEST", "ea").getLoginSource());
		} finally {
			ApLoginUserProfileEntity created = users.findByUsernameAndDeploymentIdAndLoginSource(userName, "D-TEST", "ea");
			if (created != null) {
				users.delete(created);
			}
		}
	}

	@Test
	void expiredRequestUnknownClientAndWrongSecureKeyAreRefused() {
		// One second before now in UTC epoch seconds, so this request has already expired when it
		// is checked.
		long past = OffsetDateTime.now(ZoneOffset.UTC).toEpochSecond() - 1;
		// Three refusals are checked: an expired request, an unknown client id, and a wrong secure
		// key. Each answers 500 without an access token.
		for (ResponseEntity<Map> refused : new ResponseEntity[] { trustedToken("clientapp", "clientapp-secure-key", "eaexpired", past),
				trustedToken("nosuchclient", "clientapp-secure-key", "eaunknown", 0), trustedToken("clientapp", "wrong-key", "eawrong", 0) }) {
			assertEquals(HttpStatus.INTERNAL_SERVER_ERROR, refused.getStatusCode());
			assertFalse(refused.getBody().containsKey("access_token"));
		}
	}

	@Test
	void loggedInUserGetsTokenFromTheTrustedApplicationWhoseUrlIsCutToSchemeAndHost() {
		// Both URLs point at this running service and differ only in their path. The client
		// clientapp gets a token for each, and the token is wrapped in a data object.
		for (String url : new String[] { "http://127.0.0.1:" + port + "/some/path", "http://127.0.0.1:" + port + "/app" }) {
			HttpHeaders headers = new HttpHeaders();
			headers.setBearerAuth(accessToken());
			ResponseEntity<Map> answer = rest.exchange("/api/v1/token/logintrustedapplication?client_id=clientapp&trusted_app_url={url}", HttpMethod.GET,
					new HttpEntity<>(headers), Map.class, url);
			assertEquals(HttpStatus.OK, answer.getStatusCode(), url);
			assertNotNull(((Map<?, ?>) answer.getBody().get("data")).get("access_token"));
		}
	}
}
