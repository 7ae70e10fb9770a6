/*
 * Wraps whatever token enhancer is set, so each enhancement first receives a copy of the
 * authentication with two added request extensions. The login source comes from the user name and
 * auth.provider, and the deployment id from the current HTTP request after ApLoginUtility has
 * checked it. Client-only authentications pass through unchanged.
 */
package com.galrivio.ap.components.loginmodule.settings.security;

import com.galrivio.ap.components.loginmodule.settings.configuration.constant.ApLoginUserConstants;
import com.galrivio.ap.components.loginmodule.util.ApLoginUtility;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.security.oauth2.provider.OAuth2Authentication;
import org.springframework.security.oauth2.provider.OAuth2Request;
import org.springframework.security.oauth2.provider.token.DefaultTokenServices;
import org.springframework.security.oauth2.provider.token.TokenEnhancer;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;

/**
 * Token services of the token endpoint. Before a token of a user (new or refreshed) is enhanced,
 * the deployment id and login source the user is looked up with are put into the request
 * extensions, which the JWT converter writes into the token as DEPLOYMENTID and LOGINSOURCE.
 */
public class ApLoginCustomTokenService extends DefaultTokenServices {

    @Autowired
    private ApLoginUtility util;

    @Autowired
    private Environment env;

    @Override
    public void setTokenEnhancer(TokenEnhancer accessTokenEnhancer) {
        // The wrapping happens when the enhancer is set, so it applies to any enhancer set later
        // through this method. Only the copy carries the extensions; the original authentication
        // is left unchanged.
        super.setTokenEnhancer((token, authentication) -> accessTokenEnhancer.enhance(token, withLoginExtensions(authentication)));
    }

    private OAuth2Authentication withLoginExtensions(OAuth2Authentication authentication) {
        // A client-only token has no user, so it gets no extensions.
        if (authentication.isClientOnly()) {
            return authentication;
        }
        String username = authentication.getName();
        // The same login source and deployment id as ApLoginCustomUserDetailsService.loadUserByUsername.
        String loginSource = ApLoginUserConstants.SUPER_ADMIN_LIST.contains(username) ? "db" : env.getProperty("auth.provider");
        RequestAttributes attributes = RequestContextHolder.getRequestAttributes();
        // Outside a request-bound thread there are no request attributes, so the deployment id
        // starts as null. Within a request, it is whatever was stored earlier under deployment-id.
        String deploymentId = attributes == null ? null
                : (String) attributes.getAttribute("deployment-id", RequestAttributes.SCOPE_REQUEST);
        deploymentId = util.checkAndResetDeploymentIdIfSickadminUser(username, loginSource, deploymentId);

        OAuth2Request request = authentication.getOAuth2Request();
        // A copy keeps the original request untouched. Any existing deployment_id or login_source
        // entry is overwritten.
        Map<String, Serializable> extensions = new HashMap<>(request.getExtensions());
        extensions.put("deployment_id", deploymentId);
        extensions.put("login_source", loginSource);
        // The request is rebuilt with every field copied from the original plus the new extensions
        // map.
        OAuth2Request extended = new OAuth2Request(request.getRequestParameters(), request.getClientId(),
                request.getAuthorities(), request.isApproved(), request.getScope(), request.getResourceIds(),
                request.getRedirectUri(), request.getResponseTypes(), extensions);
        OAuth2Authentication withExtensions = new OAuth2Authentication(extended, authentication.getUserAuthentication());
        // The constructor does not take details, so they are copied across separately.
        withExtensions.setDetails(authentication.getDetails());
        return withExtensions;
    }
}
