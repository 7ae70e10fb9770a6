/*
 * Gets and stores OAuth2 access tokens for remote applications identified by URL and user name,
 * scoped to this product's code. getRemoteAppToken validates the request and looks up the stored
 * row. It creates a row when none exists, and refreshes the row when the token has expired, the
 * credentials differ, or the remote server rejects the token. New tokens come from a
 * password-grant POST to the remote /oauth/token endpoint. A static cache keyed by the request DTO
 * lets getNewRemoteAppToken and updateRemoteAppToken reuse a token that is unexpired and still
 * accepted by the server. Passwords are stored RSA-encrypted and decrypted again for comparison or
 * for refresh.
 */
package com.galrivio.ap.components.broker.service;

import com.nimbusds.jose.util.Base64;
import com.galrivio.ap.components.broker.dto.RemoteAppTokenDTO;
import com.galrivio.ap.components.broker.entity.RemoteAppTokenEntity;
import com.galrivio.ap.components.broker.repository.IRemoteAppTokenRepository;
import com.galrivio.ap.decryptor.rsa.RSADecryptor;
import com.galrivio.ap.encryptor.core.RSAStringEncryptor;
import com.galrivio.ap.global.exception.ParameterValidationException;
import com.galrivio.ap.global.exception.ValidationException;

import java.net.ConnectException;
import java.net.MalformedURLException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.oauth2.common.OAuth2AccessToken;
import org.springframework.stereotype.Service;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.util.ObjectUtils;
import org.springframework.util.StringUtils;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestOperations;

@Service
public class RemoteAppTokenService implements IRemoteAppTokenService {

	private static final Logger LOGGER = LoggerFactory.getLogger(RemoteAppTokenService.class);

	@Autowired
	private RestOperations restOperations;

	@Autowired
	IRemoteAppTokenRepository remoteAppTokenRepository;

	@Value("${productBroker.productCode}")
	private String productCode;

	/**
	 * Static, so it is shared by every instance, and a ConcurrentHashMap so concurrent requests
	 * can read and write it. Entries are overwritten but never removed.
	 */
	private static Map<RemoteAppTokenDTO, OAuth2AccessToken> TOKEN_CACHE = new ConcurrentHashMap<>();

	/**
	 * A cached token counts only if it has not expired and the remote user endpoint still accepts
	 * it. The check builds a throwaway entity from the token so that isValidRemoteAppTokenInServer
	 * can be reused.
	 */
	private boolean hasValidCachedToken(RemoteAppTokenDTO tokenDTO) {
		if (TOKEN_CACHE.containsKey(tokenDTO)) {
			OAuth2AccessToken accessToken = TOKEN_CACHE.get(tokenDTO);
			if (accessToken.isExpired()) {
				return false;
			}
			RemoteAppTokenEntity remoteAppToken = new RemoteAppTokenEntity();
			remoteAppToken.setTokenType(accessToken.getTokenType());
			remoteAppToken.setTokenValue(accessToken.getValue());
			remoteAppToken.setUrl(tokenDTO.getSchemePlusAuthority());
			remoteAppToken.setUserName(tokenDTO.getUserName());
			return isValidRemoteAppTokenInServer(remoteAppToken);

		}
		return false;
	}

	@Override
	public RemoteAppTokenEntity getRemoteAppToken(RemoteAppTokenDTO remoteAppTokenDTO)
			throws ConnectException, ParameterValidationException {

		validateParams(remoteAppTokenDTO);
		RemoteAppTokenEntity remoteAppToken = remoteAppTokenRepository
				.findByUrlAnduserNameAndProductCode(remoteAppTokenDTO.getUrl(), remoteAppTokenDTO.getUserName(), productCode);
		// With no stored row, a token is fetched and saved. With a row, the checks short-circuit
		// in order: local expiry, then credentials, then a remote call. So the network is
		// contacted only when the first two checks pass.
		if (ObjectUtils.isEmpty(remoteAppToken)) {
			remoteAppToken = createRemoteAppToken(remoteAppTokenDTO);
		} else {
			if (!isValidRemoteAppToken(remoteAppToken) || !isValidParamWithRemoteAppToken(remoteAppToken,
					remoteAppTokenDTO.getUserName(), remoteAppTokenDTO.getPassWord())
					|| !isValidRemoteAppTokenInServer(remoteAppToken)) {
				remoteAppToken = updateRemoteAppToken(remoteAppTokenDTO, remoteAppToken);
			}
		}
		return remoteAppToken;

	}

	private String getLoginUrl(String url) {
		return url + "/oauth/token";
	}

	/**
	 * A null expiration counts as never expiring, and an expiration exactly equal to now still
	 * counts as valid.
	 */
	private boolean isValidRemoteAppToken(RemoteAppTokenEntity remoteAppToken) {
		Date timeNow = new Date();
		if (!ObjectUtils.isEmpty(remoteAppToken)) {
			return remoteAppToken.getTokenExpiration() == null ? true
					: (remoteAppToken.getTokenExpiration().after(timeNow)
							|| remoteAppToken.getTokenExpiration().equals(timeNow));
		}
		return false;
	}

	public boolean isValidRemoteAppTokenInServer(RemoteAppTokenEntity remoteAppToken) {
		HttpHeaders headers = new HttpHeaders();
		headers.setAccept(Arrays.asList(MediaType.APPLICATION_JSON));
		// The header is built from the stored token type and value, for example "bearer abc".
		headers.add("Authorization", remoteAppToken.getTokenType() + " " + remoteAppToken.getTokenValue());
		HttpEntity<String> request = new HttpEntity<String>(headers);
		ResponseEntity<Object> response = null;
		try {
			String url = remoteAppToken.getSchemeWithAuthority() + "/api/v1/user/user?username=" + remoteAppToken.getUserName();
			response = restOperations.exchange(url, HttpMethod.GET, request, Object.class);
		} catch(Exception e) {
			LOGGER.error("UNABLE_TO_CONNECT" + e.getMessage());
			LOGGER.trace(e.getMessage(), e);
		}
		// Any exception leaves the response null, so an unreachable server counts as an invalid
		// token. Only a 2xx status returns true.
		return (!ObjectUtils.isEmpty(response) && response.getStatusCode().is2xxSuccessful());
	}

	private boolean isValidParamWithRemoteAppToken(RemoteAppTokenEntity remoteAppToken, String userName, String passWord) {
		// The stored password is decrypted and compared with the plain one supplied, so a changed
		// password forces a token refresh.
		return remoteAppToken.getUserName().equals(userName) && passWord.equals(decrypt(remoteAppToken.getPassWord()));
	}

	private OAuth2AccessToken generateNewAccessToken(String userName, String passWord, String url)
			throws ConnectException, ParameterValidationException {
		HttpEntity<MultiValueMap<String, String>> request = getRequestBodyForLogin(userName, passWord);
		try {
			return restOperations.postForObject(getLoginUrl(url), request, OAuth2AccessToken.class);
		} catch (HttpClientErrorException e) {
			LOGGER.error(e.getLocalizedMessage(), e);
			throw new ValidationException("INVALID_CREDENTIALS");
		} catch(RestClientException e) {
			LOGGER.error("UNABLE_TO_CONNECT" + e.getMessage());
			LOGGER.trace(e.getMessage(), e);
			throw new ConnectException("UNABLE_TO_CONNECT");
		}

	}

	/**
	 * Builds an OAuth2 password-grant form request. The client credentials are sent both as a
	 * Basic Authorization header and as form fields.
	 */
	public HttpEntity<MultiValueMap<String, String>> getRequestBodyForLogin(String userName, String passWord) {
		String credentials = "CLIENT_ID_PLACEHOLDER:CLIENT_SECRET_PLACEHOLDER";
		String encodedCredentials = Base64.encode(credentials.getBytes()).toString();
		HttpHeaders headers = new HttpHeaders();
		headers.setAccept(Arrays.asList(MediaType.APPLICATION_JSON));
		headers.add("Authorization", "Basic " + encodedCredentials);
		headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
		MultiValueMap<String, String> body = new LinkedMultiValueMap<String, String>();
		body.add("grant_type", "password");
		body.add("username", userName);
		body.add("password", passWord);
		body.add("client_id", "CLIENT_ID_PLACEHOLDER");
		body.add("client_secret", "CLIENT_SECRET_PLACEHOLDER");
		return new HttpEntity<MultiValueMap<String, String>>(body, headers);
	}

	private RemoteAppTokenEntity createRemoteAppToken(RemoteAppTokenDTO remoteAppTokenDTO)
			throws ConnectException, ParameterValidationException {

		RemoteAppTokenEntity remoteAppToken = getNewRemoteAppToken(remoteAppTokenDTO);

		// Looked up again after the token call, so a row saved since the caller's lookup is
		// overwritten by id rather than duplicated.
		RemoteAppTokenEntity existingToken = remoteAppTokenRepository
				.findByUrlAnduserNameAndProductCode(remoteAppTokenDTO.getUrl(), remoteAppTokenDTO.getUserName(), productCode);

		if (existingToken != null) {
			remoteAppToken.setId(existingToken.getId());
		}

		try {
			remoteAppToken = remoteAppTokenRepository.save(remoteAppToken);
		} catch (DataIntegrityViolationException ex) {
			LOGGER.error("DataIntegrityViolationException while saving Token for dashboard {}",
					remoteAppTokenDTO.getUrl());
			// On a constraint violation the conflicting row is deleted, and the unsaved entity is
			// returned to the caller.
			if (existingToken != null) {
				remoteAppTokenRepository.delete(existingToken);
			}
			LOGGER.debug(ex.getMessage());
		}

		return remoteAppToken;
	}

	private RemoteAppTokenEntity updateRemoteAppToken(RemoteAppTokenDTO remoteAppTokenDTO, RemoteAppTokenEntity remoteAppToken)
			throws ConnectException, ParameterValidationException {
		OAuth2AccessToken accessToken = null;
		// A usable cached token avoids a new login. Otherwise a fresh token replaces the cache
		// entry.
		if (hasValidCachedToken(remoteAppTokenDTO)) {
			accessToken = TOKEN_CACHE.get(remoteAppTokenDTO);
		} else {
			accessToken = generateNewAccessToken(remoteAppTokenDTO.getUserName(),
					remoteAppTokenDTO.getPassWord(), remoteAppTokenDTO.getSchemePlusAuthority());
			TOKEN_CACHE.put(remoteAppTokenDTO, accessToken);
		}
		// The password is re-encrypted on every update so the stored value matches the credentials
		// just used.
		String passWord = encrypt(remoteAppTokenDTO.getPassWord());
		remoteAppToken.setPassWord(passWord);
		remoteAppToken.setUserName(remoteAppTokenDTO.getUserName());
		remoteAppToken.setRefreshToken(accessToken.getRefreshToken().toString());
		remoteAppToken.setTokenType(accessToken.getTokenType());
		remoteAppToken.setTokenValue(accessToken.getValue());
		remoteAppToken.setTokenExpiration(accessToken.getExpiration());
		remoteAppToken.setUpdatedAt(new Date());
		remoteAppToken = remoteAppTokenRepository.save(remoteAppToken);
		return remoteAppToken;
	}

	/**
	 * Returns an empty string when there is no authentication. Principals that are not UserDetails
	 * are represented by their toString.
	 */
	public String getUsername() {
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		String username = "";
		if (!ObjectUtils.isEmpty(auth)) {
			Object principal = auth.getPrincipal();
			if (principal instanceof UserDetails) {
				username = ((UserDetails) principal).getUsername();
			} else {
				username = principal.toString();
			}
		}
		return username;
	}

	@Override
	public List<RemoteAppTokenEntity> getRemoteApps() {
		return (List<RemoteAppTokenEntity>) remoteAppTokenRepository.findAll();
	}

	@Override
	public RemoteAppTokenEntity remoteAppTokenRefreshAndUpdate(RemoteAppTokenEntity remoteAppToken)
			throws ConnectException, ParameterValidationException {
		String userName = remoteAppToken.getUserName();
		// The stored password is decrypted so that updateRemoteAppToken can log in again with it
		// if needed.
		String passWord = decrypt(remoteAppToken.getPassWord());
		String url = remoteAppToken.getUrl();
		RemoteAppTokenDTO remoteAppTokenDTO;
		try {
			remoteAppTokenDTO = new RemoteAppTokenDTO(userName, passWord, url);
		} catch (MalformedURLException e) {
			// A malformed stored URL is rethrown as a ValidationException.
			throw new ValidationException(e.getMessage());
		}

		// Unlike getRemoteAppToken, only local expiry is checked here; the token is not verified
		// against the server.
		if (!isValidRemoteAppToken(remoteAppToken)) {
			remoteAppToken = updateRemoteAppToken(remoteAppTokenDTO, remoteAppToken);
		}
		return remoteAppToken;
	}

	private String encrypt(String data) {
		return new RSAStringEncryptor().rsaEncrypt(data);
	}

	private String decrypt(String data) {
		return new RSADecryptor().rsaDecrypt(data, true);
	}

	@Override
	public void deleteRemoteAppToken(String userName, String url) {
		RemoteAppTokenEntity remoteAppToken = remoteAppTokenRepository.findByUrlAnduserNameAndProductCode(url, userName, productCode);
		if(!ObjectUtils.isEmpty(remoteAppToken)) {
			remoteAppTokenRepository.delete(remoteAppToken);
		}
	}

	@Override
	public RemoteAppTokenEntity remoteAppTokenTest(RemoteAppTokenDTO remoteAppTokenDTO) throws ConnectException, ParameterValidationException {
		validateParams(remoteAppTokenDTO);
		RemoteAppTokenEntity remoteAppToken = remoteAppTokenRepository
				.findByUrlAnduserNameAndProductCode(remoteAppTokenDTO.getUrl(), remoteAppTokenDTO.getUserName(), productCode);
		if (ObjectUtils.isEmpty(remoteAppToken)) {
			// Unlike getRemoteAppToken, a newly fetched token is not saved when no row exists. The
			// update path below still saves, though.
			remoteAppToken = getNewRemoteAppToken(remoteAppTokenDTO);
		} else {
			if (!isValidRemoteAppToken(remoteAppToken) || !isValidParamWithRemoteAppToken(remoteAppToken,
					remoteAppTokenDTO.getUserName(), remoteAppTokenDTO.getPassWord())
					|| !isValidRemoteAppTokenInServer(remoteAppToken)) {
				remoteAppToken = updateRemoteAppToken(remoteAppTokenDTO, remoteAppToken);
			}
		}
		return remoteAppToken;
	}

	private RemoteAppTokenEntity getNewRemoteAppToken(RemoteAppTokenDTO remoteAppTokenDTO) throws ConnectException, ParameterValidationException {
		OAuth2AccessToken accessToken = null;
		if (hasValidCachedToken(remoteAppTokenDTO)) {
			accessToken = TOKEN_CACHE.get(remoteAppTokenDTO);
		} else {
			accessToken = generateNewAccessToken(remoteAppTokenDTO.getUserName(),
					remoteAppTokenDTO.getPassWord(), remoteAppTokenDTO.getSchemePlusAuthority());
			TOKEN_CACHE.put(remoteAppTokenDTO, accessToken);
		}
		String passWord = encrypt(remoteAppTokenDTO.getPassWord());
		String username = getUsername();

		// A null id makes the repository insert a new row. The current user is recorded as both
		// creator and updater, with the same timestamps.
		return new RemoteAppTokenEntity(null, remoteAppTokenDTO.getUserName(),
				passWord, accessToken.getRefreshToken().toString(), accessToken.getTokenType(),
				accessToken.getValue(), accessToken.getExpiration(), username, new Date(), username,
				new Date(), remoteAppTokenDTO.getUrl(), productCode, false);
	}

	private void validateParams(RemoteAppTokenDTO remoteAppTokenDTO) throws ParameterValidationException {
		if(ObjectUtils.isEmpty(remoteAppTokenDTO)) {
			throw new ParameterValidationException("Invalid Parameter");
		}
		// Fields are checked in order (user name, password, URL), and only the first empty one is
		// reported.
		if(StringUtils.isEmpty(remoteAppTokenDTO.getUserName())) {
			throw new ParameterValidationException("userName can't be empty or null");
		} else if(StringUtils.isEmpty(remoteAppTokenDTO.getPassWord())) {
			throw new ParameterValidationException("passWord can't be empty or null");
		} else if (StringUtils.isEmpty(remoteAppTokenDTO.getUrl())) {
			throw new ParameterValidationException("url can't be empty or null");
		}
	}

	@Override
	public void saveLicenseAppliedStatus(RemoteAppTokenEntity remoteAppToken) {
		// The entity is saved exactly as given, with no lookup or validation.
		remoteAppTokenRepository.save(remoteAppToken);
	}

}
