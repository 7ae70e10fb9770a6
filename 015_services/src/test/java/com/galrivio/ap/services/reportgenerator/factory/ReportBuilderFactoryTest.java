/*
 * Builds one report table with each builder the factory hands out, then reopens the written file
 * with the OpenPDF reader or Apache POI to check what landed where. setUp gives a real
 * ImageExtractionService a temp images folder that already holds a PNG named like the end of the
 * thumbnail URL. The URLs point at port 1 on the local host, where nothing is expected to answer.
 * The row mixes plain values, a linked identity, a scan time with an offset, one image cell with
 * URLs and one without. The last test swaps in a service whose image load blocks, to show table
 * building gives up waiting after the seconds it is given.
 */
package com.galrivio.ap.services.reportgenerator.factory;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import com.galrivio.ap.services.geolocation.dto.IdentityDTO;
import com.galrivio.ap.services.reportgenerator.builder.EasyExcelReportBuilder;
import com.galrivio.ap.services.reportgenerator.builder.PackageScanTime;
import com.galrivio.ap.services.reportgenerator.builder.PdfReportBuilder;
import com.galrivio.ap.services.reportgenerator.dto.FetchImageDto;
import com.galrivio.ap.services.reportgenerator.service.ImageExtractionService;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Path;
import java.time.Duration;
import java.time.ZoneOffset;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import javax.imageio.ImageIO;

import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.xssf.usermodel.XSSFDrawing;
import org.apache.poi.xssf.usermodel.XSSFPicture;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Builds a PDF and an Excel report from one table and reads them back.
 */
class ReportBuilderFactoryTest {

	/**
	 * Column order matches each row's values; the Excel test reads the Image header at index 4 and
	 * the missing-image cell at index 5.
	 */
	private static final List<String> HEADERS = List.of("Name", "Count", "Package", "Scanned", "Image", "Missing");

	@TempDir
	Path dir;

	private ReportBuilderFactory factory;
	private List<List<Object>> rows;

	@BeforeEach
	void setUp() throws Exception {
		ImageExtractionService images = new ImageExtractionService();
		// Set directly because the service is built with new, not by Spring. It must point at the
		// folder written below before any builder loads an image.
		images.reportImagesDir = dir.resolve("images").toString();
		dir.resolve("images").toFile().mkdirs();
		// An 8x8 RGB image, all black since pixels start at zero. It is tiny but a valid PNG for
		// ImageIO and the builders.
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", dir.resolve("images/p1_3.png").toFile());
		factory = new ReportBuilderFactory(images);
		// By column: text, an Integer, an identity with name and link, a scan time at epoch second
		// 0 with offset UTC+2, an image with thumbnail and full URLs, and an image with null URLs.
		// The Excel test expects the last one to read "No Image Found".
		rows = List.of(List.of("Parcel", 42, new IdentityDTO("PKG-7", "http://127.0.0.1:1/package/7"),
				new PackageScanTime(0, ZoneOffset.ofHours(2)),
				new FetchImageDto(true, false, "http://127.0.0.1:1/media/u/p1_3.png", "http://127.0.0.1:1/media/u/p1.png"),
				new FetchImageDto(false, false, null, null)));
	}

	@Test
	void pdfReportHoldsTextLinksTimesAndImage() throws Exception {
		PdfReportBuilder pdf = factory.createPdfBuilder();
		pdf.start(dir.toString(), "report.pdf");
		pdf.addTitle("Daily report");
		pdf.addDescription("All parcels");
		// The last argument is the number of seconds a builder may wait for an image load, as the
		// stalled-load test shows with 1.
		pdf.createTable(HEADERS, rows, 2);
		// The file is read back only after finish has run.
		pdf.finish();

		PdfReader reader = new PdfReader(dir.resolve("report.pdf").toString());
		String text = new PdfTextExtractor(reader).getTextFromPage(1);
		// Epoch second 0 is midnight 1970-01-01 in UTC; with the +2 hour offset of the scan time
		// it prints as 02:00:00.
		assertThat(text).contains("Daily report", "All parcels", "Parcel", "42", "PKG-7", "1970-01-01 02:00:00");
		PdfDictionary resources = reader.getPageN(1).getAsDict(PdfName.RESOURCES);
		// Exactly one image XObject on page 1: the image with URLs is embedded, and the one
		// without adds none.
		assertThat(resources.getAsDict(PdfName.XOBJECT).size()).isEqualTo(1);
		reader.close();
	}

	@Test
	void excelReportHoldsCellsLinksAndInsertedImage() throws Exception {
		EasyExcelReportBuilder excel = factory.createExcelBuilder();
		excel.start(dir.toString(), "report.xlsx");
		excel.addTitle("Daily report");
		// One empty row after the title row 0 puts the header on row 2 and the data row on row 3,
		// the indices read below.
		excel.rowGap(1);
		excel.createTableWithImageLink(HEADERS, rows, 2);
		excel.finish();
		// insertImages runs after finish; the picture asserted below is only expected once it has
		// run.
		excel.insertImages();

		try (XSSFWorkbook workbook = new XSSFWorkbook(new FileInputStream(new File(dir.toFile(), "report.xlsx")))) {
			XSSFSheet sheet = workbook.getSheet("Report");
			assertThat(sheet.getRow(0).getCell(0).getStringCellValue()).isEqualTo("Daily report");
			assertThat(sheet.getRow(2).getCell(4).getStringCellValue()).isEqualTo("Image");
			var data = sheet.getRow(3);
			assertThat(data.getCell(0).getStringCellValue()).isEqualTo("Parcel");
			// 42 must be stored as a numeric cell, not as text.
			assertThat(data.getCell(1).getCellType()).isEqualTo(CellType.NUMERIC);
			assertThat(data.getCell(1).getNumericCellValue()).isEqualTo(42.0);
			assertThat(data.getCell(2).getStringCellValue()).isEqualTo("PKG-7");
			// The identity's name is the cell text and its URL the cell's hyperlink.
			assertThat(data.getCell(2).getHyperlink().getAddress()).isEqualTo("http://127.0.0.1:1/package/7");
			assertThat(data.getCell(3).getStringCellValue()).isEqualTo("1970-01-01 02:00:00");
			assertThat(data.getCell(5).getStringCellValue()).isEqualTo("No Image Found");
			List<?> shapes = ((XSSFDrawing) sheet.getDrawingPatriarch()).getShapes();
			assertThat(shapes).hasSize(1);
			XSSFPicture picture = (XSSFPicture) shapes.get(0);
			// The picture's top-left anchor is the Image cell of the data row: row 3, column 4.
			assertThat(picture.getClientAnchor().getRow1()).isEqualTo(3);
			assertThat(picture.getClientAnchor().getCol1()).isEqualTo((short) 4);
		}
	}

	@Test
	void stalledImageLoadIsWaitedForOnlyTheGivenSeconds() throws Exception {
		// The latch keeps the overridden load blocked until the finally block releases it, so no
		// load completes during either table build.
		CountDownLatch release = new CountDownLatch(1);
		ReportBuilderFactory stalled = new ReportBuilderFactory(new ImageExtractionService() {
			@Override
			public byte[] loadImageFromLocalDirectory(String thumbImage, String fullImage) {
				try {
					release.await();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				// After release the load returns null, giving no image bytes.
				return null;
			}
		});
		try {
			PdfReportBuilder pdf = stalled.createPdfBuilder();
			pdf.start(dir.toString(), "stalled.pdf");
			// With one second allowed per image, building must return within ten seconds even
			// though the load never finishes. assertTimeoutPreemptively runs the call on another
			// thread and aborts it at the limit.
			assertTimeoutPreemptively(Duration.ofSeconds(10), () -> pdf.createTable(HEADERS, rows, 1));
			pdf.finish();
			EasyExcelReportBuilder excel = stalled.createExcelBuilder();
			excel.start(dir.toString(), "stalled.xlsx");
			assertTimeoutPreemptively(Duration.ofSeconds(10), () -> excel.createTableWithImageLink(HEADERS, rows, 1));
			excel.finish();
		} finally {
			// Lets any load still waiting on the latch return, so it does not stay blocked after
			// the test.
			release.countDown();
		}
	}
}
