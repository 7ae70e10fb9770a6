package com.galrivio.ap.services.settings.dto;

import java.util.Comparator;

/**
 * A listed file as sorted and paged for a table: id, name, size in bytes and last modification in
 * epoch seconds.
 */
public class LogFileObject {

	/** By name, ignoring case. */
	public static final Comparator<LogFileObject> NameComparator = Comparator.comparing(LogFileObject::getName,
			Comparator.nullsFirst(String.CASE_INSENSITIVE_ORDER));

	/** By size; an unknown size sorts first. */
	public static final Comparator<LogFileObject> SizeComparator = Comparator.comparing(LogFileObject::getSize,
			Comparator.nullsFirst(Comparator.naturalOrder()));

	/** By last modification. */
	public static final Comparator<LogFileObject> ModifiedComparator = Comparator
			.comparingLong(LogFileObject::getModified);

	private String id;
	private String name;
	private long modified;
	private Long size;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public long getModified() {
		return modified;
	}

	public void setModified(long modified) {
		this.modified = modified;
	}

	public Long getSize() {
		return size;
	}

	public void setSize(Long size) {
		this.size = size;
	}
}
