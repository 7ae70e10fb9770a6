package com.galrivio.ap.security.crypto.hmac;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * HMAC-SHA256 signatures of requests: the canonical string is method, path, timestamp and body,
 * one per line; the signature is its Base64-encoded HMAC under a shared secret.
 */
public final class HmacSignature {

	private static final String ALGORITHM = "HmacSHA256";

	private HmacSignature() {
	}

	/**
	 * A null body is signed as the empty string.
	 */
	public static String buildCanonicalString(String method, String path, String timestamp, String body) {
		return method + "\n" + path + "\n" + timestamp + "\n" + (body == null ? "" : body);
	}

	public static String sign(String canonical, String secret) {
		try {
			Mac mac = Mac.getInstance(ALGORITHM);
			mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), ALGORITHM));
			return Base64.getEncoder().encodeToString(mac.doFinal(canonical.getBytes(StandardCharsets.UTF_8)));
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("HMAC signing failed", e);
		}
	}

	/**
	 * Compares in constant time.
	 */
	public static boolean verify(String canonical, String secret, String signature) {
		return signature != null && MessageDigest.isEqual(sign(canonical, secret).getBytes(StandardCharsets.UTF_8),
				signature.getBytes(StandardCharsets.UTF_8));
	}
}
