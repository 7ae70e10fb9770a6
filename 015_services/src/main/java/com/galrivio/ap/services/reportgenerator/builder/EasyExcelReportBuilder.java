/*
 * Builds an .xlsx report in two passes. First, EasyExcel streams rows to the file: title,
 * description, blank gaps, and a table whose cells are converted by value type into text, number
 * or hyperlink cells, while image bytes for FetchImageDto cells load on a thread pool and are kept
 * as ImageCell entries carrying their zero-based row and column. Second, after finish() has closed
 * the writer, insertImages reopens the file with Apache POI, anchors each image over its recorded
 * cell and rewrites the file. Calls must run in the order start, then the add, rowGap and table
 * methods, then finish, then insertImages.
 */
package com.galrivio.ap.services.reportgenerator.builder;

import com.alibaba.excel.EasyExcel;
import com.alibaba.excel.ExcelWriter;
import com.alibaba.excel.enums.CellDataTypeEnum;
import com.alibaba.excel.metadata.data.HyperlinkData;
import com.alibaba.excel.metadata.data.WriteCellData;
import com.alibaba.excel.write.metadata.WriteSheet;
import com.galrivio.ap.services.geolocation.dto.IdentityDTO;
import com.galrivio.ap.services.reportgenerator.dto.FetchImageDto;
import com.galrivio.ap.services.reportgenerator.service.ImageExtractionService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.URI;
import java.net.URL;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.io.IOUtils;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.ObjectUtils;

public class EasyExcelReportBuilder {
    public static final Logger LOG = LoggerFactory.getLogger(EasyExcelReportBuilder.class);
    private ExcelWriter writer;
    private WriteSheet sheet;
    /**
     * Zero-based index of the next sheet row. Every write method adds the number of rows it wrote,
     * so image positions computed from it line up with the rows EasyExcel has written.
     */
    private int rowCursor = 0;
    /**
     * Collects images across every table written since the last two-argument start; insertImages
     * reads this list.
     */
    private final List<ImageCell> images = new ArrayList<>();
    private String filePath;
    private final ImageExtractionService imageExtractionService;


    public EasyExcelReportBuilder(ImageExtractionService imageExtractionService) {
        this.imageExtractionService = imageExtractionService;
    }

    /**
     * Unlike the two-argument overload, this neither creates missing directories nor resets
     * rowCursor and images, so reusing a builder through it keeps the previous cursor and
     * collected images.
     */
    public void start(String filePath) {
        this.filePath = filePath;
        writer = EasyExcel.write(new File(filePath)).build();
        sheet = EasyExcel.writerSheet("Report").build();
    }

    public void start(String folderPath, String fileName) throws IOException {
        File dir = new File(folderPath);

        // Ensure directory exists (create if missing)
        if (!dir.exists()) {
            boolean created = dir.mkdirs();
            // mkdirs returns false when the directory cannot be created, and that is turned into
            // an IOException before any writer is opened.
            if (!created) {
                throw new IOException("Failed to create directory: " + dir.getAbsolutePath());
            }
        }

        File file = new File(dir, fileName);
        this.filePath = file.getAbsolutePath();

        // Start Excel writer
        writer = EasyExcel.write(file).build();
        sheet = EasyExcel.writerSheet("Report").build();
        // Reset cursors when (re)starting
        rowCursor = 0;
        images.clear();
    }

    /**
     * The null check makes finish() a no-op when start was never called.
     */
    public void finish() {
        if (writer != null) {
            writer.finish();
        }
    }

    /**
     * Writes a one-cell row in column A; addDescription does the same with its text.
     */
    public void addTitle(String title) {
        writer.write(Collections.singletonList(Collections.singletonList(title)), sheet);
        rowCursor += 1;
    }

    public void addDescription(String desc) {
        writer.write(Collections.singletonList(Collections.singletonList(desc)), sheet);
        rowCursor += 1;
    }

    /**
     * A count of zero or less writes nothing and leaves rowCursor unchanged.
     */
    public void rowGap(int count) {
        for (int i = 0; i < count; i++) {
            writer.write(Collections.singletonList(Collections.singletonList("")), sheet);
            rowCursor += 1;
        }
    }

    /**
     * Writes the header row, converts every data row, writes all data rows in one call, and only
     * then waits for image loads, so slow images never delay the sheet rows. Type checks run in
     * order: image DTO, IdentityDTO, URL-like text, PackageScanTime, Number, then plain text.
     */
    public void createTableWithImageLink(List<String> headers, List<List<Object>> rows,
                                         Integer processImgWaitDuration) {
        // Write headers
        writer.write(Collections.singletonList(new ArrayList<>(headers)), sheet);
        rowCursor += 1;

        List<List<WriteCellData<?>>> processedRows = new ArrayList<>(rows.size());

        // Pool size example: 8 processors and 120 rows give 16 threads; 20 processors and 60 rows
        // give 40, which is capped at 30; with 50 rows or fewer the processor count is used, also
        // capped at 30.
        int availableProcessor = Runtime.getRuntime().availableProcessors();
        if (rows != null && !rows.isEmpty() && rows.size() > 50) {
            availableProcessor = 2 * availableProcessor;
        }
        if (availableProcessor > 30) {
            availableProcessor = 30;
        }
        ExecutorService executor =
                Executors.newFixedThreadPool(availableProcessor); // for parallelism
        CompletionService<ImageCell> completionService = new ExecutorCompletionService<>(executor);
        int taskCount = 0;
        for (int r = 0; r < rows.size(); r++) {
            List<Object> rowData = rows.get(r);
            List<WriteCellData<?>> processedRow = new ArrayList<>(rowData.size());

            for (int c = 0; c < rowData.size(); c++) {
                Object value = rowData.get(c);
                if (value instanceof FetchImageDto dto) {

                    if (dto.isItHasImageData()) {
                        // rowCursor already counts the header row; after a title, one gap and the
                        // header it is 3, so the first data row (r = 0) becomes sheet row 3, the
                        // fourth row.
                        final int finalRow = rowCursor + r;
                        final int finalCol = c;

                        // An empty placeholder keeps the column positions of the row intact, so
                        // the picture is later drawn over a blank cell.
                        processedRow.add(new WriteCellData<>(""));

                        completionService.submit(
                                () -> {
                                    try {
                                        byte[] img = imageExtractionService.loadImageFromLocalDirectory(dto.getPath(), dto.getSecondPath());
                                        if (img != null && img.length > 0) {
                                            return new ImageCell(finalRow, finalCol, img);
                                        }
                                    } catch (Exception e) {
                                        LOG.debug("Failed to load image at : {}", e.getMessage());
                                    }
                                    // Missing or empty image data and any load failure all yield
                                    // null, which the collection loop skips, leaving the
                                    // placeholder blank.
                                    return null;
                                });

                        taskCount++;

                    } else {
                        processedRow.add(new WriteCellData<>("No Image Found"));
                    }
                } else if (value instanceof IdentityDTO dto) {
                    processedRow.add(createHyperLinkCell(dto.getId(), dto.getValue()));

                } else if (value != null && isValidURL(value.toString())) {
                    // A value whose text parses as an absolute URL becomes a link whose text and
                    // address are the same string.
                    processedRow.add(createHyperLinkCell(value.toString(), value.toString()));

                } else if (value instanceof PackageScanTime scanTime) {
                    DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
                    // The time is formatted at the scan's own offset: epochMillis 0 with offset
                    // +02:00 gives "1970-01-01 02:00:00".
                    OffsetDateTime dateTime = Instant.ofEpochMilli(scanTime.epochMillis()).atOffset(scanTime.offset());
                    String formatted = formatter.format(dateTime);

                    processedRow.add(new WriteCellData<>(formatted));

                } else if (value instanceof Number) {
                    processedRow.add(createNumberCellDataSafely(value));
                } else {
                    // Null values appear as "-".
                    processedRow.add(new WriteCellData<>(value != null ? value.toString() : "-"));
                }
            }
            processedRows.add(processedRow);
        }
        // Write data rows
        writer.write(processedRows, sheet);

        // ObjectUtils.isEmpty is true for null, so null or 0 falls back to 5 seconds; the
        // short-circuit keeps null from being unboxed in the comparison.
        if (ObjectUtils.isEmpty(processImgWaitDuration) || processImgWaitDuration == 0) {
            processImgWaitDuration = 5;
        }

        // Collect loaded images in completion order
        for (int i = 0; i < taskCount; i++) {
            try {
                Future<ImageCell> future = completionService.poll(processImgWaitDuration, TimeUnit.SECONDS);
                if (future == null) {
                    throw new TimeoutException("no image loaded within " + processImgWaitDuration + " s");
                }
                // A future returned by poll has already completed, so get returns at once with its
                // result or its exception.
                ImageCell cell = future.get(processImgWaitDuration, TimeUnit.SECONDS);
                if (cell != null) {
                    images.add(cell);
                }
            } catch (TimeoutException te) {
                LOG.error("Image loading timed out {}", te.getMessage());
            } catch (Exception e) {
                LOG.error("Image processing error: {}", e.getMessage());
            }
        }

        // shutdown lets loads that are still running finish, but their results are no longer
        // collected.
        executor.shutdown(); // cleanup
        rowCursor += rows.size();
    }


    /**
     * XSSFWorkbook loads the whole file from the stream into memory, and the workbook is then
     * written back over the same path. Sheet 0 is the single "Report" sheet that start created;
     * every image is added with the PNG picture type and anchored so it spans exactly one cell.
     */
    public void insertImages() throws IOException {
        try (FileInputStream fis = new FileInputStream(filePath);
             Workbook workbook = new XSSFWorkbook(fis)) {

            Sheet sheetData = workbook.getSheetAt(0);
            Drawing<?> drawing = sheetData.createDrawingPatriarch();
            CreationHelper helper = workbook.getCreationHelper();

            for (ImageCell img : images) {
                if (img.image == null || img.image.length == 0) continue;

                int pictureIdx = workbook.addPicture(img.image, Workbook.PICTURE_TYPE_PNG);
                ClientAnchor anchor = helper.createClientAnchor();
                anchor.setCol1(img.col);
                anchor.setCol2(img.col + 1);
                anchor.setRow1(img.row);
                anchor.setRow2(img.row + 1);

                drawing.createPicture(anchor, pictureIdx);
            }

            try (FileOutputStream fos = new FileOutputStream(filePath)) {
                workbook.write(fos);
            }
        }
    }


    /**
     * Tries path first and, on any IOException including a malformed URL, falls back to
     * fullImagePath; if both fail it returns an empty array instead of throwing.
     */
    public byte[] loadImage(String path, String fullImagePath, boolean isUrl) throws IOException {
        try (InputStream is = isUrl ? new URL(path).openStream() : new FileInputStream(path)) {
            return IOUtils.toByteArray(is);
        } catch (IOException e) {
            LOG.debug("Unable to load ThumbImage {}", e.getMessage());
            try (InputStream is = isUrl ? new URL(fullImagePath).openStream() : new FileInputStream(fullImagePath)) {
                return IOUtils.toByteArray(is);
            } catch (IOException ex) {
                LOG.debug("Unable to load FullImage {} ", ex.getMessage());
                return new byte[0];
            }
        }
    }

    /**
     * Returns the live list, not a copy, so changes a caller makes to it affect what insertImages
     * draws.
     */
    public List<ImageCell> getImages() {
        return images;
    }

    /**
     * row and col are zero-based sheet coordinates, used as they are for the POI anchor.
     */
    public static class ImageCell {
        int row, col;
        byte[] image;

        ImageCell(int row, int col, byte[] image) {
            this.row = row;
            this.col = col;
            this.image = image;
        }
    }

    /**
     * A numeric column text becomes a numeric cell through the BigDecimal of its toString;
     * anything else is stored as text. The address is always set with the URL hyperlink type.
     */
    private WriteCellData<Object> createHyperLinkCell(Object columnText, String url) {
        WriteCellData<Object> hyperlinkCell = new WriteCellData<>();

        if (columnText instanceof Number) {
            hyperlinkCell.setType(CellDataTypeEnum.NUMBER);
            hyperlinkCell.setNumberValue(new BigDecimal(columnText.toString()
                    .trim()));
        } else {
            hyperlinkCell.setType(CellDataTypeEnum.STRING);
            hyperlinkCell.setStringValue(columnText.toString());
        }

        HyperlinkData hyperlinkData = new HyperlinkData();
        hyperlinkData.setAddress(url);
        hyperlinkData.setHyperlinkType(HyperlinkData.HyperlinkType.URL);

        hyperlinkCell.setHyperlinkData(hyperlinkData);
        return hyperlinkCell;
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

    /**
     * Values whose text BigDecimal cannot parse fall back to a text cell: Double.NaN becomes the
     * string "NaN".
     */
    private WriteCellData<Object> createNumberCellDataSafely(Object value) {
        try {
            WriteCellData<Object> cellData = new WriteCellData<>();
            cellData.setType(CellDataTypeEnum.NUMBER);
            cellData.setNumberValue(new BigDecimal(value.toString()
                    .trim()));
            return cellData;
        } catch (Exception e) {
            return new WriteCellData<>(value != null ? value.toString() : "-");
        }
    }
}
