/*
 * Builds the three HTTP headers a client sends for HMAC-authenticated requests. It signs a
 * canonical string of method, path, current timestamp and body with the shared secret, then sends
 * the client id, timestamp and signature.
 */
package com.galrivio.ap.services.util;

import com.galrivio.ap.security.crypto.hmac.HmacSignature;

import java.time.Instant;

import org.springframework.http.HttpHeaders;

/**
 * Static utility class that is responsible of creating the set of headers
 * required for proper HMAC security authentication.
 */
public final class HmacAuthHeaderBuilder {

	private static final String HEADER_TIMESTAMP = "X-Timestamp";
	private static final String HEADER_SIGNATURE = "X-Signature";
	private static final String HEADER_CLIENT_ID = "X-Client-Id";

	private HmacAuthHeaderBuilder() {}

	public static HttpHeaders buildHeaders(String clientId, String secret,
			String method, String path, String body) {
		// Instant.toString gives an ISO-8601 UTC string, and this same string is both signed and
		// sent.
		String timestamp = Instant.now().toString();
		String canonical = HmacSignature.buildCanonicalString(method, path, timestamp, body);
		String signature = HmacSignature.sign(canonical, secret);
		HttpHeaders headers = new HttpHeaders();
		headers.add(HEADER_CLIENT_ID, clientId);
		headers.add(HEADER_TIMESTAMP, timestamp);
		// Only the signature is sent; the secret never goes into a header.
		headers.add(HEADER_SIGNATURE, signature);
		return headers;
	}
}
