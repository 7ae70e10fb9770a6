/*
 * Exercises the REST client configuration in two ways: a full call made through a Spring context
 * against a local HTTP server, and loading the client key store with an encrypted password set
 * straight into the configuration's fields. Both tests use only local resources: a loopback server
 * on a free port and a key store file in a temporary folder.
 */
package com.galrivio.ap.components.webservice.rest.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.test.util.ReflectionTestUtils;

import com.galrivio.ap.encryptor.core.RSAStringEncryptor;
import com.sun.net.httpserver.HttpServer;

class RestClientConfigurationTest {

	@Test
	void restClientCallsPeerThroughThePrimaryRestOperations() throws Exception {
		// Port 0 lets the system pick a free port, which the test reads back from getAddress when
		// it builds the URL.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/api/v1/item", ex -> {
			// The handler answers with the raw query string as the id, so the assertion shows
			// exactly which query the client sent.
			byte[] body = ("{\"id\":\"" + ex.getRequestURI().getQuery() + "\"}").getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().add("Content-Type", "application/json");
			ex.sendResponseHeaders(200, body.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		// Only the configuration and the client class are registered, so IRestClient is resolved
		// from these two alone; the finally block stops the server even when the call fails.
		try (AnnotationConfigApplicationContext ctx = new AnnotationConfigApplicationContext(RestClientConfiguration.class, RestClient.class)) {
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/api/v1/item?n={n}";
			// {n} is a URI template variable filled from the map, so the server sees the query n=7
			// and echoes it back as the id.
			Map<?, ?> answer = ctx.getBean(IRestClient.class).get(url, Map.class, Map.of("n", "7"));
			assertEquals("n=7", answer.get("id"));
		} finally {
			server.stop(0);
		}
	}

	@Test
	void keyStorePasswordIsDecryptedWithThePlatformKey(@TempDir Path dir) throws Exception {
		KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
		// Loading with a null stream makes an empty store; storing it writes a file protected by
		// ks-pass.
		store.load(null, null);
		Path file = dir.resolve("client.p12");
		try (OutputStream out = Files.newOutputStream(file)) {
			store.store(out, "ks-pass".toCharArray());
		}
		RestClientConfiguration config = new RestClientConfiguration();
		// the key store path is read relative to the working directory
		ReflectionTestUtils.setField(config, "keyStoreFileName", Path.of(System.getProperty("user.dir")).relativize(file).toString());
		ReflectionTestUtils.setField(config, "isPasswordEncrypted", true);
		// The password is stored encrypted, matching isPasswordEncrypted, so getKeyStore must
		// decrypt it before it can open the file.
		ReflectionTestUtils.setField(config, "keyStorePassword", new RSAStringEncryptor().rsaEncrypt("ks-pass"));
		assertNotNull(config.getKeyStore());
		ReflectionTestUtils.setField(config, "keyStorePassword", new RSAStringEncryptor().rsaEncrypt("wrong"));
		assertNull(config.getKeyStore(), "a wrong password falls back to HTTP only");
	}
}
