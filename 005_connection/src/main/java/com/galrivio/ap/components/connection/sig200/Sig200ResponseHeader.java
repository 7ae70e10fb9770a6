package com.galrivio.ap.components.connection.sig200;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * Header of a /api/readPort reply; a status other than 0 is an error described by message.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Sig200ResponseHeader {

	private int status;

	private String message;

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	@Override
	public String toString() {
		return "Sig200ResponseHeader [status=" + status + ", message=" + message + "]";
	}
}
