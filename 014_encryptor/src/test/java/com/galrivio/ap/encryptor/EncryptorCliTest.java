package com.galrivio.ap.encryptor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.galrivio.ap.decryptor.rsa.RSADecryptor;
import com.galrivio.ap.encryptor.configuration.Application;
import com.galrivio.ap.encryptor.core.RSA;

/** The encryptor CLI as a user runs it: -D system properties, then main. */
class EncryptorCliTest {

	@TempDir
	Path tmp;

	@AfterEach
	void clear() {
		for (String p : new String[] { "keyFilePath", "stringToEncrypt", "keyType", "isKeyExist" }) {
			System.clearProperty(p);
		}
	}

	private String run(Path dir, String text, String keyType, boolean keyExists) throws Exception {
		System.setProperty("keyFilePath", dir.toString());
		System.setProperty("stringToEncrypt", text);
		System.setProperty("keyType", keyType);
		System.setProperty("isKeyExist", String.valueOf(keyExists));
		Application.main(new String[] { "--spring.main.banner-mode=off" });
		Application.getContext().close();
		return Files.readString(dir.resolve("EncryptedString.txt"));
	}

	@Test
	void generatesKeysThenEncryptsWithKeyFileOrPemKeyAndDecryptorTurnsItBack() throws Exception {
		Path dir = tmp.resolve("new/keys");
		String viaKey = run(dir, "db-Pässword", "key", false);
		for (String f : new String[] { "public.key", "private.key", "public.pem", "private.pem" }) {
			assertTrue(Files.exists(dir.resolve(f)), f);
		}
		String pem = Files.readString(dir.resolve("public.pem"));
		byte[] privateKeyBefore = Files.readAllBytes(dir.resolve("private.pem"));
		// labels of the X.509 and PKCS#8 encodings the files hold
		assertTrue(pem.startsWith("-----BEGIN PUBLIC KEY-----\n"));
		assertTrue(new String(privateKeyBefore).startsWith("-----BEGIN PRIVATE KEY-----\n"));
		var privateKey = RSA.getPrivateKey(dir.resolve("private.pem").toString(), false);
		assertEquals("db-Pässword", RSADecryptor.decrypt(viaKey, privateKey));

		String viaPem = run(dir, "pem text", "pem", true);
		assertTrue(java.util.Arrays.equals(privateKeyBefore, Files.readAllBytes(dir.resolve("private.pem"))), "keys reused");
		assertEquals("pem text", RSADecryptor.decrypt(viaPem, privateKey));
	}

	@Test
	void withoutKeyFilePathNothingIsWritten() throws Exception {
		Application.main(new String[] { "--spring.main.banner-mode=off" });
		Application.getContext().close();
		assertFalse(Files.exists(Path.of("EncryptedString.txt")));
		assertFalse(Files.exists(Path.of("public.key")));
	}
}
