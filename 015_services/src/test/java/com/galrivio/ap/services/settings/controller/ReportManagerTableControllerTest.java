/*
 * Starts the whole application on a random port and calls the report endpoints over HTTP, using
 * bearer tokens from the OAuth2 password grant. Before the context starts, the config folder is
 * copied to a temp folder and three reports of known size go into a temp reports folder. Both
 * folders are wired in through properties. Before each test a database user without privileges is
 * added if missing, and after all tests it is removed. The tests cover listing with sort and
 * paging, reading and changing the reports path, zip download, and the status codes of delete.
 */
package com.galrivio.ap.services.settings.controller;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.sql.DataSource;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.util.FileSystemUtils;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

/**
 * The report manager endpoints of the started web services, called with tokens of the seeded
 * users (admin: every privilege, operator: DOWNLOAD_REPORT) and of a user without privileges.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class ReportManagerTableControllerTest {

	/**
	 * User name added before each test and removed after all; used to show refusal for a valid
	 * login without privileges.
	 */
	private static final String VIEWER = "reportviewer";
	private static Path configDir;
	private static Path reports;

	@Autowired
	private TestRestTemplate rest;

	@Autowired
	@Qualifier("loginModuleComponentDataSource")
	private DataSource dataSource;

	@DynamicPropertySource
	static void properties(DynamicPropertyRegistry registry) throws Exception {
		configDir = Files.createTempDirectory("reports-config");
		// The application reads config.dir from this copy, so any changes it makes there stay out
		// of the project's config folder.
		FileSystemUtils.copyRecursively(Path.of("config"), configDir);
		reports = Files.createTempDirectory("reports");
		registry.add("config.dir", configDir::toString);
		registry.add("report.dir.path", reports::toString);
		// Sizes 3000, 10 and 2000 bytes fix the size order b, c, a; the names carry the status
		// words the listing turns into labels.
		Files.write(reports.resolve("b_In_Progress.pdf"), new byte[3000]);
		Files.write(reports.resolve("a_failed.xlsx"), new byte[10]);
		Files.write(reports.resolve("c_done.pdf"), new byte[2000]);
	}

	@BeforeEach
	void viewer() {
		// a database user without privileges (operator's password)
		new JdbcTemplate(dataSource).update("INSERT INTO ap_login_user_profile (username, password, first_name, last_name,"
				+ " email, enabled, password_reset_required, login_source, created_by) SELECT ?, password, 'Rita', 'Viewer',"
				+ " 'viewer@localhost', 1, 0, 'db', -2 FROM ap_login_user_profile WHERE id = 1"
				+ " AND NOT EXISTS (SELECT 1 FROM ap_login_user_profile WHERE username = ?)", VIEWER, VIEWER);
	}

	@AfterAll
	static void cleanUp(@Autowired @Qualifier("loginModuleComponentDataSource") DataSource dataSource) {
		new JdbcTemplate(dataSource).update("DELETE FROM ap_login_user_profile WHERE username = ?", VIEWER);
	}

	/**
	 * Password grant on /oauth/token with the client's basic credentials. The returned headers
	 * carry the access token as bearer and a JSON content type.
	 */
	private HttpHeaders auth(String username, String password) {
		MultiValueMap<String, String> form = new LinkedMultiValueMap<>();
		form.add("grant_type", "password");
		form.add("username", username);
		form.add("password", password);
		HttpHeaders headers = new HttpHeaders();
		headers.setBasicAuth("clientapp", "secret");
		headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
		Map<?, ?> token = rest.postForObject("/oauth/token", new HttpEntity<>(form, headers), Map.class);
		HttpHeaders auth = new HttpHeaders();
		auth.setBearerAuth((String) token.get("access_token"));
		auth.setContentType(MediaType.APPLICATION_JSON);
		return auth;
	}

	private HttpHeaders admin() {
		return auth("admin", "Admin#2024");
	}

	@Test
	@SuppressWarnings("unchecked")
	void listsReportsSortedAndPagedWithStatusAndSize() {
		// Size descending with page size 2 and page 0 gives b (3000) then c (2000). a (10 bytes)
		// falls to the next page, yet rowCount still counts all three.
		ResponseEntity<Map> page = rest.exchange(
				"/api/v1/file/reports?sortAttribute=SORTBYSIZE&sortType=DESC&pageSize=2&pageNo=0&locale=en_US",
				HttpMethod.GET, new HttpEntity<>(admin()), Map.class);

		assertThat(page.getStatusCode()).isEqualTo(HttpStatus.OK);
		assertThat(page.getBody().get("rowCount")).isEqualTo(3);
		List<Map<String, Object>> rows = (List<Map<String, Object>>) page.getBody().get("rows");
		assertThat(rows).extracting(row -> row.get("rowId")).containsExactly("b_In_Progress.pdf", "c_done.pdf");
		List<Map<String, Object>> columns = (List<Map<String, Object>>) rows.get(0).get("columnData");
		assertThat(columns).extracting(c -> c.get("columnProperty")).containsExactly("fileName", "size", "status",
				"dateModified");
		// The first three values of row b: its name, 3000 bytes shown as size 3, and In_Progress
		// shown as the label "In progress".
		assertThat(columns).extracting(c -> (Object) ((List<?>) ((Map<?, ?>) c.get("cellData")).get("values")).get(0))
				.startsWith("b_In_Progress.pdf", 3, "In progress");
		// dateModified also carries a formatted value besides its raw one.
		assertThat(((Map<?, ?>) columns.get(3).get("cellData")).get("formattedValue")).isNotNull();
	}

	@Test
	void reportsFolderIsReadAndChangedToExistingFoldersOnly() {
		ResponseEntity<Map> path = rest.exchange("/api/v1/file/reports/path", HttpMethod.GET, new HttpEntity<>(admin()),
				Map.class);
		assertThat(((Map<?, ?>) path.getBody().get("data")).get("alertMessage"))
				.isEqualTo("The reports path was changed. Restart the services to use it.");

		// A folder that does not exist gives 500, a blank value 412, and the existing reports
		// folder 200.
		assertThat(put("/no/such/folder")).isEqualTo(HttpStatus.INTERNAL_SERVER_ERROR);
		assertThat(put(" ")).isEqualTo(HttpStatus.PRECONDITION_FAILED);
		assertThat(put(reports.toString())).isEqualTo(HttpStatus.OK);

		// After the change, the path reads back as the reports folder and alertMessage is null.
		path = rest.exchange("/api/v1/file/reports/path", HttpMethod.GET, new HttpEntity<>(admin()), Map.class);
		assertThat((Map<String, Object>) path.getBody().get("data")).containsEntry("path", reports.toString())
				.containsEntry("alertMessage", null);
	}

	private HttpStatus put(String folder) {
		HttpHeaders headers = admin();
		// The folder is sent as plain text in the body, replacing the JSON content type set by
		// auth.
		headers.setContentType(MediaType.TEXT_PLAIN);
		return rest.exchange("/api/v1/file/reports/path", HttpMethod.PUT, new HttpEntity<>(folder, headers), String.class)
				.getStatusCode();
	}

	@Test
	void downloadZipsTheNamedReportsForUsersWithDownloadReport() throws Exception {
		List<String> names = List.of("c_done.pdf", "a_failed.xlsx");
		HttpHeaders operator = auth("operator", "Operator#2024");
		ResponseEntity<byte[]> zip = rest.exchange("/api/v1/file/reports/download?locale=en_US", HttpMethod.POST,
				new HttpEntity<>(names, operator), byte[].class);

		assertThat(zip.getStatusCode()).isEqualTo(HttpStatus.OK);
		assertThat(zip.getHeaders().getContentType()).hasToString("application/zip");
		List<String> entries = new ArrayList<>();
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip.getBody()))) {
			// Collects entry names until getNextEntry returns null; they must equal the request in
			// the same order, c before a.
			for (ZipEntry entry; (entry = in.getNextEntry()) != null;) {
				entries.add(entry.getName());
			}
		}
		assertThat(entries).isEqualTo(names);

		// One missing name fails the whole request with 500 instead of zipping only the files that
		// exist.
		ResponseEntity<byte[]> missing = rest.exchange("/api/v1/file/reports/download?locale=en_US", HttpMethod.POST,
				new HttpEntity<>(List.of("c_done.pdf", "missing.pdf"), operator), byte[].class);
		assertThat(missing.getStatusCode()).isEqualTo(HttpStatus.INTERNAL_SERVER_ERROR);

		ResponseEntity<byte[]> refused = rest.exchange("/api/v1/file/reports/download?locale=en_US", HttpMethod.POST,
				new HttpEntity<>(names, auth(VIEWER, "Operator#2024")), byte[].class);
		assertThat(refused.getStatusCode().is2xxSuccessful()).isFalse();
	}

	@Test
	void deleteAnswersByHowManyReportsWereDeleted() throws Exception {
		Files.write(reports.resolve("d1.pdf"), new byte[1]);
		Files.write(reports.resolve("d2.pdf"), new byte[1]);

		// The operator is refused, and d1 must still exist afterwards.
		assertThat(delete(auth("operator", "Operator#2024"), "d1.pdf")).isNotEqualTo(HttpStatus.OK);
		assertThat(reports.resolve("d1.pdf")).exists();
		// One of two names deleted gives 206 PARTIAL_CONTENT, and d1 is gone.
		assertThat(delete(admin(), "d1.pdf", "missing.pdf")).isEqualTo(HttpStatus.PARTIAL_CONTENT);
		// No name deleted gives 412: one file is missing and the other name points outside the
		// reports folder.
		assertThat(delete(admin(), "missing.pdf", "../reports-outside.pdf")).isEqualTo(HttpStatus.PRECONDITION_FAILED);
		// Every named file deleted gives 200.
		assertThat(delete(admin(), "d2.pdf")).isEqualTo(HttpStatus.OK);
		assertThat(reports.resolve("d1.pdf")).doesNotExist();
		assertThat(reports.resolve("d2.pdf")).doesNotExist();
	}

	private HttpStatus delete(HttpHeaders auth, String... names) {
		// The names go as a JSON list in the body of the DELETE request.
		return rest.exchange("/api/v1/file/reports/delete?locale=en_US", HttpMethod.DELETE,
				new HttpEntity<>(List.of(names), auth), Map.class).getStatusCode();
	}
}
