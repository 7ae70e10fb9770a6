package com.galrivio.ap.global.exception;

/**
 * A resource (file, folder, record) that is needed could not be found or created.
 */
public class ResourceNotFoundException extends BaseException {

	private static final long serialVersionUID = 1L;

	public ResourceNotFoundException(String message) {
		super(message);
	}
}
