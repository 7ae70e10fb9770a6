package com.galrivio.ap.dateutils;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/** Collection of generally used Date Time operations
 */
public class DateTimeUtils {

	/**  Pre-defined time id to represent zero seconds
	 *   {@value NO_SECONDS}
	 */
	private static final String NO_SECONDS = "NO_SECONDS";

	/** Pre-defined time id to represent zero minutes
	 *  {@value NO_MINUTES}
	 */
	private static final String NO_MINUTES = "NO_MINUTES";

	/** Pre-defined time id to represent zero hours
	 *  {@value NO_HOURS}
	 */
	private static final String NO_HOURS = "NO_HOURS";

	/** Pre-defined time id to represent zero milliseconds
	 *  {@value NO_MILLIS}
	 */
	private static final String NO_MILLIS = "NO_MILLIS";

	/** Represents the {@link ZoneId} derived from default system Zone
	 */
	public static final ZoneId ZONE_ID = ZoneId.of(ZoneId.systemDefault().getId());

	/** A {@link Map} that holds all the Date time formats and their ids for recognition*/
	private static final Map<String, String> DATE_FORMAT_REGEXPS = new HashMap<>();

	/** A {@link Map} that holds the compiled patterns of all the Date time formats*/
	private static final Map<String, Pattern> DATE_FORMAT_PATTERN = new HashMap<>();

	/** Date and Time formts identification array
	 *  */
	static {

		// 2021-04-12T12:00Z
		DATE_FORMAT_REGEXPS.put("^\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}Z$", NO_SECONDS );

		// 2021-04-12T12:00:00Z
		DATE_FORMAT_REGEXPS.put("^\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}Z$", NO_MILLIS );

		// 2021-04-12T12Z
		DATE_FORMAT_REGEXPS.put("^\\d{4}-\\d{2}-\\d{2}T\\d{2}Z$", NO_MINUTES );
		

		// Keys here must equal the keys of DATE_FORMAT_REGEXPS, because determineDateFormat looks
		// the pattern up by that string. A regex with no compiled entry is never matched.
		DATE_FORMAT_PATTERN.put("^\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}Z$",
				Pattern.compile("^\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}Z$", Pattern.CASE_INSENSITIVE));

		DATE_FORMAT_PATTERN.put("^\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}Z$",
				Pattern.compile("^\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}Z$", Pattern.CASE_INSENSITIVE));

		DATE_FORMAT_PATTERN.put("^\\d{4}-\\d{2}-\\d{2}T\\d{2}Z$",
				Pattern.compile("^\\d{4}-\\d{2}-\\d{2}T\\d{2}Z$", Pattern.CASE_INSENSITIVE));

	}

	/**
	 * private constructor to avoid instantiation
	 */
	private DateTimeUtils() {
	}

	/**
	 * Gets the current time zone of the system, in which the current execution
	 * happens.
	 * 
	 * @return The {@link ZoneOffset} in human readable format, eg: "+05:30"
	 */
	public static String getCurrentTimezoneOffset() {

		ZoneId zone = ZoneId.systemDefault();
		ZonedDateTime zdt = LocalDateTime.now().atZone(zone);
		ZoneOffset offset = zdt.getOffset();

		// The offset is left-padded to six characters, so UTC, printed as "Z", becomes "     Z".
		return String.format("%6s", offset);
	}

	/**
	 * Determines the Date Time format of the parsed date string, and parses it with
	 * appropriate Zulu formatter and values
	 * 
	 * @param dateTime The date, time representation string to be parsed
	 * @return String A valid Zulu format date string
	 */
	public static String getParsedDateTime(String dateTime) {

		// An unrecognised or null-format input is returned unchanged.
		String dateFormat = determineDateFormat(dateTime);

		if (StringUtils.isNotBlank(dateFormat)) {
			// The patterns match case-insensitively, so a lowercase "t" or "z" is made uppercase
			// before the "Z" is replaced.
			dateTime = dateTime.toUpperCase();
			if (dateFormat.equals(NO_MILLIS)) {
				// Every "Z" is replaced, e.g. "2021-04-12T12:00:00Z" becomes
				// "2021-04-12T12:00:00.000Z".
				dateTime = dateTime.replace("Z", ".000Z");
			}
			else if (dateFormat.equals(NO_SECONDS)) {
				// "2021-04-12T12:00Z" becomes "2021-04-12T12:00:00.000Z".
				dateTime = dateTime.replace("Z", ":00.000Z");
			} else if (dateFormat.equals(NO_MINUTES)) {
				// "2021-04-12T12Z" becomes "2021-04-12T12:00:00.000Z".
				dateTime = dateTime.replace("Z", ":00:00.000Z");
			} else if (dateFormat.equals(NO_HOURS)) {
				dateTime = dateTime.replace("Z", " 00:00:00.000Z");
			}

		}

		return dateTime;

	}

	/**
	 * Pass a Date string and this should give the id of its format!
	 * 
	 * @param dateString The date, time representation string to be recognized
	 * @return String Return format id for input date time string.
	 */
	public static String determineDateFormat(String dateString) {

		// HashMap order is unspecified, but the anchored patterns exclude each other, so at most
		// one can match. A null dateString makes matcher throw NullPointerException.
		for (Map.Entry<String, String> entry : DATE_FORMAT_REGEXPS.entrySet()) {

			Pattern pattern = DATE_FORMAT_PATTERN.get(entry.getKey());

			if (pattern != null && pattern.matcher(dateString).matches()) {
				return DATE_FORMAT_REGEXPS.get(entry.getKey());
			}
			
		}

		return null; // Unknown date format
	}

	/**
	 * Takes the start of the given day as UTC and converts it to the system zone.
	 */
	public static LocalDateTime getLocalDateTime(LocalDateTime localDateTime) {

		// The one extra nanosecond makes toString print seconds and fraction, so appending "Z"
		// gives a full instant. For 2021-04-12 on a +05:30 system this returns
		// 2021-04-12T05:30:00.000000001.
		return ZonedDateTime.ofInstant(Instant.parse(localDateTime.with(LocalTime.MIN.withNano(1)).toString().concat("Z")), ZONE_ID)
				.toLocalDateTime();

	}

}
