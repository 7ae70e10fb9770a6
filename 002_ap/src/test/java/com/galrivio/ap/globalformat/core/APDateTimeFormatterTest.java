/*
 * convertTime parses the text with the source pattern and formats the month name in the given
 * locale. Both the "en-US" and the "de_DE" forms are accepted, and text that does not match the
 * pattern throws ParseException.
 */
package com.galrivio.ap.globalformat.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.text.ParseException;

import org.junit.jupiter.api.Test;

class APDateTimeFormatterTest {

	@Test
	void convertsLicenceExpiryToLongFormInTheGivenLocale() throws ParseException {
		assertEquals("March 07, 2025", APDateTimeFormatter.convertTime("2025-03-07", "yyyy-MM-dd", "MMMM dd, yyyy", "en-US"));
		assertEquals("März 07, 2025", APDateTimeFormatter.convertTime("2025-03-07", "yyyy-MM-dd", "MMMM dd, yyyy", "de_DE"));
		assertThrows(ParseException.class, () -> APDateTimeFormatter.convertTime("unlimited", "yyyy-MM-dd", "MMMM dd, yyyy", "en-US"));
	}
}
