/*
 * Pushes the locally stored license file to a remote application's configuration API and installs
 * trusted-license features locally. applyTrustedLicense first calls getLicenseInfo to fetch the
 * remote application's license info, and continues only when that info lists no product names.
 * applyLicense then reads license/license.xml, Base64-encodes it into a data URI and posts it with
 * a bearer token under the given key. addTrustedLicense adds a license through the license service
 * and then migrateLicense copies the feature set stored under the key onto it. All HTTP calls
 * share one RestOperations, injected or created on first use.
 */
package com.galrivio.ap.components.broker.license.trusted.services;

import com.galrivio.ap.components.broker.service.IRemoteAppTokenService;
import com.galrivio.ap.components.license.dto.LicenseDTO;
import com.galrivio.ap.components.license.service.ILicenseFeatureService;
import com.galrivio.ap.components.license.service.ILicenseService;
import com.galrivio.ap.fileutils.APFileUtils;
import com.galrivio.ap.global.exception.BaseException;

import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.util.ObjectUtils;
import org.springframework.util.StringUtils;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestClientResponseException;
import org.springframework.web.client.RestOperations;
import org.springframework.web.client.RestTemplate;

@Service
public class TrustedLicenseService implements ITrustedLicenseService {

	private static final Logger LOG = LoggerFactory.getLogger(ITrustedLicenseService.class);

	@Autowired
	private ILicenseService licenseService;

	@Autowired
	private ILicenseFeatureService licenseFeatureService;
	
	@Autowired
	IRemoteAppTokenService remoteAppTokenService;

	private RestOperations restClient;

	public static final String LICENSE_INFO_API = "/config/license/info";

	/**
	 * If no RestOperations bean was injected, a plain RestTemplate is created on first use and
	 * kept, so later calls reuse it.
	 */
	private RestOperations getRestClient() {
		if (restClient == null) {
			restClient = new RestTemplate();
		}
		return restClient;
	}
	
	@Autowired
	private void setRestClient(RestOperations restOps) {
		restClient = restOps;
	}

	@Override
	public void addTrustedLicense(String licenseString, String trustedLicenseKey, String locale) throws BaseException {

		// migrateLicense returns early when getLicenseInstance is null, so the license has to be
		// added before it runs.
		licenseService.addNewLicense(licenseString, locale);
		migrateLicense(trustedLicenseKey);
	}

	@Override
	public void migrateLicense(String trustedLicenseKey) {

		if (licenseService.getLicenseInstance() == null) {
			return;
		}
		JSONObject features = licenseFeatureService.getTypeJson();
		// Features change only when the type JSON has an entry under the key. The cast throws
		// ClassCastException if that entry is not a JSONObject.
		if (!ObjectUtils.isEmpty(features) && features.has(trustedLicenseKey)) {
			JSONObject ddFeatures = (JSONObject) licenseFeatureService.getTypeJson().get(trustedLicenseKey);
			licenseService.setLicenseFeatures(ddFeatures);
		}
	}

	/**
	 * Applies the trusted license only if the remote application
	 * reports no licensed products.
	 */
	@Override
	public boolean applyTrustedLicense(String url, String token, String key) {

		// A false check covers both an unreachable server and a remote application that already
		// lists products, because getLicenseInfo returns null on any error.
		if (!checkShouldTrustedLicenseApply(url)) {
			LOG.error("Server are not available or Trusted license can not be apply ");
			return false;
		}
		return applyLicense(url, token, key);
		
	}

	@Override
	public boolean applyLicense(String url, String token, String key) {
		String encryptedLicense = getEncryptedProductLicense();

		if (StringUtils.isEmpty(encryptedLicense)) {
			return false;
		}

		// For example, a license text of "<l/>" encodes to "PGwvPg==", so the body becomes
		// "data:text/xml;base64,PGwvPg==".
		String licenseBody = "data:text/xml;base64," + encryptedLicense;

		return postTrustedLicense(url, licenseBody, token, key);

	}

	@Override
	public boolean checkShouldTrustedLicenseApply(String url) {

		LicenseDTO licenseDTO = getLicenseInfo(url);
		// A null DTO here means the info request failed.
		if (ObjectUtils.isEmpty(licenseDTO)) {
			return false;
		}
		String[] trustedLicenseProductNames = licenseDTO.getProductNames();
		// A null or empty product-name array both mean the remote application has no licensed
		// products.
		if (ObjectUtils.isEmpty(trustedLicenseProductNames)) {
			return true;
		} else {
			return false;
		}
	}
	
	

	private String getEncryptedProductLicense() {
		String licenseString;
		String encryptedLicense = null;
		try {
			// A null result means there is no license to send, and applyLicense then returns
			// false.
			licenseString = APFileUtils.readFile("license/license.xml");
			if (licenseString == null) {
				return null;
			}

			// Carriage returns are removed so files with CRLF and LF line endings encode to the
			// same text. getBytes with no charset uses the platform default.
			licenseString = StringUtils.delete(licenseString, "\r");
			byte[] decodedByteArray = Base64.getEncoder().encode(licenseString.getBytes());

			encryptedLicense = new String(decodedByteArray, StandardCharsets.UTF_8);
		} catch (FileNotFoundException e) {

			LOG.error("Error occured while reading facility license file, unable to apply to DD server.");
			LOG.trace(e.getMessage(), e);

		}

		return encryptedLicense;
	}

	private boolean postTrustedLicense(String host, String licenseBody, String token, String key) {
		
		String url = host + "/config/trusted-license/" + key;
		
		try {
		
			HttpHeaders headers = new HttpHeaders();
			headers.setContentType(MediaType.APPLICATION_XML);
			headers.setBearerAuth(token);
		
			HttpEntity<String> entity = new HttpEntity<String>(licenseBody, headers);
			
			if (LOG.isDebugEnabled()) {
				// the bearer token is kept out of the log
				HttpHeaders loggedHeaders = new HttpHeaders();
				loggedHeaders.putAll(headers);
				loggedHeaders.remove(HttpHeaders.AUTHORIZATION);
				LOG.debug("Http Headers : {}", loggedHeaders);
				LOG.debug("Http Body : {}", entity.getBody());
				LOG.debug("Http Entity : {} ", new HttpEntity<String>(licenseBody, loggedHeaders));
			}
			// The response body is discarded, and any call that does not throw counts as success.
			getRestClient().postForEntity(url, entity, Void.class);

			return true;
		} catch(Exception e) {
			// For a 4xx error the server's response body is logged; any other failure logs the
			// full exception. Both paths return false.
			if (e instanceof HttpClientErrorException) {
				String reponseMessage = ((RestClientResponseException)e).getResponseBodyAsString();
				LOG.error(reponseMessage);
			} else {
				LOG.error(e.getLocalizedMessage(), e);
			}
			return false;
		}
	}

	@Override
	public LicenseDTO getLicenseInfo(String host) {
		// Removes one trailing slash so the API path joins with a single slash.
		host = getValidHost(host);
		
		String url = host + LICENSE_INFO_API;
		
		try {
			ResponseEntity<LicenseDTO> response = getRestClient().getForEntity(url, LicenseDTO.class);
			// The body itself may be null even on success, and callers treat that the same as a
			// failed request.
			return response.getBody();
		} catch (Exception e) {
			LOG.warn("Not able to fetch license info of External application {}", host);
			if (e instanceof HttpClientErrorException) {
				String reponseMessage = ((RestClientResponseException)e).getResponseBodyAsString();
				LOG.error(reponseMessage);
			}
			LOG.debug("Not able to fetch license info of External application {}, due to {}", url, e);
		}
		return null;
	}

	private String getValidHost(String host) {
		// A null or empty host is returned unchanged, so the URL becomes
		// "null/config/license/info" or just the API path.
		if (StringUtils.isEmpty(host)) {
			return host;
		}
		if (host.charAt(host.length() - 1) == '/') {
			return host.substring(0, host.length() - 1);
		}
		return host;
	}
}
