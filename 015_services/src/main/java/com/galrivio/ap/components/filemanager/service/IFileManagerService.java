package com.galrivio.ap.components.filemanager.service;

import com.galrivio.ap.components.filemanager.error.FileManagerException;
import com.galrivio.ap.components.filemanager.model.FileData;

import java.io.File;
import java.util.List;

/**
 * Lists, hands out and deletes files below two roots: the document root (log files) and the
 * reports folder. Every path given is relative to its root and must stay inside it.
 */
public interface IFileManagerService {

	/** Files of the folder {@code path} below the document root; {@code type} filters by extension when set. */
	List<FileData> actionReadFolder(String path, String type) throws FileManagerException;

	/** Files of the reports folder. */
	List<FileData> actionReadReportFolder() throws FileManagerException;

	/** The file {@code path} below the document root. */
	File actionDownload(String path) throws FileManagerException;

	/** The file {@code path} below the reports folder. */
	File actionDownloadReport(String path) throws FileManagerException;

	/** Absolute path of the document root. */
	String getDocRootPath();

	/** Deletes the file {@code path} below the reports folder. */
	void actionDeleteReport(String path) throws FileManagerException;

	/** The entry of the file {@code path} below the reports folder. */
	FileData actionReadReportFileInfo(String path) throws FileManagerException;
}
