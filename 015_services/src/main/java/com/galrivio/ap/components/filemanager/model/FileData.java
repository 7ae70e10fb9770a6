package com.galrivio.ap.components.filemanager.model;

/**
 * One file as listed by the file manager: its id (the path relative to the listed root, with
 * {@code /} separators) and its attributes.
 */
public class FileData {

	private final String id;
	private final FileAttributes attributes;

	public FileData(String id, FileAttributes attributes) {
		this.id = id;
		this.attributes = attributes;
	}

	public String getId() {
		return id;
	}

	public FileAttributes getAttributes() {
		return attributes;
	}
}
