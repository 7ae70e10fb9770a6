package com.galrivio.ap.components.webservice.rest.exception.custom;

/**
 * The Class ForbiddenException.
 */
public class ForbiddenException extends HTTPException {
	
	/** The Constant serialVersionUID. */
	private static final long serialVersionUID = 1L;

	/** The resource. */
	private String resource;

	
	/**
	 * Constructor with error message
	 *
	 * @param errorMsg the error msg
	 */
	public ForbiddenException(String errorMsg) {
		super(errorMsg);
	}

	/**
	 * Instantiates a new forbidden exception.
	 *
	 * @param throwable the throwable
	 */
	public ForbiddenException(Throwable throwable) {
		super(throwable);
	}

	/**
	 * Instantiates a new forbidden exception.
	 *
	 * @param errorMsg the error msg
	 * @param throwable the throwable
	 */
	public ForbiddenException(String errorMsg, Throwable throwable) {
		super(errorMsg, throwable);
	}
	
	/**
	 * Constructor with error message and resource
	 *
	 * @param errorMsg the error msg
	 * @param resource the resource
	 */
	public ForbiddenException(String errorMsg, String resource) {
		super(errorMsg);
		// resource is null unless set here, in the three-argument constructor or by setResource.
		// The handler then sends "Forbidden ::null".
		this.resource = resource;
	}
	
	/**
	 * Instantiates a new forbidden exception.
	 *
	 * @param errorMsg the error msg
	 * @param resource the resource
	 * @param throwable the throwable
	 */
	public ForbiddenException(String errorMsg, String resource, Throwable throwable) {
		// Order is message, resource, cause, unlike BadRequestException, which takes the cause
		// second. Two string arguments always select the constructor above.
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
