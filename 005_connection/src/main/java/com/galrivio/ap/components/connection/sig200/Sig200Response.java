/*
 * Holds the JSON reply from a SIG200 port read. IOLinkClientREST checks the header status before
 * taking the process-data bytes from data, and NON_NULL drops unset parts when the reply is
 * serialised.
 */
package com.galrivio.ap.components.connection.sig200;

import com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class Sig200Response {

	private Sig200ResponseHeader header;

	private Sig200ResponseData data;

	public Sig200ResponseHeader getHeader() {
		return header;
	}

	public void setHeader(Sig200ResponseHeader header) {
		this.header = header;
	}

	public Sig200ResponseData getData() {
		return data;
	}

	public void setData(Sig200ResponseData data) {
		this.data = data;
	}

	@Override
	public String toString() {
		return "Sig200Response [header=" + header + ", data=" + data + "]";
	}


	
}
