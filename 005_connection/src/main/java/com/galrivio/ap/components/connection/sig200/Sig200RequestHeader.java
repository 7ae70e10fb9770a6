package com.galrivio.ap.components.connection.sig200;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * Header of a /api/readPort request; portNumber selects the IO-Link port.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Sig200RequestHeader {

	private int portNumber;

	public int getPortNumber() {
		return portNumber;
	}

	public void setPortNumber(int portNumber) {
		this.portNumber = portNumber;
	}

	@Override
	public String toString() {
		return "Sig200RequestHeader [portNumber=" + portNumber + "]";
	}
}
