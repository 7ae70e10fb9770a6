package com.galrivio.ap.dataacquisitionandcontrol.api.wsserver.exception;

/**
 * The Class SessionMapNotInitiated.
 */
public class SessionMapNotInitiated extends RuntimeException {
	
    /** The Constant serialVersionUID. */
    private static final long serialVersionUID = 1L;

	/**
	 * Instantiates a new session map not initiated.
	 *
	 * @param description the description
	 */
	public SessionMapNotInitiated(String description) {
		// Unchecked; WSDataPublisherThread throws it when its session map is null.
		super(description);
	}

}
