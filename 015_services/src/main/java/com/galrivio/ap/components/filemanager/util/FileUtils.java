package com.galrivio.ap.components.filemanager.util;

import org.apache.commons.io.FilenameUtils;

/**
 * File name helpers of the file manager.
 */
public class FileUtils {

	private FileUtils() {
	}

	/**
	 * The file name without folder and extension, e.g. {@code a/b/report.pdf} gives {@code report}.
	 */
	public static String getBaseName(String fileName) {
		return FilenameUtils.getBaseName(fileName);
	}
}
