package com.galrivio.ap.components.webservice.rest.exception.custom;

/**
 * The Class InternalServerException.
 */
public class InternalServerException extends HTTPException {
	
	/** The Constant serialVersionUID. */
	private static final long serialVersionUID = 1L;
	
	/**
	 * Instantiates a new internal server exception.
	 *
	 * @param errorMsg the error msg
	 */
	public InternalServerException(String errorMsg) {
		// There is no resource field here. The handler answers 500 with a fixed detail text, and
		// this message goes into the ErrorDTO as is.
		super(errorMsg);
	}

	/**
	 * Instantiates a new internal server exception.
	 *
	 * @param throwable the throwable
	 */
	public InternalServerException(Throwable throwable) {
		super(throwable);
	}

	/**
	 * Instantiates a new internal server exception.
	 *
	 * @param errorMsg the error msg
	 * @param throwable the throwable
	 */
	public InternalServerException(String errorMsg, Throwable throwable) {
		super(errorMsg, throwable);
	}

}
