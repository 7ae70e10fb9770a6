package com.galrivio.ap.components.connection.sig200;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * Data of a /api/readPort request; processData "in" asks for the input process data.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Sig200RequestData {

	private String processData;

	public String getProcessData() {
		return processData;
	}

	public void setProcessData(String processData) {
		this.processData = processData;
	}

	@Override
	public String toString() {
		return "Sig200RequestData [processData=" + processData + "]";
	}
}
