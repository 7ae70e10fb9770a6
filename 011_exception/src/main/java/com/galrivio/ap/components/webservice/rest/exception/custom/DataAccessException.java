package com.galrivio.ap.components.webservice.rest.exception.custom;

/**
 * The Class DataAccessException.
 */
public class DataAccessException extends RuntimeException {
	
	/** The Constant serialVersionUID. */
	private static final long serialVersionUID = 1L;
	
	/** The error msg. */
	private String errorMsg;

	/**
	 * Instantiates a new data access exception.
	 *
	 * @param errorMsg the error msg
	 */
	public DataAccessException(String errorMsg) {
		super(errorMsg);
	}

	/**
	 * Instantiates a new data access exception.
	 *
	 * @param throwable the throwable
	 */
	public DataAccessException(Throwable throwable) {
		// The message becomes cause.toString(), or null when the cause is null.
		super(throwable);
	}

	/**
	 * Instantiates a new data access exception.
	 *
	 * @param errorMsg the error msg
	 * @param throwable the throwable
	 */
	public DataAccessException(String errorMsg, Throwable throwable) {
		super(errorMsg, throwable);
	}

	/**
	 * Gets the error msg.
	 *
	 * @return the errorMsg
	 */
	public String getErrorMsg() {
		// errorMsg is separate from getMessage(). No constructor sets it, so it is null until
		// setErrorMsg is called, and the handler reads getLocalizedMessage() instead.
		return errorMsg;
	}

	/**
	 * Sets the error msg.
	 *
	 * @param errorMsg            the errorMsg to set
	 */
	public void setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
	}

}
