package com.galrivio.ap.components.webservice.rest.exception.custom;

/**
 * The Class BadRequestException.
 */
public class BadRequestException extends HTTPException {
	
	/** The Constant serialVersionUID. */
	private static final long serialVersionUID = 1L;

	/** The resource. */
	private String resource;
	

	/**
	 * Instantiates a new bad request exception.
	 *
	 * @param errorMsg the error msg
	 */
	public BadRequestException(String errorMsg) {
		super(errorMsg);
	}

	/**
	 * Instantiates a new bad request exception.
	 *
	 * @param throwable the throwable
	 */
	public BadRequestException(Throwable throwable) {
		super(throwable);
	}

	/**
	 * Instantiates a new bad request exception.
	 *
	 * @param errorMsg the error msg
	 * @param throwable the throwable
	 */
	public BadRequestException(String errorMsg, Throwable throwable) {
		super(errorMsg, throwable);
	}
	
	/**
	 * Constructor with error message and resource
	 *
	 * @param errorMsg the error msg
	 * @param resource the resource
	 */
	public BadRequestException(String errorMsg, String resource) {
		super(errorMsg);
		// Only this constructor, the three-argument one below and setResource fill resource.
		// Otherwise it stays null, and the handler then sends "Bad Request::null".
		this.resource = resource;
	}
	
	/**
	 * Instantiates a new bad request exception.
	 *
	 * @param errorMsg the error msg
	 * @param throwable the throwable
	 * @param resource the resource
	 */
	public BadRequestException(String errorMsg, Throwable throwable, String resource) {
		// Argument order here is message, cause, resource. ForbiddenException and
		// NotFoundException take the resource before the cause.
		super(errorMsg, throwable);
		this.resource = resource;
	}

	/**
	 * Gets the resource.
	 *
	 * @return the resource
	 */
	public String getResource() {
		return resource;
	}

	/**
	 * Sets the resource.
	 *
	 * @param resource the new resource
	 */
	public void setResource(String resource) {
		this.resource = resource;
	}
}
