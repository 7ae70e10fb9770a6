/*
 * Checks that a FileManagerService stays inside its document root. The service is built with new,
 * and its private root and report-folder fields are set by reflection, so no Spring context is
 * started. The setup puts one report under reports/ and one log file directly in the root. The
 * test then sends relative, absolute and missing paths to the download, delete and folder-read
 * actions, and finally checks that the file outside the reports folder was not deleted.
 */
package com.galrivio.ap.components.filemanager.service;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.galrivio.ap.components.filemanager.error.FileManagerException;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * Paths given to the file manager stay inside their root.
 */
class FileManagerServiceTest {

	@TempDir
	Path docRoot;

	private final FileManagerService service = new FileManagerService();

	@BeforeEach
	void setUp() throws Exception {
		// The fields are private and the service is not managed by Spring, so they are set by
		// reflection before each test. Each test gets a fresh @TempDir as its root.
		ReflectionTestUtils.setField(service, "docRoot", docRoot.toString());
		ReflectionTestUtils.setField(service, "reportDirPath", "");
		// This layout is what the assertions rely on: r.pdf is reachable as a report, and app.log
		// sits one level above the reports folder.
		Files.createDirectories(docRoot.resolve("reports"));
		Files.writeString(docRoot.resolve("reports/r.pdf"), "pdf");
		Files.writeString(docRoot.resolve("app.log"), "log");
	}

	@Test
	void pathsOutsideTheirRootAreRefused() throws Exception {
		// The report name carries a trailing slash and is still served from reports/r.pdf. This
		// shows report names resolve inside the reports folder under the root.
		assertThat(service.actionDownloadReport("r.pdf/")).hasContent("pdf");
		// There are three refused forms: a relative climb to the file above the reports folder,
		// the absolute path of that same file, and a name that does not exist. Download refuses
		// all three with the same FILE_DOES_NOT_EXIST prefix.
		for (String path : new String[] { "../app.log", docRoot.resolve("app.log").toString(), "missing.pdf" }) {
			assertThatThrownBy(() -> service.actionDownloadReport(path)).isInstanceOf(FileManagerException.class)
					.hasMessageStartingWith("FILE_DOES_NOT_EXIST");
			assertThatThrownBy(() -> service.actionDeleteReport(path)).isInstanceOf(FileManagerException.class);
		}
		assertThatThrownBy(() -> service.actionReadFolder("..", null)).isInstanceOf(FileManagerException.class);
		// This proves none of the refused delete calls removed the file outside the reports
		// folder.
		assertThat(docRoot.resolve("app.log")).exists();
	}

}
