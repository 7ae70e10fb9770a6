package com.galrivio.ap.globalformat.model;

/**
 * Date and time patterns (java.text / java.time pattern letters) used across the platform.
 */
public enum TimeFormatEnum {

	/** Compact time stamp, safe inside file names (no '/' or ':'). */
	SHORT_TIME_FORMAT("yyyyMMdd_HHmmss"),
	/** Time of day on a 12-hour clock with seconds and AM/PM marker. */
	PURE_TIME_12HOUR_INCLUDE_SECONDS("hh:mm:ss a"),
	/** Time of day on a 24-hour clock with seconds. */
	PURE_TIME_24HOUR_INCLUDE_SECONDS("HH:mm:ss"),
	/** US date. */
	PURE_DATE_LOCAL_US("MM/dd/yyyy");

	private final String pattern;

	TimeFormatEnum(String pattern) {
		this.pattern = pattern;
	}

	public String getPattern() {
		return pattern;
	}
}
