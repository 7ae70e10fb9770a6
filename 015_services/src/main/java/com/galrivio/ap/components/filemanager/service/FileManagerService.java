package com.galrivio.ap.components.filemanager.service;

import com.galrivio.ap.components.filemanager.error.FileManagerException;
import com.galrivio.ap.components.filemanager.model.FileAttributes;
import com.galrivio.ap.components.filemanager.model.FileData;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * File manager on the local disk. The document root is {@code filemanager.doc.root} (default: the
 * working directory); the reports folder is {@code report.dir.path} as read at start, or
 * {@code <docRoot>/reports} when that is empty.
 */
@Service
public class FileManagerService implements IFileManagerService {

	private static final Logger LOG = LoggerFactory.getLogger(FileManagerService.class);
	private static final String FILE_DOES_NOT_EXIST = "FILE_DOES_NOT_EXIST";

	@Value("${filemanager.doc.root:.}")
	private String docRoot;

	@Value("${report.dir.path:}")
	private String reportDirPath;

	@Override
	public String getDocRootPath() {
		return Paths.get(docRoot).toAbsolutePath().normalize().toString();
	}

	private Path getReportRoot() {
		return StringUtils.isBlank(reportDirPath) ? Paths.get(getDocRootPath(), "reports")
				: Paths.get(reportDirPath).toAbsolutePath().normalize();
	}

	@Override
	public List<FileData> actionReadFolder(String path, String type) throws FileManagerException {
		Path root = Paths.get(getDocRootPath());
		return readFolder(root, resolve(root, StringUtils.defaultString(path)), type);
	}

	@Override
	public List<FileData> actionReadReportFolder() throws FileManagerException {
		Path root = getReportRoot();
		return readFolder(root, root, null);
	}

	@Override
	public File actionDownload(String path) throws FileManagerException {
		return existingFile(Paths.get(getDocRootPath()), path).toFile();
	}

	@Override
	public File actionDownloadReport(String path) throws FileManagerException {
		return existingFile(getReportRoot(), path).toFile();
	}

	@Override
	public void actionDeleteReport(String path) throws FileManagerException {
		Path file = existingFile(getReportRoot(), path);
		try {
			Files.delete(file);
			LOG.info("Deleted report {}", file);
		} catch (IOException e) {
			throw new FileManagerException("FILE_NOT_DELETED: " + path + " (" + e.getMessage() + ")");
		}
	}

	@Override
	public FileData actionReadReportFileInfo(String path) throws FileManagerException {
		Path root = getReportRoot();
		return toFileData(root, existingFile(root, path));
	}

	private List<FileData> readFolder(Path root, Path folder, String type) throws FileManagerException {
		if (!Files.isDirectory(folder)) {
			throw new FileManagerException(FILE_DOES_NOT_EXIST + ": " + folder);
		}
		List<FileData> files = new ArrayList<>();
		try (Stream<Path> list = Files.list(folder)) {
			for (Path file : (Iterable<Path>) list::iterator) {
				if (Files.isRegularFile(file)
						&& (StringUtils.isBlank(type) || FilenameUtils.isExtension(file.getFileName().toString(), type))) {
					files.add(toFileData(root, file));
				}
			}
		} catch (IOException e) {
			throw new FileManagerException(FILE_DOES_NOT_EXIST + ": " + folder + " (" + e.getMessage() + ")");
		}
		return files;
	}

	private FileData toFileData(Path root, Path file) throws FileManagerException {
		try {
			String id = FilenameUtils.separatorsToUnix(root.relativize(file).toString());
			return new FileData(id, new FileAttributes(file.getFileName().toString(), Files.size(file),
					Files.getLastModifiedTime(file).toMillis() / 1000));
		} catch (IOException e) {
			throw new FileManagerException(FILE_DOES_NOT_EXIST + ": " + file + " (" + e.getMessage() + ")");
		}
	}

	/** The regular file {@code path} resolved inside {@code root}. */
	private Path existingFile(Path root, String path) throws FileManagerException {
		Path file = resolve(root, StringUtils.defaultString(path));
		if (!Files.isRegularFile(file)) {
			throw new FileManagerException(FILE_DOES_NOT_EXIST + ": " + path);
		}
		return file;
	}

	/** {@code path} resolved against {@code root}; refused when it leaves the root. */
	private Path resolve(Path root, String path) throws FileManagerException {
		Path resolved = root.resolve(path).normalize();
		if (!resolved.startsWith(root)) {
			LOG.warn("Refused path outside {}: {}", root, path);
			throw new FileManagerException(FILE_DOES_NOT_EXIST + ": " + path);
		}
		return resolved;
	}
}
