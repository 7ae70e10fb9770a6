package com.galrivio.ap.security.crypto.hmac;

import java.security.SecureRandom;
import java.util.Base64;

/**
 * A secret made once per process at random: requests this process signs for itself are verified
 * with it, and no other process knows it.
 */
public final class RuntimeSecret {

	private static final String SECRET;

	static {
		byte[] bytes = new byte[32];
		new SecureRandom().nextBytes(bytes);
		SECRET = Base64.getEncoder().encodeToString(bytes);
	}

	private RuntimeSecret() {
	}

	public static String get() {
		return SECRET;
	}
}
