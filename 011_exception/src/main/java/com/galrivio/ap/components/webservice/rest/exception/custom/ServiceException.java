package com.galrivio.ap.components.webservice.rest.exception.custom;

/**
 * The Class ServiceException.
 */
public class ServiceException extends RuntimeException {
	
	/** The Constant serialVersionUID. */
	private static final long serialVersionUID = 1L;
	
	/** The error msg. */
	private String errorMsg;

	/**
	 * Instantiates a new service exception.
	 *
	 * @param errorMsg the error msg
	 */
	public ServiceException(String errorMsg) {
		// The handler maps this to 417 Expectation Failed, not to 500.
		super(errorMsg);
	}

	/**
	 * Instantiates a new service exception.
	 *
	 * @param throwable the throwable
	 */
	public ServiceException(Throwable throwable) {
		super(throwable);
	}

	/**
	 * Instantiates a new service exception.
	 *
	 * @param errorMsg the error msg
	 * @param throwable the throwable
	 */
	public ServiceException(String errorMsg, Throwable throwable) {
		super(errorMsg, throwable);
	}

	/**
	 * Gets the error msg.
	 *
	 * @return the errorMsg
	 */
	public String getErrorMsg() {
		// No constructor sets errorMsg, so it is null until setErrorMsg is called. getMessage()
		// holds the constructor text and is what the handler uses.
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
