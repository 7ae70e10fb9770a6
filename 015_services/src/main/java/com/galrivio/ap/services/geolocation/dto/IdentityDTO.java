package com.galrivio.ap.services.geolocation.dto;

/**
 * An entity reference shown as a link in reports: the id is the link text, the value its target.
 */
public class IdentityDTO {

	private final String id;
	private final String value;

	public IdentityDTO(String id, String value) {
		this.id = id;
		this.value = value;
	}

	public String getId() {
		return id;
	}

	public String getValue() {
		return value;
	}
}
