package com.galrivio.ap.components.webservice.rest.exception.custom;

/**
 * The Class HTTPException.
 */
public class HTTPException extends RuntimeException {

	/** The Constant serialVersionUID. */
	private static final long serialVersionUID = 1L;

	/** The error msg. */
	private String errorMsg;

	/**
	 * Empty constructor
	 */
	public HTTPException() {
		super();
	}

	/**
	 * Instantiates a new HTTP exception.
	 *
	 * @param errorMsg the error msg
	 */
	public HTTPException(String errorMsg) {
		super(errorMsg);
	}

	/**
	 * Instantiates a new HTTP exception.
	 *
	 * @param throwable the throwable
	 */
	public HTTPException(Throwable throwable) {
		// The message becomes cause.toString(), which is what generateError puts into the
		// ErrorDTO.
		super(throwable);
	}

	/**
	 * Instantiates a new HTTP exception.
	 *
	 * @param errorMsg the error msg
	 * @param throwable the throwable
	 */
	public HTTPException(String errorMsg, Throwable throwable) {
		super(errorMsg, throwable);
	}

	/**
	 * Gets the error msg.
	 *
	 * @return the error msg
	 */
	public String getErrorMsg() {
		// This field is independent of getMessage(). No constructor writes it, so it is null
		// unless setErrorMsg was called, and GlobalExceptionHandler never reads it.
		return errorMsg;
	}

	/**
	 * Sets the error msg.
	 *
	 * @param errorMsg the new error msg
	 */
	public void setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
	}

}
