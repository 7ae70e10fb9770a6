/*
 * Passes folder listing, download, deletion and file-info requests for logs and reports straight
 * to IFileManagerService, and adds handling of the report directory setting. That setting is read
 * from and written to bip-services.properties in the directory named by config.dir in the Spring
 * Environment. The value in the file is compared with the Environment's own value, so callers can
 * tell whether the report path has been changed in the file.
 */
package com.galrivio.ap.services.filemanager.controller.service;

import com.galrivio.ap.components.filemanager.error.FileManagerException;
import com.galrivio.ap.components.filemanager.model.FileData;
import com.galrivio.ap.components.filemanager.service.IFileManagerService;
import com.galrivio.ap.fileutils.APFileUtils;
import com.galrivio.ap.services.loginmodule.dto.ApReportPathDTO;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.commons.configuration2.PropertiesConfiguration;
import org.apache.commons.configuration2.ex.ConfigurationException;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Service;

@Service
public class FileManagerBipService implements IFileManagerBipService {

	@Autowired
	private IFileManagerService fileManagerService;

	@Autowired
	private Environment env;

	@Override
	public List<FileData> actionReadFolder(String path, String type) throws FileManagerException {
		return fileManagerService.actionReadFolder(path, type);
	}

	@Override
	public List<FileData> actionReadReportFolder() throws FileManagerException {
		return fileManagerService.actionReadReportFolder();
	}

	@Override
	public File actionDownload(String path) throws FileManagerException {
		return fileManagerService.actionDownload(path);
	}

	@Override
	public File actionDownloadReport(String path) throws FileManagerException {
		return fileManagerService.actionDownloadReport(path);
	}

	@Override
	public String getDownloadPath(String path) {
		// Places the path between the document root and a trailing backslash, joining with
		// backslashes; for example, root C:\docs and path logs give C:\docs\logs\.
		return fileManagerService.getDocRootPath() + "\\" + path + "\\";
	}

	@Override
	public PropertiesConfiguration getPlatformPropertyFileConfiguration() throws ConfigurationException {
		String propertyConfig = getPropertyConfig(null);
		return APFileUtils.readProperties(propertyConfig);
	}

	@Override
	public boolean isReportPathUnchanged(ApReportPathDTO pathDTO) throws ConfigurationException {

		// The DTO receives the path stored in the file, or the reports folder under the document
		// root when that value is null or blank. The comparison below still uses the raw file
		// value, not that default.
		PropertiesConfiguration props = getPlatformPropertyFileConfiguration();
		String currentPath = props.getString("report.dir.path");
		pathDTO.setPath(currentPath);

		if (currentPath == null || currentPath.trim().isEmpty()) {
			pathDTO.setPath(fileManagerService.getDocRootPath() + File.separator + "reports");
		}

		// equalsIgnoreCase treats two nulls as equal, so a key missing from both sources counts as
		// unchanged. For example, D:/Reports in the file and d:/reports in the Environment also
		// match, while a blank file entry against a non-blank Environment value does not.
		String originalPath = env.getProperty("report.dir.path");
		return StringUtils.equalsIgnoreCase(originalPath, currentPath);
	}

	@Override
	public void updatePlatformPropertyFile(String key, String value) throws ConfigurationException, IOException {
		String propertyConfig = getPropertyConfig(null);
		PropertiesConfiguration props = APFileUtils.readProperties(propertyConfig);
		// Nothing is written when config.dir is undefined, which leaves the path null, or when no
		// configuration was read. Otherwise setProperty replaces any existing value for the key
		// before the file is written.
		if (props != null && propertyConfig != null) {
			props.setProperty(key, value);
			APFileUtils.writeProperties(props, propertyConfig);
		}
	}

	/**
	 * Returns config.dir followed by /bip-services.properties when config.dir is defined, and
	 * otherwise the argument unchanged, which every caller here passes as null.
	 */
	private String getPropertyConfig(String propertyConfig) {
		if (env.containsProperty("config.dir")) {
			propertyConfig = env.getProperty("config.dir").concat("/").concat("bip-services.properties");
		}
		return propertyConfig;
	}

	@Override
	public void actionDeleteReport(String path) throws FileManagerException {
		fileManagerService.actionDeleteReport(path);
	}

	@Override
	public FileData actionReadReportFileInfo(String path) throws FileManagerException {
		return fileManagerService.actionReadReportFileInfo(path);
	}

}
