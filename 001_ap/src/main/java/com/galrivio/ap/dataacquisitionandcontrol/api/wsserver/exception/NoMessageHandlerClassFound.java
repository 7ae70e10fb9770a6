package com.galrivio.ap.dataacquisitionandcontrol.api.wsserver.exception;

/**
 * The Class NoMessageHandlerClassFound.
 */
public class NoMessageHandlerClassFound extends RuntimeException {
	
    /** The Constant serialVersionUID. */
    private static final long serialVersionUID = 1L;

	/**
	 * Instantiates a new no message handler class found.
	 *
	 * @param description the description
	 */
	public NoMessageHandlerClassFound(String description) {
		// Unchecked, so callers need not declare it; the description becomes the exception
		// message.
		super(description);
	}

}
