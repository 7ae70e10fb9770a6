/*
 * Builds the JSON body for a SIG200 port read from its header and data keys; NON_NULL makes
 * Jackson leave out whichever part is unset rather than sending null.
 */
package com.galrivio.ap.components.connection.sig200;

import com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class Sig200Request {

	private Sig200RequestHeader header;

	private Sig200RequestData data;

	public Sig200RequestHeader getHeader() {
		return header;
	}

	public void setHeader(Sig200RequestHeader header) {
		this.header = header;
	}

	public Sig200RequestData getData() {
		return data;
	}

	public void setData(Sig200RequestData data) {
		this.data = data;
	}

	@Override
	public String toString() {
		return "Sig200Request [header=" + header + ", data=" + data + "]";
	}
}
