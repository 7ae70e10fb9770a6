package com.galrivio.ap.components.filemanager.util;

import java.util.Map;

/**
 * Constants of the file manager.
 */
public class FileManagerUtils {

	/** Content types by file extension. */
	public static Map<String, String> mimetypes = Map.of("zip", "application/zip");

	private FileManagerUtils() {
	}
}
