package com.galrivio.ap.components.filemanager.model;

/**
 * Attributes of a listed file: name, size in bytes and last modification in epoch seconds.
 */
public class FileAttributes {

	private final String name;
	private final Long size;
	private final long modified;

	public FileAttributes(String name, Long size, long modified) {
		this.name = name;
		this.size = size;
		this.modified = modified;
	}

	public String getName() {
		return name;
	}

	public Long getSize() {
		return size;
	}

	public long getModified() {
		return modified;
	}
}
