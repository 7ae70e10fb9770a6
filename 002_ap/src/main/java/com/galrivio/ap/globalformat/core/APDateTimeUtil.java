package com.galrivio.ap.globalformat.core;

import java.time.LocalDateTime;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

/**
 * Date and time helpers.
 */
public final class APDateTimeUtil {

	private APDateTimeUtil() {
	}

	/**
	 * @param dateTime the reference time
	 * @param days     number of days to go back
	 * @return the time {@code days} days before {@code dateTime}
	 */
	public static LocalDateTime getTimeNDaysBefore(LocalDateTime dateTime, int days) {
		return dateTime.minusDays(days);
	}

	/**
	 * @param locale a locale tag such as "en-US" or "de_DE"
	 * @return the matching locale, or the JVM default locale when the tag is empty
	 */
	public static Locale getLocaleForDateTime(String locale) {
		if (StringUtils.isBlank(locale)) {
			return Locale.getDefault();
		}
		return Locale.forLanguageTag(locale.trim().replace('_', '-'));
	}
}
