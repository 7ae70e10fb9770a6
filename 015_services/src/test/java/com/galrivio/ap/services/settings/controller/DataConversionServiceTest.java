/*
 * Runs DataConversionService on Mockito mocks of Environment and IAppSettingService. The
 * locale-message mock echoes its fourth argument, so status labels appear as their keys. Four
 * files with different sizes and modified times feed getFileRowData for the status, size, sort and
 * paging checks. Two further tests format epoch 0, once from a preference JSON and once from a
 * settings file named through the environment.
 */
package com.galrivio.ap.services.settings.controller;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.isNull;
import static org.mockito.Mockito.when;

import com.galrivio.ap.components.filemanager.model.FileAttributes;
import com.galrivio.ap.components.filemanager.model.FileData;
import com.galrivio.ap.services.settings.dto.RowDataDTO;
import com.galrivio.ap.services.settings.service.IAppSettingService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;
import org.mockito.InjectMocks;
import org.mockito.Mock;
import org.mockito.junit.jupiter.MockitoExtension;
import org.mockito.junit.jupiter.MockitoSettings;
import org.mockito.quality.Strictness;
import org.springframework.core.env.Environment;

/**
 * Rules of the report table: status from the file name, sorting, paging and date format.
 */
@ExtendWith(MockitoExtension.class)
@MockitoSettings(strictness = Strictness.LENIENT)
class DataConversionServiceTest {

	@Mock
	private Environment env;

	@Mock
	private IAppSettingService appSettingService;

	@InjectMocks
	private DataConversionService service;

	/**
	 * Sizes and times all differ, so each sort has one answer. Size descending: c 5000, b 3000, d
	 * 2000, a 1000. Modified ascending: a 10, c 20, b 30, d 40.
	 */
	private final List<FileData> files = List.of(file("b_In_Progress.pdf", 3000, 30), file("a_failed.xlsx", 1000, 10),
			file("c_in_progress.pdf", 5000, 20), file("d_failed.txt", 2000, 40));

	@BeforeEach
	void setUp() throws Exception {
		// Returns the fourth argument, so a status shows as its key, e.g. FAILED_LABEL. Lenient
		// strictness lets tests that never call this stub pass.
		when(appSettingService.getLocaleMessage(any(), isNull(), isNull(), anyString()))
				.thenAnswer(call -> call.getArgument(3));
	}

	private static FileData file(String name, long size, long modified) {
		return new FileData(name, new FileAttributes(name, size, modified));
	}

	private static String column(RowDataDTO row, String name) {
		// Text of the first value of the first column with that property, or null when no column
		// has it.
		return row.getColumnData().stream().filter(c -> c.getColumnProperty().equals(name)).findFirst()
				.map(c -> String.valueOf(c.getCellData().getValues().get(0))).orElse(null);
	}

	private List<String> names(List<RowDataDTO> rows) {
		return rows.stream().map(RowDataDTO::getRowName).collect(Collectors.toList());
	}

	@Test
	void statusComesFromTheReportFileName() throws Exception {
		// d_failed.txt must come out COMPLETED_LABEL although its name contains "failed", so the
		// name alone does not decide. b and c show "in_progress" is matched in any letter case.
		List<RowDataDTO> rows = service.getFileRowData(files, null, null, null, null, null, true, "en_US");

		assertThat(rows).extracting(row -> column(row, "status")).containsExactly("FAILED_LABEL", "IN_PROGRESS",
				"IN_PROGRESS", "COMPLETED_LABEL");
		// The first row is a_failed.xlsx, whose 1000 bytes show as size 1.
		assertThat(column(rows.get(0), "size")).isEqualTo("1");
	}

	@Test
	void sortsBySizeOrDateAndPagesFromZero() throws Exception {
		// Page size 3 on page 0 holds the three largest: 5000, 3000 and 2000 bytes.
		assertThat(names(service.getFileRowData(files, "SORTBYSIZE", "DESC", "3", 0L, null, true, "en_US")))
				.containsExactly("c_in_progress.pdf", "b_In_Progress.pdf", "d_failed.txt");
		// Page 1 holds the one remaining file, so page numbers start at zero.
		assertThat(names(service.getFileRowData(files, "SORTBYSIZE", "DESC", "3", 1L, null, true, "en_US")))
				.containsExactly("a_failed.xlsx");
		// With ALL, page 5 is ignored and every file comes back, here oldest first.
		assertThat(names(service.getFileRowData(files, "SORTBYDATE", "ASC", "ALL", 5L, null, false, "en_US")))
				.containsExactly("a_failed.xlsx", "c_in_progress.pdf", "b_In_Progress.pdf", "d_failed.txt");
	}

	@Test
	void dateFollowsTheUserPreference() throws Exception {
		String preference = "{\"dateFormat\":\"YYYY-MM-dd\",\"timeFormat\":\"24-hour\",\"localeValue\":\"en_US\"}";

		String date = service.formattedDateBasedOnPreference("0", preference, true);

		// Only the prefix and the pattern are fixed, not the exact time, since the hour depends on
		// the zone used; the time must have hours, minutes and seconds.
		assertThat(date).startsWith("1970-01-0").matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}");
	}

	@Test
	void dateWithoutOffsetFollowsTheSettingsFileAndItsLocale(@TempDir Path dir) throws Exception {
		// Date format, time format and locale keys that the service reads when no preference is
		// passed.
		Path settings = Files.writeString(dir.resolve("settings.properties"),
				"SELECTED_DATE_FORMAT=yyyy-MM-dd\nSELECTED_TIME_FORMAT=24-hour\nlocaleValue=en_US\n");
		// Both calls are stubbed: containsProperty answers true and getProperty returns the temp
		// file's path.
		when(env.containsProperty("setting.file.name")).thenReturn(true);
		when(env.getProperty("setting.file.name")).thenReturn(settings.toString());

		String date = service.formattedDateBasedOnPreferenceAndZoneTime("0", null, null);

		assertThat(date).startsWith("1970-01-0").matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}");
	}
}
