package com.galrivio.ap.components.webservice.rest.exception.custom;

/**
 * The Class UnauthorizedException.
 */
public class UnauthorizedException extends HTTPException {
	
	/** The Constant serialVersionUID. */
	private static final long serialVersionUID = 1L;
	
	/** The user details. */
	private String userDetails;

	
	/**
	 * Instantiates a new unauthorized exception.
	 *
	 * @param errorMsg the error msg
	 */
	public UnauthorizedException(String errorMsg) {
		super(errorMsg);
	}

	/**
	 * Instantiates a new unauthorized exception.
	 *
	 * @param throwable the throwable
	 */
	public UnauthorizedException(Throwable throwable) {
		super(throwable);
	}

	/**
	 * Instantiates a new unauthorized exception.
	 *
	 * @param errorMsg the error msg
	 * @param throwable the throwable
	 */
	public UnauthorizedException(String errorMsg, Throwable throwable) {
		super(errorMsg, throwable);
	}
	
	/**
	 * Constructor with error message and user details
	 *
	 * @param errorMsg the error msg
	 * @param userDetails the user details
	 */
	public UnauthorizedException(String errorMsg, String userDetails) {
		super(errorMsg);
		// userDetails is appended to the response detail as "Unauthorized ::" + userDetails, so
		// whatever is stored here reaches the client. Without it the text ends in "null".
		this.userDetails = userDetails;
	}
	
	/**
	 * Instantiates a new unauthorized exception.
	 *
	 * @param errorMsg the error msg
	 * @param throwable the throwable
	 * @param userDetails the user details
	 */
	public UnauthorizedException(String errorMsg, Throwable throwable, String userDetails) {
		// Order is message, cause, userDetails, matching BadRequestException. Passing two strings
		// selects the constructor above instead.
		super(errorMsg, throwable);
		this.userDetails = userDetails;
	}

	/**
	 * Gets the user details.
	 *
	 * @return the user details
	 */
	public String getUserDetails() {
		return userDetails;
	}

	/**
	 * Sets the user details.
	 *
	 * @param userDetails the new user details
	 */
	public void setUserDetails(String userDetails) {
		this.userDetails = userDetails;
	}
}
