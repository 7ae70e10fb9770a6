package com.galrivio.ap.components.webservice.rest.exception.model;

import org.springframework.http.HttpStatus;

/**
 * The error body GlobalExceptionHandler answers with.
 */
public class ErrorDTO {

	/** The http status. */
	private HttpStatus status;

	/** The exception's message. */
	private String message;

	/** The text for the caller. */
	private String detailedMessage;

	/** The request URL (without query string). */
	private String url;

	/** The reason phrase of the status. */
	private String error;

	/**
	 * Instantiates a new error DTO.
	 *
	 * @param status the http status
	 * @param message the exception's message
	 * @param detailedMessage the text for the caller
	 */
	public ErrorDTO(HttpStatus status, String message, String detailedMessage) {
		this.status = status;
		this.message = message;
		this.detailedMessage = detailedMessage;
	}

	public HttpStatus getStatus() {
		return status;
	}

	public String getMessage() {
		return message;
	}

	public String getDetailedMessage() {
		return detailedMessage;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getError() {
		return error;
	}

	public void setError(String error) {
		this.error = error;
	}
}
