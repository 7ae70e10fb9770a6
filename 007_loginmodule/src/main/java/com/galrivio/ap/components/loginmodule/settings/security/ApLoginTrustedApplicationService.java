/*
 * Issues OAuth2 access tokens for users arriving from trusted client applications, and calls
 * another application's token endpoint on behalf of the current user. Incoming requests pass
 * through validateRequestToken, which checks the client id, the stored secure key and the
 * request's expiry; a missing local user profile is then created before customUserDetailsService
 * generates the token. On the outgoing side, buildRequestObject fills a request object from the
 * current authentication, and launchTrustedApplication posts a payload to the target's token
 * endpoint, falling back to the plain endpoint. getSecureKey supplies the stored key for a client
 * so callers can fill the secureId of a request.
 */
package com.galrivio.ap.components.loginmodule.settings.security;

import com.galrivio.ap.components.loginmodule.model.ApLoginOauthClientDetailsEntity;
import com.galrivio.ap.components.loginmodule.model.ApLoginOauthSecureKeyDetails;
import com.galrivio.ap.components.loginmodule.model.ApLoginUserProfileEntity;
import com.galrivio.ap.components.loginmodule.repository.IApLoginOauthClientDetailsRepository;
import com.galrivio.ap.components.loginmodule.repository.IApLoginOauthSecureKeyDetailsRepository;
import com.galrivio.ap.components.loginmodule.repository.IApLoginUserProfileRepository;
import com.galrivio.ap.components.loginmodule.service.ApLoginSettingsService;
import com.galrivio.ap.components.loginmodule.service.object.ApLoginTrustedApplicationToken;
import com.galrivio.ap.components.loginmodule.service.object.OpenIdTokenRequest;
import com.galrivio.ap.components.loginmodule.util.ApLoginUtility;

import java.net.ConnectException;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.management.InvalidAttributeValueException;
import javax.net.ssl.SSLHandshakeException;
import javax.persistence.EntityNotFoundException;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.validator.routines.UrlValidator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.security.oauth2.common.OAuth2AccessToken;
import org.springframework.security.oauth2.provider.authentication.OAuth2AuthenticationDetails;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestOperations;
import org.springframework.web.client.RestTemplate;

@Service
public class ApLoginTrustedApplicationService {

    private static final Logger LOGGER = LoggerFactory.getLogger(ApLoginTrustedApplicationService.class);

    /**
     * Keys looked up in the decoded authentication details map by buildRequestObject; when
     * present, their values replace the login source and the passed deployment id.
     */
    private static final String LOGINSOURCE = "LOGINSOURCE";
    private static final String DEPLOYMENTID = "DEPLOYMENTID";

    private final IApLoginUserProfileRepository userProfileRepository;
    private final IApLoginOauthSecureKeyDetailsRepository oauthSecureKeyDetailsRepository;
    private final IApLoginOauthClientDetailsRepository oauthClientDetailsRepository;

    @Autowired
    private ApLoginUtility util;

    @Autowired
    Environment env;

    @Autowired
    ApLoginSettingsService apLoginSettingService;

    @Autowired
    IApLoginUserProfileRepository userRepository;

    @Autowired
    private ApLoginCustomUserDetailsService customUserDetailsService;

    @Autowired
    private PasswordEncoder passwordEncoder;

    @Autowired
    OpenIdUserDetailsMapper openIdUserDetailsMapper;

    /**
     * Set through the autowired setter; getRestClient falls back to a new RestTemplate when
     * nothing was injected.
     */
    private RestOperations restClient;

    @Autowired
    private void setRestClient(RestOperations restClient) {
        this.restClient = restClient;
    }

    /**
     * Without an injected client, each call builds a fresh RestTemplate, since the fallback is
     * never stored in the field.
     */
    private RestOperations getRestClient() {
        return restClient == null ? new RestTemplate() : restClient;
    }

    @Autowired
    public ApLoginTrustedApplicationService(IApLoginUserProfileRepository userProfileRepository, IApLoginOauthSecureKeyDetailsRepository oauthSecureKeyDetailsRepository,
            IApLoginOauthClientDetailsRepository oauthClientDetailsRepository) {
        this.userProfileRepository = userProfileRepository;
        this.oauthSecureKeyDetailsRepository = oauthSecureKeyDetailsRepository;
        this.oauthClientDetailsRepository = oauthClientDetailsRepository;
    }

    /**
     * Validation runs first, so a client, key or expiry failure throws AccessDeniedException
     * before any user lookup or creation. The profile is looked up by username, deployment id and
     * login source "ea", and when absent it is created and isCreated is passed as true to token
     * generation.
     */
    public OAuth2AccessToken generateAccessTokenForTrustedApplication(ApLoginTrustedApplicationToken trustedApplicationTokenRequest) {
        String eaUserName = trustedApplicationTokenRequest.getUserName();
        boolean isCreated = false;
        ApLoginOauthClientDetailsEntity clientDetails = this.validateRequestToken(trustedApplicationTokenRequest);

        ApLoginUserProfileEntity eaUserProfile = this.userProfileRepository.findByUsernameAndDeploymentIdAndLoginSource(eaUserName, trustedApplicationTokenRequest.getDeploymentId(), "ea");
        if (eaUserProfile == null) {
            if (!this.createUserInTrustedApplication(eaUserName, trustedApplicationTokenRequest.getFirstName(), trustedApplicationTokenRequest.getLastName(), trustedApplicationTokenRequest.getEmail(),
                    trustedApplicationTokenRequest.getDeploymentId())) {
                throw new EntityNotFoundException("EAUSER_USER_CREATE_FAILED");
            }
            isCreated = true;
        }

        return customUserDetailsService.generateOAuth2AccessToken(clientDetails, eaUserName, isCreated, trustedApplicationTokenRequest.getDeploymentId(), "ea");
    }

    /**
     * Compares epoch seconds in UTC, so the request's expiration time must also be in epoch
     * seconds. Example: an expiration of 1000 with the current time at 1001 has lapsed, but a
     * current time of exactly 1000 is still valid.
     */
    private static boolean hasRemoteUserTokenLapsed(long requestExpirationTime) {
        long currentTime = OffsetDateTime.now(ZoneOffset.UTC).toEpochSecond();
        return currentTime > requestExpirationTime;
    }

    /**
     * Acts only when the property auth.provider equals "openid"; otherwise it returns null without
     * validating anything. Unlike the "ea" path, the user lookup uses username and login source
     * only, not the deployment id.
     */
    public OAuth2AccessToken generateAccessTokenForOpenIdUser(OpenIdTokenRequest tokenRequestObject) {

        OAuth2AccessToken apiAccessToken = null;

        if ("openid".equals(env.getProperty("auth.provider"))) {

            ApLoginOauthClientDetailsEntity clientDetails = this.validateRequestToken(tokenRequestObject);

            ApLoginUserProfileEntity openIdUser = userProfileRepository.findByUsernameAndLoginSource(tokenRequestObject.getUserName(), "openid");
            if (openIdUser == null) {
                Map<String, String> userDetailsMap = createNewUserDetailsMap(tokenRequestObject);
                openIdUserDetailsMapper.createUserFromOpenIdToken(userDetailsMap);
            }

            // isCreated is always false here, even when the user was created just above, and the
            // OIDC roles are passed along.
            apiAccessToken = customUserDetailsService.generateOAuth2AccessToken(clientDetails, tokenRequestObject.getUserName(), false, tokenRequestObject.getDeploymentId(), "openid",
                    tokenRequestObject.getOidcRoles());
        }

        return apiAccessToken;
    }

    /**
     * Keys follow the OpenID Connect standard claim names (email, preferred_username, given_name,
     * family_name), plus "roles" holding the request's role string.
     */
    private Map<String, String> createNewUserDetailsMap(OpenIdTokenRequest tokenRequestObject) {
        Map<String, String> userDetailsMap = new HashMap<>();

        userDetailsMap.put("email", tokenRequestObject.getEmail());
        userDetailsMap.put("preferred_username", tokenRequestObject.getUserName());
        userDetailsMap.put("given_name", tokenRequestObject.getFirstName());
        userDetailsMap.put("family_name", tokenRequestObject.getLastName());
        userDetailsMap.put("roles", tokenRequestObject.getOidcRoles());

        return userDetailsMap;
    }

    /**
     * Accepts OpenIdTokenRequest as well, because it is a subtype of
     * ApLoginTrustedApplicationToken. Checks run in order: client record, secure key record, key
     * match, then expiry. Both missing-record cases throw the same CLIENT_NOT_EXIST message.
     */
    private ApLoginOauthClientDetailsEntity validateRequestToken(ApLoginTrustedApplicationToken tokenRequestObject) {
        ApLoginOauthClientDetailsEntity clientDetails = this.oauthClientDetailsRepository.findByClientId(tokenRequestObject.getClientId());

        if (clientDetails == null) {
            throw new AccessDeniedException("CLIENT_NOT_EXIST");
        }

        ApLoginOauthSecureKeyDetails secureKeyDetails = this.oauthSecureKeyDetailsRepository.findByClientId(tokenRequestObject.getClientId());

        if (secureKeyDetails == null) {
            throw new AccessDeniedException("CLIENT_NOT_EXIST");
        }

        // Exact string match of the stored key against the request's secure id; a request whose
        // secure id is null fails here as ACTION_NOT_AUTHORIZED.
        if (!(secureKeyDetails.getClientSecureKey()).equals(tokenRequestObject.getSecureId())) {
            throw new AccessDeniedException("ACTION_NOT_AUTHORIZED");
        }

        // Expiry is checked last, so an expired request carrying a wrong key reports
        // ACTION_NOT_AUTHORIZED rather than REQUEST_VALIDITY_EXPIRED.
        if (hasRemoteUserTokenLapsed(tokenRequestObject.getRequestExpirationTime())) {
            throw new AccessDeniedException("REQUEST_VALIDITY_EXPIRED");
        }

        return clientDetails;
    }

    /**
     * Requires an email and at least one of first or last name. Example: first "" with last "Doe"
     * and a non-empty email passes, while both names empty fails with EA_USER_ATTRIBUTE_MISSING.
     */
    public boolean createUserInTrustedApplication(String userName, String firstName, String lastName, String email, String deploymentId) {
        if ((firstName.isEmpty() && lastName.isEmpty()) || email.isEmpty()) {
            throw new EntityNotFoundException("EA_USER_ATTRIBUTE_MISSING");
        }

        ApLoginUserProfileEntity newEaUserProfile = new ApLoginUserProfileEntity();
        newEaUserProfile.setUsername(userName);
        newEaUserProfile.setPassword(passwordEncoder.encode("<DEFAULT_PASSWORD>"));
        newEaUserProfile.setFirstName(firstName);
        newEaUserProfile.setLastName(lastName);
        newEaUserProfile.setEmail(email);
        newEaUserProfile.setPasswordResetRequired(Boolean.FALSE);
        newEaUserProfile.setDeploymentId(deploymentId);
        // Login source "ea" matches the lookup in generateAccessTokenForTrustedApplication, so a
        // later request for the same username and deployment finds this profile.
        newEaUserProfile.setLoginSource("ea");

        // Reports success only by a non-null return from save.
        return this.userProfileRepository.save(newEaUserProfile) != null;
    }

    public OAuth2AccessToken launchTrustedApplication(String trustedAppBaseUrl, Object encryptedPayload) throws InvalidAttributeValueException, ConnectException {

        // The URL is rejected only when both checks fail, so passing either one is enough.
        if (!ApLoginUtility.isWellFormedUrl(trustedAppBaseUrl) && !UrlValidator.getInstance().isValid(trustedAppBaseUrl)) {
            throw new InvalidAttributeValueException("TARGET_APP_URL_INVALID");
        }

        OAuth2AccessToken authToken = null;
        String correctedUrl = trustedAppBaseUrl;
        // Cut the URL back to scheme and host when it carries a path
        long count = correctedUrl.chars().filter(ch -> ch == '/').count();
        if (count >= 3) {
            int index = StringUtils.ordinalIndexOf(correctedUrl, "/", 3);
            correctedUrl = correctedUrl.substring(0, index);
        }

        // Handles a trailing slash the cut above leaves in place, e.g. "host/" with a single slash
        // becomes "host".
        if (correctedUrl.charAt(correctedUrl.length() - 1) == '/') {
            correctedUrl = correctedUrl.substring(0, correctedUrl.length() - 1);
        }

        // The openid endpoint is tried first only when auth.provider is "openid".
        String launchUrl = correctedUrl + (("openid".equals(env.getProperty("auth.provider"))) ? "/api/v1/token/openid" : "/api/v1/token");

        try {
            authToken = getAuthenticationToken(encryptedPayload, launchUrl);
        } catch (ConnectException ex) {
            LOGGER.error("{} API is not reachable or doesn't exist", "/api/v1/token/openid");
            launchUrl = correctedUrl + "/api/v1/token";
            authToken = getAuthenticationToken(encryptedPayload, launchUrl);
        }

        // A null response body also falls back to the plain endpoint; a ConnectException from this
        // call propagates.
        if (authToken == null) {
            launchUrl = correctedUrl + "/api/v1/token";
            authToken = getAuthenticationToken(encryptedPayload, launchUrl);
        }

        return authToken;
    }

    /**
     * Turns RestClientException into ConnectException: an SSL handshake cause gives
     * "certificationErrorMessage", any other cause is logged and gives "UNABLE_TO_CONNECT".
     * Exceptions of other types are not caught.
     */
    private OAuth2AccessToken getAuthenticationToken(Object encryptedPayload, String launchUrl) throws ConnectException {
        try {
            return getRestClient().postForObject(launchUrl, encryptedPayload, OAuth2AccessToken.class);
        } catch (RestClientException e) {
            if (e.getCause() instanceof SSLHandshakeException) {
                throw new ConnectException("certificationErrorMessage");
            } else {
                LOGGER.error("UNABLE_TO_CONNECT" + e.getMessage());
                LOGGER.trace(e.getMessage(), e);
                throw new ConnectException("UNABLE_TO_CONNECT");
            }
        }
    }

    /**
     * Reads the username and OAuth2 details from the current security context, casting the details
     * to OAuth2AuthenticationDetails and the decoded details to a string map. A non-empty
     * oidcRoles produces an OpenIdTokenRequest; otherwise a plain ApLoginTrustedApplicationToken
     * is returned.
     */
    public ApLoginTrustedApplicationToken buildRequestObject(String clientId, String deploymentId, String secureId, String oidcRoles) {

        String userName = SecurityContextHolder.getContext().getAuthentication().getName();

        OAuth2AuthenticationDetails securityDetail = (OAuth2AuthenticationDetails) SecurityContextHolder.getContext().getAuthentication().getDetails();
        @SuppressWarnings("unchecked")
        LinkedHashMap<String, String> linkedDetailsMap = (LinkedHashMap<String, String>) securityDetail.getDecodedDetails();
        String loginSource = null;

        if (linkedDetailsMap != null) {
            loginSource = linkedDetailsMap.containsKey(LOGINSOURCE) ? linkedDetailsMap.get(LOGINSOURCE) : loginSource;
            deploymentId = linkedDetailsMap.containsKey(DEPLOYMENTID) ? linkedDetailsMap.get(DEPLOYMENTID) : deploymentId;
        }

        // The profile lookup uses the deployment id returned by util, while the request built
        // below carries deploymentId as it stood before this call.
        String deploymentIdCurrentUser = util.checkAndResetDeploymentIdIfSickadminUser(userName, loginSource, deploymentId);

        ApLoginUserProfileEntity eaUserProfile = this.userProfileRepository.findByUsernameAndDeploymentIdAndLoginSource(userName, deploymentIdCurrentUser, loginSource);

        String firstName = eaUserProfile.getFirstName();
        String lastName = eaUserProfile.getLastName();
        String email = eaUserProfile.getEmail();

        if (StringUtils.isNotEmpty(oidcRoles)) {

            return new OpenIdTokenRequest(clientId, secureId, deploymentId, userName, firstName, lastName, email, oidcRoles);
        } else {

            return new ApLoginTrustedApplicationToken(clientId, secureId, deploymentId, userName, firstName, lastName, email);
        }
    }

    /**
     * Throws EntityNotFoundException with distinct messages for a missing record and for a null or
     * empty key.
     */
    public String getSecureKey(String clientId) {
        ApLoginOauthSecureKeyDetails secureKeyDetails = this.oauthSecureKeyDetailsRepository.findByClientId(clientId);

        if (secureKeyDetails == null) {
            throw new EntityNotFoundException("CLIENT_NOT_EXIST");
        }

        String secureId = secureKeyDetails.getClientSecureKey();

        if (secureId != null && !secureId.isEmpty()) {
            return secureId;
        }
        throw new EntityNotFoundException("SECURITY_KEY_IS_EMPTY");
    }
}
