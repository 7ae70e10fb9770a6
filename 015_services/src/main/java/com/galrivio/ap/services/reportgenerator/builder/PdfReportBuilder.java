/*
 * Writes a PDF report to a file on disk. `start` opens an A1 document and a writer on the target
 * file, `addTitle` and `addDescription` append paragraphs, each `createTable` call adds one
 * complete table, and `finish` closes the document and then the writer. `start` must run before
 * any add method, because those methods all use the `document` field it sets. `createTable` builds
 * ordinary cells in memory while image cells load in parallel through `ImageExtractionService`.
 * The loaded images then replace their placeholder cells before the table is added.
 */
package com.galrivio.ap.services.reportgenerator.builder;

import com.lowagie.text.Anchor;
import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.FontFactory;
import com.lowagie.text.Image;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;
import com.galrivio.ap.services.geolocation.dto.IdentityDTO;
import com.galrivio.ap.services.reportgenerator.dto.FetchImageDto;
import com.galrivio.ap.services.reportgenerator.service.ImageExtractionService;

import java.awt.Color;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.ObjectUtils;

public class PdfReportBuilder {

    /**
     * Set by `start` and cleared by `finish`, so calling an add method before `start` or after
     * `finish` throws `NullPointerException`.
     */
    private Document document;
    private PdfWriter writer;
    /**
     * Only non-null while `createTable` runs; it is reset once the table has been added.
     */
    private PdfPTable currentTable;
    private String filePath;
    /**
     * Reset from the header count on each `createTable` call; every data row is read up to this
     * many columns, so a shorter row makes `List.get` throw `IndexOutOfBoundsException`.
     */
    private int columnCount = 0;
    public static final Logger LOG = LoggerFactory.getLogger(PdfReportBuilder.class);
    private final ImageExtractionService imageExtractionService;

    public PdfReportBuilder(ImageExtractionService imageExtractionService) {
        this.imageExtractionService = imageExtractionService;
    }

    /**
     * Creates any missing folders and keeps the absolute path; the document has to be opened here
     * before content can be added.
     */
    public void start(String folderPath, String fileName) throws Exception {
        File dir = new File(folderPath);
        if (!dir.exists()) dir.mkdirs();

        File file = new File(dir, fileName);
        this.filePath = file.getAbsolutePath();

        // A1 page with 20-point margins on the left, right, top and bottom.
        document = new Document(PageSize.A1, 20, 20, 20, 20);
        writer = PdfWriter.getInstance(document, new FileOutputStream(this.filePath));
        document.open();
    }

    public void addTitle(String title) throws Exception {
        // Centered Helvetica Bold 16, followed by a blank line.
        Paragraph p = new Paragraph(title, FontFactory.getFont(FontFactory.HELVETICA_BOLD, 16));
        p.setAlignment(Paragraph.ALIGN_CENTER);
        document.add(p);
        document.add(Chunk.NEWLINE);
    }

    public void addDescription(String desc) throws Exception {
        // Helvetica 12 with default alignment, followed by a blank line.
        Paragraph p = new Paragraph(desc, FontFactory.getFont(FontFactory.HELVETICA, 12));
        document.add(p);
        document.add(Chunk.NEWLINE);
    }

    /**
     * The header and data cells are buffered first, image loads run on a pool, and each finished
     * image replaces its placeholder; only then are the cells copied into a table.
     * `processImgWaitDuration` is the wait in seconds for each image result.
     */
    public void createTable(List<String> headers, List<List<Object>> rows, Integer processImgWaitDuration) throws Exception {
        this.columnCount = headers.size();
        // Pool size is the CPU count, doubled for more than 50 rows and capped at 30: 8 cores with
        // 120 rows gives 16, 20 cores with 120 rows gives 40 capped to 30, and 20 cores with 40
        // rows gives 20.
        int availableProcessor = Runtime.getRuntime().availableProcessors();
        if (rows != null && !rows.isEmpty() && rows.size() > 50) {
            availableProcessor = 2 * availableProcessor;
        }
        if (availableProcessor > 30) {
            availableProcessor = 30;
        }
        ExecutorService executor =
                Executors.newFixedThreadPool(availableProcessor);

        // Results arrive in completion order, not submission order, so each result carries its own
        // row and column.
        CompletionService<EasyExcelReportBuilder.ImageCell> completionService = new ExecutorCompletionService<>(executor);
        /* ---------- Build table structure (IN-MEMORY) ---------- */
        int taskCount = 0;
        // Index 0 holds the header row, so data row `i` sits at index `i + 1`.
        List<List<PdfPCell>> rowBuffer = new ArrayList<>();

        // Header
        List<PdfPCell> headerRow = new ArrayList<>();
        for (String h : headers) {
            PdfPCell cell = new PdfPCell(new Phrase(h));
            cell.setBackgroundColor(Color.LIGHT_GRAY);
            headerRow.add(cell);
        }
        rowBuffer.add(headerRow);

        // Data rows
        for (int rowIndex = 0; rowIndex < rows.size(); rowIndex++) {
            List<Object> row = rows.get(rowIndex);
            List<PdfPCell> currentRowCells = new ArrayList<>();

            for (int colIndex = 0; colIndex < this.columnCount; colIndex++) {
                Object val = row.get(colIndex);

                // An empty placeholder keeps the column position; it stays in the table if the
                // image is missing, fails or times out.
                if (val instanceof FetchImageDto fetchImageDtoVal && fetchImageDtoVal.isItHasImageData()) {
                    // Placeholder
                    currentRowCells.add(new PdfPCell(new Phrase("")));

                    // Shifted by one past the header row, so `rowIndex` 0 targets `rowBuffer`
                    // index 1.
                    int finalRow = rowIndex + 1;
                    int finalCol = colIndex;

                    completionService.submit(() -> {
                        try {
                            byte[] imgBytes = imageExtractionService.loadImageFromLocalDirectory(fetchImageDtoVal.getPath(), fetchImageDtoVal.getSecondPath());
                            // Returns null for missing or empty bytes and after a logged
                            // exception, and a null result leaves the placeholder in place.
                            return (imgBytes != null && imgBytes.length > 0)
                                    ? new EasyExcelReportBuilder.ImageCell(finalRow, finalCol, imgBytes)
                                    : null;
                        } catch (Exception e) {
                            LOG.warn("Image load failed: row {}, col {}: {}",
                                    finalRow, finalCol, e.getMessage());
                            return null;
                        }
                    });
                    // Must equal the number of submitted tasks, because the loop below calls
                    // poll() exactly this many times.
                    taskCount++;
                } else if (val instanceof IdentityDTO identityDTO) {
                    // Link text is the id and the link target is the value.
                    Anchor link = new Anchor(identityDTO.getId());
                    link.setReference(identityDTO.getValue());
                    currentRowCells.add(new PdfPCell(link));
                } else if (val != null && isValidURL(val.toString())) {
                    Anchor link = new Anchor(val.toString());
                    link.setReference(val.toString());
                    currentRowCells.add(new PdfPCell(link));
                } else if (val instanceof PackageScanTime packageScanTimeVal) {
                    // Formats the epoch millis at the stored offset; for example, 0 ms at +02:00
                    // gives "1970-01-01 02:00:00".
                    DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
                    Instant instant = Instant.ofEpochMilli(packageScanTimeVal.epochMillis());
                    OffsetDateTime odt = instant.atOffset(packageScanTimeVal.offset());
                    String timeStamp = dtf.format(odt);
                    currentRowCells.add(new PdfPCell(new Phrase(timeStamp)));
                } else {
                    // Null values print as "-".
                    String text = val != null ? val.toString() : "-";
                    currentRowCells.add(new PdfPCell(new Phrase(text)));
                }
            }
            rowBuffer.add(currentRowCells);
        }
        // A null or zero wait defaults to 5 seconds.
        if (ObjectUtils.isEmpty(processImgWaitDuration) || processImgWaitDuration == 0) {
            processImgWaitDuration = 5;
        }
        // Each `poll` waits up to the duration for the next finished task. A null future means
        // none finished in that window: it is logged as a timeout and the loop goes on, so the
        // total wait can reach `taskCount` times the duration. The `get` that follows returns at
        // once, because the future is already done.
        for (int i = 0; i < taskCount; i++) {
            try {
                Future<EasyExcelReportBuilder.ImageCell> future = completionService.poll(processImgWaitDuration, TimeUnit.SECONDS);
                if (future == null) {
                    throw new TimeoutException("no image loaded within " + processImgWaitDuration + " s");
                }
                EasyExcelReportBuilder.ImageCell imgCell = future.get(processImgWaitDuration, TimeUnit.SECONDS);

                if (imgCell != null) {
                    Image img = Image.getInstance(imgCell.image);
                    // Fits within 60×60 points keeping the aspect ratio, and the `true` flag fits
                    // the image to the cell.
                    img.scaleToFit(60, 60);

                    PdfPCell imageCell = new PdfPCell(img, true);

                    // ✅ Replace placeholder cell with image
                    rowBuffer.get(imgCell.row).set(imgCell.col, imageCell);
                }

            } catch (TimeoutException te) {
                LOG.error("Image loading timed out: {}", te.getMessage());
            } catch (Exception e) {
                LOG.error("Image processing failed: {}", e.getMessage());
            }
        }
        // Stops new submissions; tasks already submitted still run to completion on the pool
        // threads.
        executor.shutdown();
        currentTable = new PdfPTable(this.columnCount);
        currentTable.setWidthPercentage(100);
        // Cells are added row by row and `PdfPTable` wraps after `columnCount` cells, so every
        // buffered row must hold exactly that many cells, which the header loop and column loop
        // ensure.
        for (List<PdfPCell> row : rowBuffer) {
            for (PdfPCell cell : row) {
                currentTable.addCell(cell);
            }
        }
        document.add(currentTable);
        currentTable = null;
    }

    /**
     * Closing the document first finalizes the PDF through the writer. Both fields are nulled so a
     * repeated call does nothing, and close errors are logged rather than thrown.
     */
    public void finish() {
        try {
            if (document != null) {
                document.close();
                document = null;
            }
            if (writer != null) {
                writer.close();
                writer = null;
            }
        } catch (Exception e) {
            LOG.error("Error while closing PDF", e);
        }
    }

    // ---------- Helpers ----------

    private byte[] loadImage(String path, String fallback, boolean isUrl) {
        try (InputStream is = isUrl
                ? new URL(path).openStream()
                : new FileInputStream(path)) {
            return IOUtils.toByteArray(is);
        } catch (Exception e) {
            try (InputStream is = isUrl
                    ? new URL(fallback).openStream()
                    : new FileInputStream(fallback)) {
                return IOUtils.toByteArray(is);
            } catch (Exception ex) {
                return null;
            }
        }
    }

    private boolean isValidURL(String urlStr) {
        try {
            URI uri = URI.create(urlStr);
            uri.toURL();
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
