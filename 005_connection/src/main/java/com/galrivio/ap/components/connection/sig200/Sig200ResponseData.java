/*
 * Holds the data part of a SIG200 reply, with the port's input process data as raw bytes; toString
 * prints the byte values rather than the array reference.
 */
package com.galrivio.ap.components.connection.sig200;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Arrays;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class Sig200ResponseData {

	private byte[] processDataIn;

	public byte[] getProcessDataIn() {
		return processDataIn;
	}

	public void setProcessDataIn(byte[] processDataIn) {
		this.processDataIn = processDataIn;
	}

	@Override
	public String toString() {
		return "Sig200ResponseData [processDataIn=" + Arrays.toString(processDataIn) + "]";
	}
	
	
}
