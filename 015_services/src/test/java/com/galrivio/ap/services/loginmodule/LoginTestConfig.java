/*
 * Builds temporary config folders for the login tests by copying the module's config folder, which
 * is found relative to the working directory, into a new temp folder. Each test then writes its
 * own provider files there. startOpenId additionally starts an OpenID provider server, registers a
 * user in it, and writes openid.config with that server's URLs and an encrypted client secret.
 * Both LdapLoginTest's setup and startOpenId register config.dir to the folder they build.
 */
package com.galrivio.ap.services.loginmodule;

import com.galrivio.ap.encryptor.core.RSA;
import com.galrivio.stubs.openid.OpenIdProviderStandIn;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.stream.Stream;

import org.springframework.test.context.DynamicPropertyRegistry;

/**
 * Config folders of the login tests: copies of the module's config folder with the test's own
 * provider settings.
 */
final class LoginTestConfig {

	private LoginTestConfig() {
	}

	/**
	 * Files.list is not recursive. Each top-level entry is copied on its own, and Files.copy
	 * copies a subfolder only as an empty folder. The copy fails if two entries have the same
	 * name, but a fresh temp folder starts empty.
	 */
	static Path copyOfConfig() throws IOException {
		Path dir = Files.createTempDirectory("login-config");
		try (Stream<Path> files = Files.list(Path.of("config"))) {
			// The cast turns the stream's iterator method into an Iterable so the stream can be
			// walked in a for-each loop inside try-with-resources.
			for (Path file : (Iterable<Path>) files::iterator) {
				Files.copy(file, dir.resolve(file.getFileName()));
			}
		}
		return dir;
	}

	/**
	 * Starts the OpenID provider stand-in and points openid.config (client secret encrypted with
	 * the platform key) at it.
	 */
	static OpenIdProviderStandIn startOpenId(DynamicPropertyRegistry registry) throws Exception {
		// Port 0 lets the operating system choose a free port. baseUrl below reports the port that
		// was chosen.
		OpenIdProviderStandIn provider = OpenIdProviderStandIn.start(0, "bip-services", "bip-secret");
		provider.addUser("oidc-admin", "administrators");
		// The client secret is written encrypted with the public key from
		// /bip-service-keys/public.pem and then Base64-encoded, not stored as plain text.
		String secret = Base64.getEncoder().encodeToString(
				RSA.encryptToByteArr("bip-secret", RSA.getPublicKey("/bip-service-keys/public.pem", true)));
		String base = provider.baseUrl();
		Path dir = copyOfConfig();
		// The properties file switches both the provider and its type to openid. The URLs written
		// to openid.config all derive from the provider's base URL.
		Files.writeString(dir.resolve("bip-services.properties"), "auth.provider=openid\nauth.provider.type=openid\n");
		Files.writeString(dir.resolve("openid.config"), "verify.url=" + base + "/.well-known/openid-configuration\n"
				+ "client.id=bip-services\nclient.secret=" + secret + "\nscopes=openid email profile\n"
				+ "redirect.url=http://127.0.0.1\nauthorization.url=" + base + "/authorize\ntoken.url=" + base + "/token\n"
				+ "jwk.url=" + base + "/jwks\nlogout.url=" + base + "/logout\nuse.client.secret=true\n");
		registry.add("config.dir", dir::toString);
		return provider;
	}
}
