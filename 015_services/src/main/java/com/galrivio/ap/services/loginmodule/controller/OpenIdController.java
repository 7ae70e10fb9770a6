/*
 * Serves the root web page and OpenID Connect helper endpoints, and is registered only when the
 * auth.provider property equals openid. The login-url, settings and provider endpoints read OpenID
 * and provider settings from the login settings service. When the OAuth2 client context holds a
 * provider access token, the root mapping fetches the user info and passes it to the user mapper.
 * It then issues the application's own token for the clientapp client, hands tokens to the front
 * end as cookies, and renders index.html. A separate admin endpoint issues the same kind of token
 * for reserved super admin users whose password matches the stored hash.
 */
package com.galrivio.ap.services.loginmodule.controller;

import com.auth0.jwk.JwkException;
import com.galrivio.ap.components.license.service.ILicenseFeatureService;
import com.galrivio.ap.components.loginmodule.model.ApLoginOauthClientDetailsEntity;
import com.galrivio.ap.components.loginmodule.model.ApLoginOpenIdSettings;
import com.galrivio.ap.components.loginmodule.model.ApLoginUserProfileEntity;
import com.galrivio.ap.components.loginmodule.repository.IApLoginOauthClientDetailsRepository;
import com.galrivio.ap.components.loginmodule.repository.IApLoginUserProfileRepository;
import com.galrivio.ap.components.loginmodule.service.ApLoginSettingsService;
import com.galrivio.ap.components.loginmodule.settings.configuration.constant.ApLoginUserConstants;
import com.galrivio.ap.components.loginmodule.settings.errors.ApLoginBadCredentialsException;
import com.galrivio.ap.components.loginmodule.settings.security.ApLoginCustomUserDetailsService;
import com.galrivio.ap.components.loginmodule.settings.security.OpenIdUserDetailsMapper;
import com.galrivio.ap.components.loginmodule.util.ApLoginUtility;
import com.galrivio.ap.services.loginmodule.controller.service.IApLoginOpenIdAuthService;
import com.galrivio.ap.services.loginmodule.dto.ApLoginResponseDTO;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.management.InvalidAttributeValueException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.configuration2.ex.ConfigurationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Lazy;
import org.springframework.core.env.Environment;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.security.oauth2.client.OAuth2ClientContext;
import org.springframework.security.oauth2.common.OAuth2AccessToken;
import org.springframework.security.oauth2.common.OAuth2RefreshToken;
import org.springframework.stereotype.Controller;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.ModelAndView;

@ConditionalOnProperty(
        name = "auth.provider", havingValue = "openid"
)
@Controller
public class OpenIdController {
    public static final Logger LOG = LoggerFactory.getLogger(OpenIdController.class);

    @Autowired
    private ApLoginCustomUserDetailsService customUserDetailsService;
    @Autowired
    private IApLoginOauthClientDetailsRepository oauthClientDetailsRepository;
    @Autowired
    OpenIdUserDetailsMapper openIdUserDetailsMapper;
    @Autowired
    ILicenseFeatureService licenseService;
    @Autowired
    Environment env;
    @Autowired
    @Lazy
    OAuth2ClientContext context;
    @Autowired
    ApLoginSettingsService apLoginSettingService;
    @Autowired
    IApLoginOpenIdAuthService apLoginOpenIdAuthService;
    @Autowired
    IApLoginUserProfileRepository userRepository;
    @Autowired
    private PasswordEncoder passwordEncoder;
    @Autowired
    private ApLoginUtility apLoginUtility;

    /**
     * Returns the parts of an authorization code request as separate map entries: base_url,
     * client_id, redirect_uri, response_type and scope. Each value is read through its own
     * getOpenIdSettings call.
     */
    @GetMapping(value = "/openid/loginUrl", produces = MediaType.APPLICATION_JSON_VALUE)
	public ResponseEntity<ApLoginResponseDTO> openIdLoginUrl() throws ConfigurationException,InvalidAttributeValueException {
        Map<String, String> loginUrlMap = new HashMap<String, String>();
        // For openid without PKCE
		loginUrlMap.put("base_url", apLoginSettingService.getOpenIdSettings().getAuthorizationUrl());
		loginUrlMap.put("client_id", apLoginSettingService.getOpenIdSettings().getClientId());
		// The redirect target is the configured redirect URL with /sickplatform appended, so a
		// configured value of base becomes base/sickplatform.
		loginUrlMap.put("redirect_uri", apLoginSettingService.getOpenIdSettings().getRedirectUrl() + "/sickplatform");
		loginUrlMap.put("response_type", "code");
		
		// Scopes must not be null, since isEmpty is called on the value. The openid scope is added
		// unless the string already contains openid. For example, an empty value gives openid,
		// profile email gives profile email openid, and openid profile is kept as is.
		String scopes = apLoginSettingService.getOpenIdSettings().getScopes();

        if (scopes.isEmpty()) {
            loginUrlMap.put("scope", "openid");
        } // The openid scope is always requested
        else if (scopes.contains("openid")) {
            loginUrlMap.put("scope", scopes);
        } else {
            loginUrlMap.put("scope", scopes + " openid");
        }
		ApLoginResponseDTO responseDto = new ApLoginResponseDTO(loginUrlMap, "openid login url success",
				HttpStatus.OK);
        return new ResponseEntity<ApLoginResponseDTO>(responseDto, HttpStatus.OK);

    }

    @GetMapping(value = "/openid/settings", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<ApLoginOpenIdSettings> getOpenidSettings() throws ConfigurationException,
            InvalidAttributeValueException {
        final ApLoginOpenIdSettings apLoginOpenIdSettings = apLoginSettingService.getOpenIdSettings();
        // The client secret is set to an empty string before the settings object is serialized, so
        // this response carries no secret value.
        apLoginOpenIdSettings.setClientSecret("");
        return new ResponseEntity<>(apLoginOpenIdSettings, HttpStatus.OK);
    }

    @GetMapping(value = "/openid/authprovider", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<String> getAuthProvider() throws ConfigurationException,InvalidAttributeValueException {

        final String authProvider = apLoginSettingService.getAuthProviderReadOnly();
        return new ResponseEntity<>(authProvider, HttpStatus.OK);
    }

    @GetMapping(value = "/openid/authprovidertype", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<String> getAuthProviderType() throws ConfigurationException,InvalidAttributeValueException {

        final String authProviderType = apLoginSettingService.getAuthProviderTypeReadOnly();
        return new ResponseEntity<>(authProviderType, HttpStatus.OK);
    }

    @GetMapping(value = "/openid/authprovidertype_display", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<String> getAuthProviderTypeDisplay() throws ConfigurationException {
        final String authProvider = apLoginSettingService.getAuthProviderReadOnly();
        final String authProviderType = apLoginSettingService.getAuthProviderTypeReadOnly();
        // The raw provider and provider type are combined into one display string by the login
        // utility.
        final String authProviderTypeDisplay = apLoginUtility.formatAuthProviderTypeForDisplay(authProvider, authProviderType);
        return new ResponseEntity<>(authProviderTypeDisplay, HttpStatus.OK);
    }

    /**
     * Returns an access token for a reserved super admin user whose password matches.
     */
    @PostMapping(value = "/openid/admin/token", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<Map<String, String>> adminLoginTokenService(@RequestParam(name = "grant_type", required = false) String grantType,
                                                                      @RequestParam(name = "username", required = false) String username,
                                                                      @RequestParam(name = "password", required = false) String password,
                                                                      @RequestParam(name = "client_id", required = false) String clientId,
                                                                      @RequestParam(name = "client_secret", required = false) String clientSecret) {

        // A missing reserved user, a user outside SUPER_ADMIN_LIST and a wrong password all end in
        // the same ApLoginBadCredentialsException, so the response does not tell which check
        // failed.
        ApLoginUserProfileEntity userEntity = userRepository.getReservedUser(username);

        if (userEntity != null && ApLoginUserConstants.SUPER_ADMIN_LIST.contains(userEntity.getUsername())) {
            // matches compares the raw password from the request with the stored encoded value
            // held on the user entity.
            boolean isMatches = passwordEncoder.matches(password,userEntity.getPassword());
            Map<String, String> tokenData = null;
            if (isMatches) {
                // The token is always issued for the clientapp client record, with db as the last
                // argument where rootMapping passes openid.
                ApLoginOauthClientDetailsEntity clientDetails = oauthClientDetailsRepository.findByClientId("clientapp");
                OAuth2AccessToken apiAccessToken = customUserDetailsService.generateOAuth2AccessToken(clientDetails, username, false, null, "db");
                // The token must carry a refresh token, a scope set and a jti entry in its
                // additional information, or building the map throws NullPointerException.
                // expires_in is the remaining lifetime in seconds as text, so 3599 becomes 3599.
                // scope is the set's toString, such as [read, write].
                OAuth2RefreshToken refreshToken = apiAccessToken.getRefreshToken();
                int expiryTime = apiAccessToken.getExpiresIn();
                tokenData = new HashMap<>();
                tokenData.put("access_token", apiAccessToken.toString());
                tokenData.put("refresh_token", refreshToken.toString());
                tokenData.put("expires_in", "" + expiryTime);
                tokenData.put("scope", apiAccessToken.getScope().toString());
                tokenData.put("jti", apiAccessToken.getAdditionalInformation().get("jti").toString());
                return new ResponseEntity<>(tokenData, HttpStatus.OK);
            }
        }
        throw new ApLoginBadCredentialsException("Bad credentials");
    }

    @GetMapping("/")
    public ModelAndView rootMapping(final HttpServletRequest request, final HttpServletResponse response) throws InvalidAttributeValueException, ConfigurationException, IOException, JwkException {

        OAuth2AccessToken openIdAccessToken = null;
        String openIdRefreshToken = null;
        String openIdIdentityToken = null;
        int openIdAccessTokenExpiryTime = 0;
        String userName = null;
        String oidcRoles = null;
        // Only under the openid provider is the client context read and are cookies considered;
        // otherwise the method goes straight to rendering the page.
        if ("openid".equals(env.getProperty("auth.provider"))) {
            openIdAccessToken = context.getAccessToken();
            Map<String, String> userData = null;
            // StringUtils.isEmpty on a non-string object is only a null check, so this branch runs
            // whenever the context holds a token. The refresh token is optional, but the id_token
            // entry must be present or toString throws.
            if (!StringUtils.isEmpty(openIdAccessToken)) {
                if (!StringUtils.isEmpty(openIdAccessToken.getRefreshToken())) {
                    openIdRefreshToken = openIdAccessToken.getRefreshToken().toString();
                }
                openIdIdentityToken = openIdAccessToken.getAdditionalInformation().get("id_token").toString();
                openIdAccessTokenExpiryTime = openIdAccessToken.getExpiresIn();
                userData = apLoginOpenIdAuthService.getUserInfoData(openIdAccessToken);
                // putIfAbsent also replaces a key mapped to null. So when the user info has no
                // usable preferred_username, the email value becomes the username, and a record
                // with only an email yields that email as userName.
                userData.putIfAbsent("preferred_username", userData.get("email"));
                userName = userData.get("preferred_username");
                LOG.debug("username: "+userName);
                // Roles found in the user info are flattened into one comma-delimited string,
                // which is passed into the API token below.
                oidcRoles = apLoginUtility.getOidcRolesAsCommaDelimitedString(userData);
            }
            OAuth2AccessToken apiAccessToken = null;
            // userData is non-null only when a provider token was found, so no mapper call and no
            // API token happen without one. The mapper receives the user info before the token is
            // generated for that username.
            if (!StringUtils.isEmpty(userData)) {
                openIdUserDetailsMapper.createUserFromOpenIdToken(userData);
                ApLoginOauthClientDetailsEntity clientDetails = oauthClientDetailsRepository.findByClientId("clientapp");
                // The API token is issued for the clientapp client, tagged openid, and carries the
                // roles and the deployment-id request attribute, which may be null.
                apiAccessToken = customUserDetailsService.generateOAuth2AccessToken(clientDetails, userName, false, (String) request.getAttribute("deployment-id"), "openid",oidcRoles);
            }
            String apiRefreshToken = null;
            int apiAccessTokenExpiryTime = 0;
            // The refresh token and expiry stay null and 0 when there is no API token or it has no
            // refresh token. validateCookieData then decides whether any cookies are set.
            if(apiAccessToken!=null && !StringUtils.isEmpty(apiAccessToken.getRefreshToken())){
                apiRefreshToken = apiAccessToken.getRefreshToken().toString();
                apiAccessTokenExpiryTime = apiAccessToken.getExpiresIn();
            }
            boolean isValid = apLoginOpenIdAuthService.validateCookieData(openIdRefreshToken, openIdIdentityToken, openIdAccessTokenExpiryTime, apiRefreshToken, apiAccessTokenExpiryTime, userName);
            if (isValid) {
                setCookieDataForSendingToFrontEnd(apiAccessToken, apiRefreshToken,
                        openIdAccessTokenExpiryTime, userName, request, response);
            }
        }
        // The index view is rendered on every call, whether or not cookies were set.
        ModelAndView modelAndView = new ModelAndView("index.html");
        String licenseeName = "";
        // licenseeName becomes a dash followed by the licensee name only when a license instance
        // exists, its licensee name is non-empty and it has a valid key. Otherwise it stays the
        // empty string. Each check calls getLicenseInstance again.
        if (licenseService.getLicenseInstance() != null && !StringUtils.isEmpty(licenseService.getLicenseInstance().getLicenseeName()) && licenseService.getLicenseInstance().isHasValidKey()) {
            licenseeName = " - " + licenseService.getLicenseInstance().getLicenseeName();
        }
        modelAndView.addObject("licenseeName", licenseeName);
        return modelAndView;
    }

    /**
     * Packs the values for the front end into a string map and leaves writing the cookies to the
     * OpenID auth service.
     */
    private void setCookieDataForSendingToFrontEnd(final OAuth2AccessToken apiAccessToken,
                                                   final String apiRefreshToken,
                                                   final int openIdAccessTokenExpiryTime,
                                                   final String userName, final HttpServletRequest request,
                                                   final HttpServletResponse response) {
        final Map<String, String> cookieData = new HashMap<>();
        // The access token entry is added only when a token exists, while refreshToken and
        // userName are put even when they are null.
        if (apiAccessToken != null) {
            cookieData.put("accessToken", apiAccessToken.toString());
        }
        cookieData.put("refreshToken", apiRefreshToken);
        // expTime holds the provider access token lifetime, not the API token's, because that is
        // the value rootMapping passes in.
        cookieData.put("expTime", String.valueOf(openIdAccessTokenExpiryTime));
        cookieData.put("userName", userName);
        apLoginOpenIdAuthService.setCookiesForFrontEnd(request, response, cookieData);
    }

}
