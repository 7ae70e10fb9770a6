/*
 * Privilege names for listing and downloading logs and for downloading and deleting reports; the
 * class holds only string constants.
 */
package com.galrivio.ap.services.filemanager.controller.constant;

public class FileManagerPrivilegeConstants {

	public static final String LIST_LOGS = "LIST_LOGS";
	public static final String DOWNLOAD_LOGS = "DOWNLOAD_LOGS";

	public static final String DOWNLOAD_REPORT = "DOWNLOAD_REPORT";
	public static final String DELETE_REPORT = "DELETE_REPORT";

	private FileManagerPrivilegeConstants() {
	}

}
