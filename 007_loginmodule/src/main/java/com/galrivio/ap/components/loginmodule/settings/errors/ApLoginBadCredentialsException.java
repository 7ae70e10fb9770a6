/*
 * Defines the OAuth2 exception the login flow throws for rejected credentials, with its error code
 * and HTTP status fixed by the two overrides and its JSON body written by
 * ApLoginCustomOauthExceptionSerializer instead of the default OAuth2 format.
 */
package com.galrivio.ap.components.loginmodule.settings.errors;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import org.springframework.http.HttpStatus;
import org.springframework.security.oauth2.common.exceptions.OAuth2Exception;

/**
 * OAuth2 error raised when the provided user credentials are invalid. Reported as "invalid_grant" with
 * HTTP status 401.
 */
@JsonSerialize(using = ApLoginCustomOauthExceptionSerializer.class)
public class ApLoginBadCredentialsException extends OAuth2Exception {

    private static final long serialVersionUID = 1L;

    public ApLoginBadCredentialsException(String messageValue, Throwable... messageArgs) {
        // Only the message reaches the parent; the error code and status come from the overrides
        // below, not from constructor arguments.
        super(messageValue);
    }

    @Override
    public String getOAuth2ErrorCode() {
        return "invalid_grant";
    }

    @Override
    public int getHttpErrorCode() {
        return HttpStatus.UNAUTHORIZED.value();
    }


}
