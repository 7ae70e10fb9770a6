/*
 * Builds BipMethodSecurityExpressionRoot directly from a testing token whose details carry decoded
 * OAuth2 claims, then calls its expression methods. hasScope is checked with the scope claim given
 * both as a list and as one space-separated string; isMqttEnabled is checked with only the boolean
 * flag set and the last constructor argument null.
 */
package com.galrivio.ap.services.security;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.LinkedHashMap;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.security.authentication.TestingAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.oauth2.provider.authentication.OAuth2AuthenticationDetails;

/**
 * The expressions method security adds: the scopes of the token and the MQTT switch.
 */
class BipMethodSecurityExpressionRootTest {

    /**
     * One token per test instance; each rootWithScope call replaces its details, so the latest
     * call decides the scopes.
     */
    private final TestingAuthenticationToken token = new TestingAuthenticationToken("operator", null);

    @AfterEach
    void tearDown() {
        // rootWithScope stores the token in the thread-bound security context; clearing it keeps
        // it from reaching later tests on the same thread.
        SecurityContextHolder.clearContext();
    }

    @Test
    void scopeMatchesOnlyAWholeGrantedScopeName() {
        assertTrue(rootWithScope(List.of("read_all", "write")).hasScope("write"));
        // read is only a prefix of read_all, so no match: only whole scope names count.
        assertFalse(rootWithScope(List.of("read_all", "write")).hasScope("read"));
        // A single string is split on spaces, giving read_all and write.
        assertTrue(rootWithScope("read_all write").hasScope("read_all"));
        assertFalse(rootWithScope("read_all write").hasScope("read"));
    }

    @Test
    void mqttSwitchIsTheConstructorFlagWithoutMqttService() {
        // The last argument is null, so the answer can come from the boolean flag alone.
        assertTrue(new BipMethodSecurityExpressionRoot(token, null, true, null).isMqttEnabled());
        assertFalse(new BipMethodSecurityExpressionRoot(token, null, false, null).isMqttEnabled());
    }

    private BipMethodSecurityExpressionRoot rootWithScope(Object scope) {
        OAuth2AuthenticationDetails details = new OAuth2AuthenticationDetails(new MockHttpServletRequest());
        LinkedHashMap<String, Object> claims = new LinkedHashMap<>();
        claims.put("scope", scope);
        // The scope claim goes into the decoded details of the OAuth2 details object the token
        // carries.
        details.setDecodedDetails(claims);
        token.setDetails(details);
        SecurityContextHolder.getContext().setAuthentication(token);
        return new BipMethodSecurityExpressionRoot(token, null, false, null);
    }
}
