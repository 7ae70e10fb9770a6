/*
 * Spring configuration that builds the primary RestOperations on a pooled Apache HttpClient, with
 * timeouts and pool sizes read from rest.client properties. getKeyStore loads an optional key
 * store from the working directory. When it loads, clientHttpRequestFactory swaps in a client
 * whose SSL socket factory, from socketFactory, takes both trust and client-key material from that
 * store. When the store name or password is missing, or loading fails, getKeyStore yields null and
 * the plain pooled client stays in place.
 */
package com.galrivio.ap.components.webservice.rest.client;

import com.galrivio.ap.decryptor.rsa.RSADecryptor;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.ssl.SSLContextBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.util.StringUtils;
import org.springframework.web.client.RestOperations;
import org.springframework.web.client.RestTemplate;

@Configuration
public class RestClientConfiguration {

	private static final Logger LOGGER = LoggerFactory.getLogger(RestClientConfiguration.class);

	/**
	 * Shared by getKeyStore and socketFactory to turn the configured password into clear text when
	 * isPasswordEncrypted is true.
	 */
	private static final RSADecryptor RSA_DECRYPTOR = new RSADecryptor();

	/**
	 * Empty by default, which makes getKeyStore skip loading and return null.
	 */
	@Value("${rest.client.ssl.key-store:}")
	private String keyStoreFileName;

	@Value("${rest.client.ssl.key-store-password:}")
	private String keyStorePassword;

	/**
	 * Milliseconds, defaulting to 30000 when the property is absent.
	 */
	@Value("${rest.client.connection.timeout:30000}")
	private int connectionTimeOut;

	@Value("${rest.client.connection.request.timeout:-1}")
	private int connectionRequestTimeOut;

	/**
	 * Defaults allow at most 2 connections to one route and 10 across all routes, and both clients
	 * built below get the same limits.
	 */
	@Value("${rest.client.max.connection.per.route:2}")
	private int maxConnectionPerRoute;

	@Value("${rest.client.max.connection.total:10}")
	private int maxConnectionTotal;

	/**
	 * Defaults to true, so a clear-text password needs this set to false.
	 */
	@Value("${rest.client.ssl.key-store-password.encrypted:true}")
	private boolean isPasswordEncrypted;

	@Bean
	public KeyStore getKeyStore() {
		if (!StringUtils.isEmpty(keyStoreFileName) && !StringUtils.isEmpty(keyStorePassword)) {
			// The name is resolved against the working directory: with user.dir /app and name
			// certs/client.jks the file read is /app/certs/client.jks.
			try (InputStream is = new FileInputStream(
					new File(System.getProperty("user.dir") + File.separator + keyStoreFileName));) {
				// Uses the JVM default key store type, so the file must be in that format.
				KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
				String password = isPasswordEncrypted ? RSA_DECRYPTOR.rsaDecrypt(keyStorePassword) : keyStorePassword;
				keyStore.load(is, password.toCharArray());
				return keyStore;
			} catch (Exception e) {
				// Any failure, such as a missing file or a wrong password, is logged and turned
				// into null, so startup continues without a key store.
				LOGGER.warn("error while loading the key store file; switching to HTTP only mode. Error: {}", e.getMessage());
				LOGGER.debug(e.getMessage(), e);
				return null;
			}
		} else {
			LOGGER.warn("error while loading the key store file; switching to HTTP only mode");
		}
		return null;
	}

	@Bean
	public ClientHttpRequestFactory clientHttpRequestFactory() throws Exception {
		HttpComponentsClientHttpRequestFactory requestFactory = new HttpComponentsClientHttpRequestFactory(
				HttpClientBuilder.create().setMaxConnPerRoute(maxConnectionPerRoute).setMaxConnTotal(maxConnectionTotal)
						.build());
		requestFactory.setConnectTimeout(connectionTimeOut);
		requestFactory.setConnectionRequestTimeout(connectionRequestTimeOut);

		// Only when a key store loads is the pooled client built above replaced, and the timeouts
		// were set on the factory, not on that client.
		if (getKeyStore() != null) {
			SSLConnectionSocketFactory socketFactory = socketFactory();

			HttpClient httpClient = HttpClients.custom().setSSLSocketFactory(socketFactory)
					.setMaxConnPerRoute(maxConnectionPerRoute).setMaxConnTotal(maxConnectionTotal).build();
			requestFactory.setHttpClient(httpClient);
		}
		return requestFactory;
	}

	@Primary
	@Bean
	public RestOperations restOperations() throws Exception {
		return new RestTemplate(clientHttpRequestFactory());

	}

	@Bean
	public SSLConnectionSocketFactory socketFactory() throws Exception {
		// The same store supplies both trusted certificates and the client key, and the default
		// hostname verifier checks the server name.
		if (getKeyStore() != null) {
			String password = isPasswordEncrypted ? RSA_DECRYPTOR.rsaDecrypt(keyStorePassword) : keyStorePassword;
			return new SSLConnectionSocketFactory(new SSLContextBuilder()
					.loadTrustMaterial(getKeyStore(), null)
					.loadKeyMaterial(getKeyStore(), password.toCharArray()).build(),
					SSLConnectionSocketFactory.getDefaultHostnameVerifier());
		} else {
			// Without a key store no socket factory is produced.
			return null;
		}
	}
}
