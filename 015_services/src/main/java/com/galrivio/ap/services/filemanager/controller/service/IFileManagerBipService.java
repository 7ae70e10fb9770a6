/*
 * Declares the file-manager operations the services layer uses: reading log and report folders,
 * downloading and deleting files, building download paths, and reading or updating the platform
 * property file. It also declares a check on whether the report directory setting still matches
 * the value in the Spring Environment. FileManagerBipService implements it.
 */
package com.galrivio.ap.services.filemanager.controller.service;

import com.galrivio.ap.components.filemanager.error.FileManagerException;
import com.galrivio.ap.components.filemanager.model.FileData;
import com.galrivio.ap.services.loginmodule.dto.ApReportPathDTO;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.commons.configuration2.PropertiesConfiguration;
import org.apache.commons.configuration2.ex.ConfigurationException;

public interface IFileManagerBipService {

	List<FileData> actionReadFolder(final String path, final String type) throws FileManagerException;

	File actionDownload(final String path) throws FileManagerException;

	String getDownloadPath(String path);

	List<FileData> actionReadReportFolder() throws FileManagerException;

	File actionDownloadReport(final String path) throws FileManagerException;

	PropertiesConfiguration getPlatformPropertyFileConfiguration() throws ConfigurationException;

	void updatePlatformPropertyFile(final String key, final String value)
			throws ConfigurationException, IOException;

	/**
	 * Besides returning the result, an implementation may set the path on the given DTO, as
	 * FileManagerBipService does.
	 */
	boolean isReportPathUnchanged(ApReportPathDTO reportPathDTO) throws ConfigurationException;

	void actionDeleteReport(String path) throws FileManagerException;

	FileData actionReadReportFileInfo(final String path) throws FileManagerException;

}
