/*
 * A loopback OpenID Connect provider that serves discovery, authorization, token, key and logout
 * requests through a single dispatcher, handle, which routes by path. It uses one RSA key made
 * when the instance is built. Users must be added before /authorize can issue codes. The grants
 * map ties each one-time code or refresh token to its user: authorize stores a code, and token
 * removes the presented grant and stores a fresh refresh token, so every grant works once. The
 * users map supplies the roles claim when tokens are signed.
 */
package com.galrivio.stubs.openid;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jose.jwk.gen.RSAKeyGenerator;
import com.nimbusds.jose.util.JSONObjectUtils;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the OpenID Connect provider that the web services sign users in with when
 * auth.provider=openid. It serves on 127.0.0.1:
 * <ul>
 * <li>{@code GET /.well-known/openid-configuration}: discovery (authorization, token, JWKS and
 * logout endpoints);</li>
 * <li>{@code GET /authorize?redirect_uri=..&state=..[&login_hint=<user>]}: no login page; it
 * redirects straight back to redirect_uri with a one-time code for the user (default: the first
 * user added);</li>
 * <li>{@code POST /token} with client_secret_basic: grant_type authorization_code or
 * refresh_token; answers access_token, refresh_token, expires_in, token_type, scope and an
 * id_token signed RS256 with its own RSA key (claims preferred_username, email, given_name,
 * family_name, roles);</li>
 * <li>{@code GET /jwks}: the public key; {@code GET /logout}: 200.</li>
 * </ul>
 * Run: {@code java -cp <stubs classpath> com.galrivio.stubs.openid.OpenIdProviderStandIn <port>
 * <client id> <client secret> [<user>:<role>,<role> ...]} (default users: {@code oidcuser} with role
 * administrators, {@code oidcguest} without roles).
 */
public class OpenIdProviderStandIn {

	private static final Logger LOG = LoggerFactory.getLogger(OpenIdProviderStandIn.class);

	private final HttpServer server;
	private final RSAKey key;
	private final String clientId;
	private final String clientSecret;
	private final Map<String, List<String>> users = new LinkedHashMap<>();
	/** One-time codes and refresh tokens, each naming its user. */
	private final Map<String, String> grants = new ConcurrentHashMap<>();

	private OpenIdProviderStandIn(HttpServer server, String clientId, String clientSecret) throws JOSEException {
		this.server = server;
		this.clientId = clientId;
		this.clientSecret = clientSecret;
		this.key = new RSAKeyGenerator(2048).keyID(UUID.randomUUID().toString()).generate();
	}

	/**
	 * Starts the stand-in on 127.0.0.1 (port 0 picks a free port).
	 */
	public static OpenIdProviderStandIn start(int port, String clientId, String clientSecret)
			throws IOException, JOSEException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		OpenIdProviderStandIn provider = new OpenIdProviderStandIn(server, clientId, clientSecret);
		server.createContext("/", provider::handle);
		server.start();
		LOG.info("OpenID Connect provider stand-in on {}", provider.baseUrl());
		return provider;
	}

	/**
	 * Adds a user that can sign in, with the roles its id_token carries.
	 */
	public synchronized void addUser(String username, String... roles) {
		users.put(username, List.of(roles));
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public String baseUrl() {
		return "http://127.0.0.1:" + port();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
			if ("POST".equals(exchange.getRequestMethod())) {
				params.putAll(parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
			}
			switch (exchange.getRequestURI().getPath()) {
			case "/.well-known/openid-configuration":
				Map<String, Object> discovery = new LinkedHashMap<>();
				discovery.put("issuer", baseUrl());
				discovery.put("authorization_endpoint", baseUrl() + "/authorize");
				discovery.put("token_endpoint", baseUrl() + "/token");
				discovery.put("jwks_uri", baseUrl() + "/jwks");
				discovery.put("end_session_endpoint", baseUrl() + "/logout");
				discovery.put("response_types_supported", List.of("code"));
				discovery.put("id_token_signing_alg_values_supported", List.of("RS256"));
				send(exchange, 200, JSONObjectUtils.toJSONString(discovery));
				break;
			case "/authorize":
				authorize(exchange, params);
				break;
			case "/token":
				token(exchange, params);
				break;
			case "/jwks":
				send(exchange, 200, new JWKSet(key.toPublicJWK()).toString());
				break;
			case "/logout":
				send(exchange, 200, "{}");
				break;
			default:
				send(exchange, 404, "{\"error\":\"not_found\"}");
			}
		} catch (JOSEException | RuntimeException e) {
			LOG.error("OpenID stand-in request failed", e);
			send(exchange, 500, "{\"error\":\"server_error\"}");
		}
	}

	private synchronized void authorize(HttpExchange exchange, Map<String, String> params) throws IOException {
		String redirectUri = params.get("redirect_uri");
		String user = params.getOrDefault("login_hint", users.isEmpty() ? null : users.keySet().iterator().next());
		if (redirectUri == null || !clientId.equals(params.get("client_id")) || !users.containsKey(user)) {
			send(exchange, 400, "{\"error\":\"invalid_request\"}");
			return;
		}
		String code = UUID.randomUUID().toString();
		grants.put(code, user);
		// Any redirect_uri is accepted as given. Real providers reject a redirect URI that is not
		// registered for the client.
		String location = redirectUri + (redirectUri.contains("?") ? "&" : "?") + "code=" + code
				+ (params.containsKey("state") ? "&state=" + URLEncoder.encode(params.get("state"), StandardCharsets.UTF_8) : "");
		exchange.getResponseHeaders().add("Location", location);
		exchange.sendResponseHeaders(302, -1);
		exchange.close();
	}

	private void token(HttpExchange exchange, Map<String, String> params) throws IOException, JOSEException {
		String expected = "Basic " + Base64.getEncoder()
				.encodeToString((clientId + ":" + clientSecret).getBytes(StandardCharsets.UTF_8));
		if (!expected.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
			send(exchange, 401, "{\"error\":\"invalid_client\"}");
			return;
		}
		// The redirect_uri from the authorization request is not compared here. OAuth 2.0
		// providers refuse a code exchange whose redirect_uri does not match.
		String grant = "refresh_token".equals(params.get("grant_type")) ? params.get("refresh_token") : params.get("code");
		String user = grant == null ? null : grants.remove(grant);
		if (user == null || !List.of("authorization_code", "refresh_token").contains(params.get("grant_type"))) {
			send(exchange, 400, "{\"error\":\"invalid_grant\"}");
			return;
		}
		String refreshToken = UUID.randomUUID().toString();
		grants.put(refreshToken, user);
		Map<String, Object> answer = new LinkedHashMap<>();
		answer.put("access_token", sign(user, "access"));
		answer.put("refresh_token", refreshToken);
		answer.put("id_token", sign(user, "id"));
		answer.put("expires_in", 300);
		answer.put("token_type", "Bearer");
		answer.put("scope", "openid email profile");
		send(exchange, 200, JSONObjectUtils.toJSONString(answer));
	}

	private synchronized String sign(String user, String type) throws JOSEException {
		Date now = new Date();
		// No nonce claim is set, and any nonce sent to /authorize is ignored. OpenID Connect
		// providers copy the request's nonce into the id_token.
		JWTClaimsSet claims = new JWTClaimsSet.Builder().issuer(baseUrl()).subject(user).audience(clientId)
				.issueTime(now).expirationTime(new Date(now.getTime() + 300_000)).jwtID(UUID.randomUUID().toString())
				.claim("typ", type).claim("preferred_username", user).claim("email", user + "@example.com")
				.claim("given_name", user).claim("family_name", "OpenID").claim("roles", users.get(user)).build();
		SignedJWT jwt = new SignedJWT(new JWSHeader.Builder(JWSAlgorithm.RS256).keyID(key.getKeyID()).build(), claims);
		jwt.sign(new RSASSASigner(key));
		return jwt.serialize();
	}

	private static Map<String, String> parse(String query) {
		Map<String, String> params = new HashMap<>();
		if (query != null && !query.isEmpty()) {
			for (String pair : query.split("&")) {
				String[] parts = pair.split("=", 2);
				params.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
						parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
			}
		}
		return params;
	}

	private static void send(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().add("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	public static void main(String[] args) throws IOException, JOSEException {
		OpenIdProviderStandIn provider = start(args.length > 0 ? Integer.parseInt(args[0]) : 9083,
				args.length > 1 ? args[1] : "bip-services", args.length > 2 ? args[2] : "bip-secret");
		if (args.length > 3) {
			for (int i = 3; i < args.length; i++) {
				String[] user = args[i].split(":", 2);
				provider.addUser(user[0], user.length > 1 ? user[1].split(",") : new String[0]);
			}
		} else {
			provider.addUser("oidcuser", "administrators");
			provider.addUser("oidcguest");
		}
	}
}
