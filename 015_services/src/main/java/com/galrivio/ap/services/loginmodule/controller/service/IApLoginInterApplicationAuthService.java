package com.galrivio.ap.services.loginmodule.controller.service;

import com.galrivio.ap.components.loginmodule.service.object.ApLoginTrustedApplicationToken;

import javax.management.InvalidAttributeValueException;
import javax.servlet.http.HttpServletRequest;

/**
 * Builds the encrypted token request this application sends to a trusted application, and
 * decrypts the one a trusted application sends here.
 */
public interface IApLoginInterApplicationAuthService {

	ApLoginTrustedApplicationToken getEncryptedRequestObject(HttpServletRequest request, String clientId)
			throws InvalidAttributeValueException;

	ApLoginTrustedApplicationToken getDecryptedRequestObject(ApLoginTrustedApplicationToken tokenRequestObject);
}
