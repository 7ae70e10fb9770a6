/*
 * Exposes POST endpoints that encrypt text or files by passing the request body to
 * EncryptionService and returning its result as the response body. The /pemkey endpoint reads a
 * JSON body holding the data and a key file path, and turns any failure into a 400 reply. The
 * other endpoints take the raw body as one string and let exceptions reach Spring's error
 * handling. The two file endpoints also pass a method-level security check first.
 */
package com.galrivio.ap.services.encryption.controller;

import com.galrivio.ap.services.encryption.dto.EncryptionDTO;
import com.galrivio.ap.services.encryption.service.EncryptionService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * Encrypt
 *
 */
@RestController
@RequestMapping("api/v1/encrypt/")
@Api(tags = "Encryption")
public class EncryptionController {

	public static final Logger log = LoggerFactory.getLogger(EncryptionController.class);

	@Autowired
	EncryptionService encryptionService;

	/**
	 * Every handler declares a required Authorization header, so Spring rejects a request that
	 * lacks it before the method runs; the header's value is never read in this class.
	 */
	@ApiOperation(value = "Encrypt Text using PEM key")
	@PostMapping(value = "/pemkey")
	@SuppressWarnings("rawtypes")
	public ResponseEntity<?> encryptUsingPEMKeyAsString(@RequestHeader("Authorization") String authorization,
			@RequestBody EncryptionDTO encryptionDto) {

		// Any exception from the service, whatever its cause, produces the same invalid-PEM-key
		// JSON message with status 400. On success the reply is 200 with the encrypted text as its
		// body.
		try {
			String encrypted = encryptionService.encryptTextUsingPEMKey(encryptionDto.getData(), encryptionDto.getKeyFilePath() );
			return ResponseEntity.ok(encrypted);
		} catch (Exception e) {
			return ResponseEntity.status(HttpStatus.BAD_REQUEST).body("{\"message\":\"Invalid PEM key provided.\"}");
		}

	}

	/**
	 * The body is bound as a plain String, so the whole payload, including any JSON quotes around
	 * it, is what gets encrypted.
	 */
	@ApiOperation(value = "Encrypt Text using Platform PEM key")
	@PostMapping(value = "pemkey/platform")
	@ResponseBody
	public String encryptUsingPlatformPEMKey(@RequestHeader("Authorization") String authorization,
			@RequestBody String data) {

		return encryptionService.encryptTextUsingPlatformPEMKey(data);
	}

	@ApiOperation(value = "Encrypt Text using Product PEM key")
	@PostMapping(value = "pemkey/product")
	@ResponseBody
	public String encryptUsingProductPEMKey(@RequestHeader("Authorization") String authorization,
			@RequestBody String data) {

		return encryptionService.encryptTextUsingProductPEMKey(data);
	}

	/**
	 * Spring evaluates the isLocalRequest() expression before the method body, so a denied request
	 * never reaches the service.
	 */
	@ApiOperation(value = "Encrypt File using Platform PEM key")
	@PostMapping(value = "file/pemkey/platform")
	@PreAuthorize("isLocalRequest()")
	@ResponseBody
	public String encryptFileUsingPlatformPEMKey(@RequestHeader("Authorization") String authorization,
			@RequestBody String filePath) {

		// The body is treated as a file path, not as content, and is passed to the service
		// unchanged.
		return encryptionService.encryptFileUsingPlatformPEMKey(filePath);
	}

	@ApiOperation(value = "Encrypt File using Product PEM key")
	@PostMapping(value = "file/pemkey/product")
	@PreAuthorize("isLocalRequest()")
	@ResponseBody
	public String encryptFileUsingProductPEMKey(@RequestHeader("Authorization") String authorization,
			@RequestBody String filePath) {

		return encryptionService.encryptFileUsingProductPEMKey(filePath);
	}

}
