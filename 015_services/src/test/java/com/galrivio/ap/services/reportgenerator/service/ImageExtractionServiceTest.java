/*
 * Loads the real ImageExtractionService in a small Spring context whose only extra bean is a plain
 * RestTemplate. The property source runs before the context starts: it writes the served files,
 * starts MediaServerStub over that folder on a free port, and registers the images folder and two
 * feature switches. The tests cover one direct fetch with a local copy, two scheduled batch runs,
 * and the parallel extraction slot.
 */
package com.galrivio.ap.services.reportgenerator.service;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.galrivio.stubs.mediaserver.MediaServerStub;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.context.junit.jupiter.SpringJUnitConfig;
import org.springframework.web.client.RestOperations;
import org.springframework.web.client.RestTemplate;

/**
 * Fetches images from the media server stand-in: single images and scheduled bulk batches.
 */
@SpringJUnitConfig({ ImageExtractionService.class, ImageExtractionServiceTest.Config.class })
class ImageExtractionServiceTest {

	// Both paths are created in static initialisers because the static property source needs them
	// before any test instance exists.
	private static final Path MEDIA = tempDir("media");
	private static final Path IMAGES = tempDir("report-images");
	// Static so the static AfterAll method can stop it.
	private static MediaServerStub media;

	@Autowired
	private ImageExtractionService service;

	static class Config {
		/**
		 * The service's RestOperations dependency: a plain RestTemplate with no timeouts or
		 * interceptors.
		 */
		@Bean
		RestOperations restOperations() {
			return new RestTemplate();
		}
	}

	@DynamicPropertySource
	static void properties(DynamicPropertyRegistry registry) throws IOException {
		// Each file holds its own name as bytes, so the assertions can tell by content which file
		// was stored. No a_3.jpg is written, so the batch test has to fall back to the full image
		// a.jpg.
		for (String name : new String[] { "single_3.jpg", "a.jpg", "c_3.jpg" }) {
			Files.write(MEDIA.resolve(name), name.getBytes());
		}
		// Port 0 lets the server pick a free port, which url reads back through media.port().
		media = MediaServerStub.start(0, MEDIA);
		// These suppliers are read when the context is built, after the files exist and the server
		// runs.
		registry.add("report.images.dir", IMAGES::toString);
		registry.add("enable.bulk-api-processing", () -> "true");
		registry.add("enable.fallback-image-api", () -> "true");
	}

	@AfterAll
	static void stop() {
		media.stop();
	}

	private static Path tempDir(String prefix) {
		try {
			return Files.createTempDirectory(prefix);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private String url(String file) {
		return "http://127.0.0.1:" + media.port() + "/api/media/user/" + file;
	}

	@Test
	void singleImageIsFetchedAndKept() {
		// The thumbnail single_3.jpg exists, so its bytes are returned and a copy is kept under
		// the same name in the images folder.
		byte[] image = service.loadImageFromLocalDirectory(url("single_3.jpg"), url("single.jpg"));

		assertThat(new String(image)).isEqualTo("single_3.jpg");
		assertThat(IMAGES.resolve("single_3.jpg")).hasContent("single_3.jpg");
	}

	@Test
	void scheduledBatchesFetchZipsAndRetryMissingThumbnailsWithFullImage() {
		service.addImageUrl(url("a_3.jpg"));
		service.runBatchImageExtraction();
		// The wait on the key system-batching comes before the check, so the folder is read only
		// after that run has ended.
		service.waitForExtractionIfRunning("system-batching");
		// The thumbnail a_3.jpg is absent on the server, so the file stored is the full image
		// a.jpg.
		assertThat(IMAGES.resolve("a.jpg")).hasContent("a.jpg");

		// a later run downloads what was queued since
		service.addImageUrl(url("c_3.jpg"));
		// Only c_3.jpg was queued since the first run, and it exists, so the thumbnail itself is
		// stored.
		service.runBatchImageExtraction();
		service.waitForExtractionIfRunning("system-batching");
		assertThat(IMAGES.resolve("c_3.jpg")).hasContent("c_3.jpg");
	}

	@Test
	void extractionTakesASlotOfTheParallelLimitAndGivesItBack() {
		// report-1 returns normally and must have given its slot back, since report-2 can take one
		// right after.
		service.startAndWaitForExtraction("report-1");
		assertThat(service.tryStartReport("report-2")).isTrue();

		// the one slot (report.images.max-parallel-extractions=1) is taken by report-2
		assertThatThrownBy(() -> service.startAndWaitForExtraction("report-3")).isInstanceOf(IllegalStateException.class);
		// Frees the slot again; the cached context and its service are shared by every test in
		// this class.
		service.finishReport("report-2");
	}
}
