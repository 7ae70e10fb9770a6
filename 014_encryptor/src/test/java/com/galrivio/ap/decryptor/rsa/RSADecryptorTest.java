package com.galrivio.ap.decryptor.rsa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.util.Base64;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.galrivio.ap.encryptor.core.RSA;
import com.galrivio.ap.encryptor.core.RSAKeyGenerator;
import com.galrivio.ap.encryptor.core.RSAStringEncryptor;
import com.galrivio.ap.encryptor.exception.EncryptionException;

/** Key and block handling of the encryptor and its decryptor (test key pair under /bip-service-keys). */
class RSADecryptorTest {

	private static final String LONG_TEXT = "{\"expireStatus\":[false],\"refreshTime\":[\"2025-01-01T00:00:00Z\"],\"zone\":[\"Europe/Berlin\"],\"ü\":\"€\"}";

	private final RSAStringEncryptor encryptor = new RSAStringEncryptor();
	private final RSADecryptor decryptor = new RSADecryptor();

	@Test
	void chunkedClasspathKeyEncryptionTurnsBackBlockByBlock() {
		String encrypted = encryptor.rsaEncrypt(LONG_TEXT);
		assertEquals(256 * ((LONG_TEXT.length() + 9) / 10), Base64.getDecoder().decode(encrypted).length);
		assertEquals(LONG_TEXT, decryptor.rsaDecrypt(encrypted, true));
		assertEquals("x", decryptor.rsaDecrypt(encryptor.rsaEncrypt("x")));
	}

	@Test
	void longTextWithPemKeyIsSplitIntoBlocksAndJoinedBack(@TempDir Path dir) throws Exception {
		new RSAKeyGenerator().generateRSAKeyPair(dir.toString());
		String encrypted = encryptor.encryptUsingPEMPublicKey(LONG_TEXT.repeat(5), dir + "/public.pem", false);
		assertEquals(LONG_TEXT.repeat(5), RSADecryptor.decrypt(encrypted, RSA.getPrivateKey(dir + "/private.pem", false)));
	}

	@Test
	void characterOutsideTheBasicPlaneAtAChunkBorderTurnsBackWhole(@TempDir Path dir) throws Exception {
		// the emojis straddle the borders of the 10-char and of the 16-char chunks
		String text = "123456789\uD83D\uDE00xxxx\uD83D\uDE00!";
		assertEquals(text, decryptor.rsaDecrypt(encryptor.rsaEncrypt(text), true));
		new RSAKeyGenerator().generateRSAKeyPair(dir.toString());
		String encrypted = encryptor.encryptUsingPEMPublicKey(text, dir + "/public.pem", false);
		assertEquals(text, RSADecryptor.decrypt(encrypted, RSA.getPrivateKey(dir + "/private.pem", false)));
	}

	@Test
	void errorPaths(@TempDir Path dir) throws Exception {
		String encrypted = encryptor.rsaEncrypt(LONG_TEXT);
		// a cut block, a block of another key pair, no Base64
		assertThrows(EncryptionException.class, () -> decryptor.rsaDecrypt(encrypted.substring(0, 200), true));
		new RSAKeyGenerator().generateRSAKeyPair(dir.toString());
		String otherKey = encryptor.encryptUsingPEMPublicKey("abc", dir + "/public.pem", false);
		assertThrows(EncryptionException.class, () -> decryptor.rsaDecrypt(otherKey));
		assertThrows(EncryptionException.class, () -> decryptor.rsaDecrypt("not base64 !"));
		// a single block holds at most 245 bytes
		assertThrows(EncryptionException.class, () -> encryptor.rsaEncrypt("x".repeat(246), dir.toString()));
		assertThrows(EncryptionException.class, () -> encryptor.encryptUsingPEMKey("x".repeat(246), dir.toString()));
		assertThrows(EncryptionException.class, () -> encryptor.encryptUsingPEMKey("abc", dir.resolve("none").toString()));
		// a file that is no PEM key, a missing classpath key
		Path bad = Files.writeString(dir.resolve("bad.pem"), "-----BEGIN RSA PUBLIC KEY-----\nnot a key\n-----END RSA PUBLIC KEY-----\n");
		assertThrows(GeneralSecurityException.class, () -> RSA.getPublicKey(bad.toString(), false));
		assertThrows(EncryptionException.class, () -> encryptor.encryptUsingPEMPublicKey("abc", "/no/such.pem", true));
	}
}
