package com.galrivio.ap.components.filemanager.error;

/**
 * Raised by the file manager when a file or folder cannot be read, found or deleted. The message
 * starts with its message key (e.g. {@code FILE_DOES_NOT_EXIST}) followed by the detail.
 */
public class FileManagerException extends Exception {

	private static final long serialVersionUID = 1L;

	public FileManagerException(String message) {
		super(message);
	}
}
