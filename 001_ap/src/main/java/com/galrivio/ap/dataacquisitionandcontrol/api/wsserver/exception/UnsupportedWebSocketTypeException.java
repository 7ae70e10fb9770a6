package com.galrivio.ap.dataacquisitionandcontrol.api.wsserver.exception;

/**
 * The Class UnsupportedWebSocketTypeException.
 */
public class UnsupportedWebSocketTypeException extends RuntimeException {
	
    /** The Constant serialVersionUID. */
    private static final long serialVersionUID = 1L;

	/**
	 * Instantiates a new unsupported web socket type exception.
	 *
	 * @param description the description
	 */
	public UnsupportedWebSocketTypeException(String description) {
		// Unchecked, so it can propagate without being declared; the description becomes the
		// exception message.
		super(description);
	}
}
