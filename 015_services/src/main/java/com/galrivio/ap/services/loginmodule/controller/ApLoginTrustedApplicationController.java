/*
 * Exposes token endpoints under /api/v1/token for application-to-application login. The two POST
 * handlers pass the request body to the inter-application auth service for decryption. The
 * decrypted object then goes to the trusted application service, which issues an OAuth2 access
 * token for a trusted application or for an OpenID user. The GET handler runs the other way: it
 * has a request object built and encrypted from the incoming HTTP request and client id. The
 * trusted application service uses that object to log the current user into the application at the
 * given base URL, and the returned token is wrapped in a response map.
 */
package com.galrivio.ap.services.loginmodule.controller;

import com.galrivio.ap.components.loginmodule.model.ApLoginSettings;
import com.galrivio.ap.components.loginmodule.service.object.ApLoginTrustedApplicationToken;
import com.galrivio.ap.components.loginmodule.service.object.OpenIdTokenRequest;
import com.galrivio.ap.components.loginmodule.settings.response.ApLoginDefaultResponseAttributes;
import com.galrivio.ap.components.loginmodule.settings.security.ApLoginTrustedApplicationService;
import com.galrivio.ap.services.loginmodule.controller.service.ApLoginInterApplicationAuthService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.net.ConnectException;
import java.util.HashMap;
import java.util.Map;

import javax.management.InvalidAttributeValueException;
import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.oauth2.common.OAuth2AccessToken;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Api(tags ={"Trusted Application Handshake" } )
@RestController
@RequestMapping("/api/v1/token")
public class ApLoginTrustedApplicationController {
	
	// Turns a token, a message and a status into the response map that launchTrustedApplication
	// sends back.
	@Autowired
	private ApLoginDefaultResponseAttributes responseObject;
	
	@Autowired
	private ApLoginTrustedApplicationService trustedApplicationService;
	
    @Autowired
    private ApLoginInterApplicationAuthService interAppAuthService;

	@Autowired
	Environment env;


	// hidden = true keeps this operation out of the generated Swagger documentation. The body goes
	// through getDecryptedRequestObject before the token service reads it.
	@ApiOperation(value = "Fetch Token for trusted application", tags = "Trusted Application Handshake", response = OAuth2AccessToken.class, responseContainer = "List", notes = "Allows getting oauth token inforamtion for trusted Application", hidden = true)
	@PostMapping(value = "", produces = MediaType.APPLICATION_JSON_VALUE)
	public OAuth2AccessToken getTrustedApplicationToken(@RequestBody ApLoginTrustedApplicationToken tokenRequestObject) throws AccessDeniedException {
		
		ApLoginTrustedApplicationToken tokenRequestObjectWithDecryptedValues = interAppAuthService.getDecryptedRequestObject(tokenRequestObject);
		return trustedApplicationService.generateAccessTokenForTrustedApplication(tokenRequestObjectWithDecryptedValues);
		
	}

	@ApiOperation(value = "Fetch Token for OpenID application", tags = "OpenID Handshake", response = OAuth2AccessToken.class, responseContainer = "List", notes = "Allows getting oauth token information for OpenID Application", hidden = true)
	@PostMapping(value = "/openid", produces = MediaType.APPLICATION_JSON_VALUE)
	public OAuth2AccessToken getOpenIdToken(@RequestBody OpenIdTokenRequest tokenRequestObject) throws AccessDeniedException {

		// The cast assumes getDecryptedRequestObject returns an object of the same runtime type it
		// was given. Any other type fails here with ClassCastException, before a token is issued.
		OpenIdTokenRequest tokenRequestObjectWithDecryptedValues = (OpenIdTokenRequest) interAppAuthService.getDecryptedRequestObject(tokenRequestObject);

		return trustedApplicationService.generateAccessTokenForOpenIdUser(tokenRequestObjectWithDecryptedValues);

	}
	
	@ApiOperation(value = "Login the current user in the trusted target application", tags = "Trusted Application Handshake", response = ApLoginSettings.class, responseContainer = "List", notes = "Creates (if not existing in target application) and logs in the current source application user into the target application and returns the his corrosponding authorization token from target application")
	@GetMapping(value = "/logintrustedapplication", produces = MediaType.APPLICATION_JSON_VALUE)
	public ResponseEntity<Map<String, Object>> launchTrustedApplication(
			@RequestHeader(value = HttpHeaders.AUTHORIZATION, required = true) final String authorization,
			@RequestParam(name = "client_id", required = true) String clientId,
			@RequestParam(name = "trusted_app_url", required = true) String trustedAppBaseUrl,
			HttpServletRequest request
			

			) throws  InvalidAttributeValueException, ConnectException {
		OAuth2AccessToken tokenInfo = null;

		// Status starts as BAD_REQUEST and the map starts empty, so a null token yields a 400
		// response with an empty map.
		HttpStatus status = HttpStatus.BAD_REQUEST;
		Map<String, Object> responseMap = new HashMap<String, Object>();
		
		// The Authorization header is marked required in the mapping, so Spring rejects a request
		// without it before this method runs. The object built from the servlet request and client
		// id is handed, together with the base URL, to the trusted application service.
		Object requestObjectWithEncryptedValues = interAppAuthService.getEncryptedRequestObject(request, clientId);
		tokenInfo = trustedApplicationService.launchTrustedApplication(trustedAppBaseUrl, requestObjectWithEncryptedValues);
		
		// A non-null token is the only success case: status becomes OK and the map is rebuilt from
		// the token with a fixed message.
		if (tokenInfo != null) {
			status = HttpStatus.OK;
			responseMap = responseObject.getResponseAttributes(tokenInfo, "User token information from target application", status);
			return new ResponseEntity<Map<String, Object>>(responseMap, status);
		}
		return new ResponseEntity<Map<String, Object>>(responseMap, status);
	}

	
	
	
	
}
