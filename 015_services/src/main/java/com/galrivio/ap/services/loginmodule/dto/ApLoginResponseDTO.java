package com.galrivio.ap.services.loginmodule.dto;

import org.springframework.http.HttpStatus;

/**
 * Answer of the login endpoints: the data, a message and the HTTP status.
 */
public class ApLoginResponseDTO {

	private final Object data;
	private final String message;
	private final HttpStatus status;

	public ApLoginResponseDTO(Object data, String message, HttpStatus status) {
		this.data = data;
		this.message = message;
		this.status = status;
	}

	public Object getData() {
		return data;
	}

	public String getMessage() {
		return message;
	}

	public HttpStatus getStatus() {
		return status;
	}
}
