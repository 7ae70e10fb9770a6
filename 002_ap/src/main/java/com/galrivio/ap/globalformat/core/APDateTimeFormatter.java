package com.galrivio.ap.globalformat.core;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import com.galrivio.ap.globalformat.model.TimeFormatEnum;

/**
 * Formats dates with the platform's {@link TimeFormatEnum} patterns.
 */
public final class APDateTimeFormatter {

	private APDateTimeFormatter() {
	}

	/**
	 * @param format the wanted format
	 * @return the pattern of the format
	 */
	public static String getDateFormatInString(TimeFormatEnum format) {
		return format.getPattern();
	}

	/**
	 * @param date   the date to format, in the JVM default time zone
	 * @param format the wanted format
	 * @return the formatted date
	 */
	public static String formatDateTimeToString(Date date, TimeFormatEnum format) {
		return new SimpleDateFormat(format.getPattern()).format(date);
	}

	/**
	 * Re-formats a date text from one pattern to another.
	 *
	 * @param value       the date text in {@code fromPattern}
	 * @param fromPattern the pattern of {@code value}
	 * @param toPattern   the pattern of the result
	 * @param locale      the locale of the result (e.g. "en-US" or "de_DE"); default locale when empty
	 * @return the date text in {@code toPattern}
	 * @throws ParseException when {@code value} does not match {@code fromPattern}
	 */
	public static String convertTime(String value, String fromPattern, String toPattern, String locale)
			throws ParseException {
		Date date = new SimpleDateFormat(fromPattern).parse(value);
		return new SimpleDateFormat(toPattern, APDateTimeUtil.getLocaleForDateTime(locale)).format(date);
	}
}
