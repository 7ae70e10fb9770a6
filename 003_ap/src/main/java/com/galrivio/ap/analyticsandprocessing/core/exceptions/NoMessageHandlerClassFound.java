package com.galrivio.ap.analyticsandprocessing.core.exceptions;

/**
 * This custom runtime exception will be thrown when no class which extends
 * {@code AbstractTextMessageHandler} is found implemented to handle various messages received over web socket.
 *
 */
public class NoMessageHandlerClassFound extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * Unchecked, so it propagates out of configure without a throws clause.
	 */
	public NoMessageHandlerClassFound(String message) {
		super(message);
	}

}
