/*
 * Checks APFileUtils on properties files in a temporary directory. Updating one key must leave
 * every other line exactly as it was. A missing file must give an IOException. Each configuration
 * must be written back to the file it was read from.
 */
package com.galrivio.ap.fileutils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.configuration2.PropertiesConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class APFileUtilsTest {

	@TempDir
	Path dir;

	@Test
	void updatingOneKeyLeavesTheOtherLinesAsTheyWere() throws Exception {
		Path file = dir.resolve("app.properties");
		// The other lines hold a Windows path with backslashes and a value continued over two
		// lines, the cases a rewrite of the file could change.
		String others = "log.dir=C:\\logs\\app\nlist=a,\\\n  b\n";
		Files.writeString(file, others + "port=1\n");
		APFileUtils.updatePropertyInFile(file.toString(), "port", "2");
		assertEquals(others + "port=2\n", Files.readString(file));
		// Reading the path back gives forward slashes, while the file itself keeps the
		// backslashes, as the previous assertion shows.
		assertEquals("C:/logs/app", APFileUtils.readPropertyFromFile(file.toString(), "log.dir"));
	}

	@Test
	void aMissingFileIsReportedAsIOException() {
		assertThrows(IOException.class, () -> APFileUtils.readPropertyFromFile(dir.resolve("missing.properties").toString(), "port"));
	}

	@Test
	void eachConfigurationIsSavedIntoTheFileItWasReadFrom() throws Exception {
		Path first = Files.writeString(dir.resolve("first.properties"), "name = one\n");
		Path second = Files.writeString(dir.resolve("second.properties"), "name = two\n");
		PropertiesConfiguration firstConfig = APFileUtils.getPropertiesConfiguration(first.toString());
		// Loading a second file between reading and writing the first checks that writeProperties
		// does not save into the file loaded most recently.
		APFileUtils.getPropertiesConfiguration(second.toString());
		firstConfig.setProperty("name", "changed");
		APFileUtils.writeProperties(firstConfig);
		assertEquals("changed", APFileUtils.readProperties(first.toString()).getString("name"));
		assertEquals("two", APFileUtils.readProperties(second.toString()).getString("name"));
	}
}
