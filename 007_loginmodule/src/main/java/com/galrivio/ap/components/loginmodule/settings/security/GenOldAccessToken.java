/*
 * Turns a token endpoint's JSON response into a DefaultOAuth2AccessToken. The access token value
 * is required; the expiry, refresh token, type, scope and id_token are copied only when present.
 */
package com.galrivio.ap.components.loginmodule.settings.security;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.springframework.security.oauth2.common.DefaultOAuth2AccessToken;
import org.springframework.security.oauth2.common.DefaultOAuth2RefreshToken;
import org.springframework.security.oauth2.common.OAuth2AccessToken;
import org.springframework.security.oauth2.common.OAuth2RefreshToken;

public class GenOldAccessToken {

    public OAuth2AccessToken extractAccessToken(String responseBody) throws IOException {
        ObjectMapper objectMapper = new ObjectMapper();
        JsonNode jsonNode = objectMapper.readTree(responseBody);

        // access_token is required: when it is absent, get returns null and this line throws a
        // NullPointerException.
        String tokenValue = jsonNode.get("access_token").asText();
        DefaultOAuth2AccessToken accessToken = new DefaultOAuth2AccessToken(tokenValue);

        if (jsonNode.has("expires_in")) {
            long expiresIn = jsonNode.get("expires_in").asLong();
            // expires_in is a count of seconds, turned into an absolute date by the local clock.
            // For example, 3600 received at time t gives t plus 3,600,000 ms.
            Date expirationDate = new Date(System.currentTimeMillis() + (expiresIn * 1000));
            accessToken.setExpiration(expirationDate);
        }

        if (jsonNode.has("refresh_token")) {
            String refreshTokenValue = jsonNode.get("refresh_token").asText();
            OAuth2RefreshToken refreshToken = new DefaultOAuth2RefreshToken(refreshTokenValue);
            accessToken.setRefreshToken(refreshToken);
        }

        String tokenType = jsonNode.has("token_type") ? jsonNode.get("token_type").asText() : OAuth2AccessToken.BEARER_TYPE;
        accessToken.setTokenType(tokenType);

        if (jsonNode.has("scope")) {
            String scopeString = jsonNode.get("scope").asText();
            Set<String> scope = new HashSet<>();
            // Scope may be separated by spaces, commas or both. For example, "openid
            // profile,email" gives {openid, profile, email}; empty pieces and repeats are dropped.
            StringTokenizer tokenizer = new StringTokenizer(scopeString, " ,");
            while (tokenizer.hasMoreTokens()) {
                scope.add(tokenizer.nextToken());
            }
            accessToken.setScope(scope);
        }

        // The map is set even when empty, so the result's additional information is never null.
        // Only id_token is kept; other response fields are dropped.
        Map<String, Object> additionalInformation = new HashMap<>();
        if (jsonNode.has("id_token")) {
            String idTokenValue = jsonNode.get("id_token").asText();
            additionalInformation.put("id_token", idTokenValue);
        }
        accessToken.setAdditionalInformation(additionalInformation);

        return accessToken;
    }
}
