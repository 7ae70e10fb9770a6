package com.galrivio.ap.components.connection.sig200R;

/**
 * data part of the response from SIG200 device when requested to read/write
 * process data. Contains content of process data.
 * 
 */
public class SIG200PDIResponseData {

	/**
	 * Boxed so an absent error field stays null; readProcessData checks the header message, not
	 * this field.
	 */
	private Integer error;
	/**
	 * Returned to callers when the header message contains "Ok".
	 */
	private String content;

	/**
	 * @return {@link SIG200PDIResponseData#error}
	 */
	public Integer getError() {
		return error;
	}

	/**
	 * @return {@link SIG200PDIResponseData#content}
	 */
	public String getContent() {
		return content;
	}

	/**
	 * @param error
	 *            for {@link SIG200PDIResponseData#error}
	 */
	public void setError(Integer error) {
		this.error = error;
	}

	/**
	 * @param content
	 *            for {@link SIG200PDIResponseData#content}
	 */
	public void setContent(String content) {
		this.content = content;
	}

}
