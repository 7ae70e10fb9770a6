/*
 * Holds the payload, message and HTTP status of an answer. data can be set only through the
 * constructor, while message and status can also be changed later through setters.
 */
package com.galrivio.ap.services.response.dto;

import org.springframework.http.HttpStatus;

/**
 * Answer body of the services: data, a message and the HTTP status.
 */
public class ApResponseDTO {

	private Object data;
	private String message;
	private HttpStatus status;

	public ApResponseDTO() {
	}

	public ApResponseDTO(Object data, String message, HttpStatus status) {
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

	public void setMessage(String message) {
		this.message = message;
	}

	public HttpStatus getStatus() {
		return status;
	}

	public void setStatus(HttpStatus status) {
		this.status = status;
	}
}
