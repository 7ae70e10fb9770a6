package com.galrivio.ap.globalformat.core;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;

/**
 * Converts between instants, epoch milliseconds and local date-times in the JVM default time zone.
 */
public final class APDateTimeConvertor {

	private APDateTimeConvertor() {
	}

	public static LocalDateTime convertToLocalDateTime(Instant instant) {
		return LocalDateTime.ofInstant(instant, ZoneId.systemDefault());
	}

	public static LocalDateTime convertToLocalDateTime(Long epochMillis) {
		return convertToLocalDateTime(Instant.ofEpochMilli(epochMillis));
	}

	public static long convertToMillis(LocalDateTime dateTime) {
		return dateTime.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
	}
}
