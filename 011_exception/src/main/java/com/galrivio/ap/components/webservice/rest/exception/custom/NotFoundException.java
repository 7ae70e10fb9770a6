package com.galrivio.ap.components.webservice.rest.exception.custom;

/**
 * The Class NotFoundException.
 */
public class NotFoundException extends HTTPException {
	
	/** The Constant serialVersionUID. */
	private static final long serialVersionUID = 1L;

	/** The resource. */
	private String resource;

	/**
	 * Constructor with error message
	 *
	 * @param errorMsg the error msg
	 */
	public NotFoundException(String errorMsg) {
		super(errorMsg);
	}

	/**
	 * Instantiates a new not found exception.
	 *
	 * @param throwable the throwable
	 */
	public NotFoundException(Throwable throwable) {
		super(throwable);
	}

	/**
	 * Instantiates a new not found exception.
	 *
	 * @param errorMsg the error msg
	 * @param throwable the throwable
	 */
	public NotFoundException(String errorMsg, Throwable throwable) {
		super(errorMsg, throwable);
	}
	
	/**
	 * Constructor with error message and resource
	 *
	 * @param errorMsg the error msg
	 * @param resource the resource
	 */
	public NotFoundException(String errorMsg, String resource) {
		super(errorMsg);
		// resource is null unless set here, in the three-argument constructor or via setResource.
		// The handler then reports "The requested resource: null not found".
		this.resource = resource;
	}
	
	/**
	 * Instantiates a new not found exception.
	 *
	 * @param errorMsg the error msg
	 * @param resource the resource
	 * @param throwable the throwable
	 */
	public NotFoundException(String errorMsg, String resource, Throwable throwable) {
		// Same order as ForbiddenException: message, resource, cause. BadRequestException takes
		// the cause before the resource.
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
