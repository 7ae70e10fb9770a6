/*
 * Turns objects into gzip-compressed JSON bytes and back, using one static Jackson ObjectMapper.
 * Both compressors skip compression when the serialized JSON is smaller than a caller-given byte
 * threshold. The first buffers the whole JSON and copies it into gzip in 2048-byte chunks. The
 * second counts the JSON bytes first and then serializes a second time straight into gzip. The
 * decompressors gunzip and parse the JSON into a generic Object, such as maps, lists, strings or
 * numbers. Failures are logged and signalled through the return value rather than thrown.
 */
package com.galrivio.ap.zip;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.io.output.CountingOutputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ObjectZipUtils {
    private static final Logger LOG = LoggerFactory.getLogger(ObjectZipUtils.class);

    /**
     * Shared by every instance and call, and never reconfigured here.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper();
    /**
     * Chunk size for the copy loops in compressObject and decompressData.
     */
    private static final int READ_WRITE_BUFFER_SIZE = 2048;

    /**
     * Returns a one-byte array when serialization fails, and null when writing to gzip fails;
     * otherwise the result follows the threshold below.
     */
    public byte[] compressObject(Object responseObj, int minSizeForCompression) {
        long startTime = System.nanoTime();

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] compressedData = null;
        String responseString = null;


        try {
            responseString = objectMapper.writeValueAsString(responseObj);
        } catch (IOException e) {
            LOG.error("Error while writing object as string {}", e.getMessage());
            return new byte[1];
        }

        if (responseString != null) {
            // The threshold is compared with the UTF-8 byte count, not the character count; for
            // example, "é" counts as two bytes.
            byte[] data = responseString.getBytes(StandardCharsets.UTF_8);
            try (InputStream inStream = new ByteArrayInputStream(data);
                 GZIPOutputStream gzip = new GZIPOutputStream(out)) {

                // Data below the threshold is not compressed and null is returned
                if (data.length >= minSizeForCompression) {
                    byte[] buffer = new byte[READ_WRITE_BUFFER_SIZE];
                    int len;
                    while ((len = inStream.read(buffer)) != -1) {
                        gzip.write(buffer, 0, len);
                    }
                    // finish writes the remaining deflate data and the gzip trailer now. The try
                    // block closes gzip only after toByteArray has already been read, so without
                    // this call the bytes could not be decompressed.
                    gzip.finish();

                    compressedData = out.toByteArray();

                    long finishTime = System.nanoTime();
                    long duration = TimeUnit.NANOSECONDS.toMillis(finishTime - startTime);

                    // The duration includes serialization, because startTime is taken before
                    // writeValueAsString.
                    LOG.info("minSizeForCompression is {} bytes, the object of size {} bytes compressed to a size of {} bytes, in {} ms", minSizeForCompression, data.length, compressedData.length, duration);
                }
            } catch (IOException e) {
                LOG.error("Error while compressing Object {}", e.getMessage());
            }
        } else {
            return new byte[1];
        }

        return compressedData;
    }

    /**
     * Returns null in three cases: the JSON is below the threshold, serialization fails, or
     * compression fails. A threshold of 0 or less always compresses.
     */
    public byte[] compressObjectV2(Object responseObj, int minSizeForCompression) {
        long startTime = System.nanoTime();
        ByteArrayOutputStream measureStream = new ByteArrayOutputStream();
        long originalSize;
        // The first serialization only measures the size; the bytes collected in measureStream are
        // not read again.
        try (CountingOutputStream counting = new CountingOutputStream(measureStream)) {
            objectMapper.writeValue(counting, responseObj);
            originalSize = counting.getByteCount();

            // Equal sizes are compressed: with originalSize 1024 and minSize 1024, the code goes
            // on to gzip.
            if (originalSize < minSizeForCompression) {
                LOG.debug("Compression skipped: originalSize={} bytes (< minSize={})",
                        originalSize, minSizeForCompression);
                return null;
            }
        } catch (IOException e) {
            LOG.error("Serialization (size check) failed", e);
            return null;
        }

        // The initial capacity guesses a one-third ratio, and the buffer grows if the output is
        // larger. Math.min clamps the value before the int cast; for example, 9000 bytes gives a
        // capacity of 3000.
        ByteArrayOutputStream compressedStream =
                new ByteArrayOutputStream((int) Math.min(originalSize / 3, Integer.MAX_VALUE));
        // The gzip stream is closed, and therefore finished, before toByteArray below reads the
        // buffer.
        try (GZIPOutputStream gzip = new GZIPOutputStream(compressedStream)) {
            objectMapper.writeValue(gzip, responseObj);
        } catch (IOException e) {
            LOG.error("Compression failed", e);
            return null;
        }

        byte[] compressedData = compressedStream.toByteArray();
        long durationMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startTime);
        // The guard avoids dividing by zero, which can only happen when the threshold lets empty
        // output through. For example, 3000 compressed bytes from 9000 give 0.333.
        double ratio = originalSize > 0 ? (double) compressedData.length / originalSize : 0;

        LOG.debug("Compression completed: original={} bytes, compressed={} bytes, ratio={}, time={} ms",
                originalSize, compressedData.length, String.format("%.3f", ratio), durationMs);

        return compressedData;
    }


    /**
     * Returns null on any IOException, including input that is not gzip and text that is not valid
     * JSON.
     */
    public Object decompressData(byte[] data) {
        long startTime = System.nanoTime();
        Object decompressedObject = null;

        try (InputStream inStream = new GZIPInputStream(new ByteArrayInputStream(data));
             ByteArrayOutputStream out = new ByteArrayOutputStream()) {

            byte[] buffer = new byte[READ_WRITE_BUFFER_SIZE];
            int len;
            while ((len = inStream.read(buffer)) > 0) {
                out.write(buffer, 0, len);
            }
            // The whole decompressed text is held in memory as a String before parsing starts.
            String uncompressedStr = out.toString(StandardCharsets.UTF_8);
            decompressedObject = objectMapper.readValue(uncompressedStr, Object.class);

            long finishTime = System.nanoTime();
            long duration = TimeUnit.NANOSECONDS.toMillis(finishTime - startTime);

            // The decompressed size is read from out while it is still open inside the try block.
            LOG.info("Decompressed object of size {} bytes to size {} bytes in {}ms", data.length, out.toByteArray().length, duration);

        } catch (IOException e) {
            LOG.error("Error while decompression: {}", e.getMessage());
        }

        return decompressedObject;
    }

    /**
     * Streams the gunzipped bytes straight into the parser without an intermediate buffer. Returns
     * null on failure, and the log omits the decompressed size.
     */
    public Object decompressDataV2(byte[] data) {
        long startTime = System.nanoTime();

        try (InputStream gzip = new GZIPInputStream(new ByteArrayInputStream(data))) {
            Object result = objectMapper.readValue(gzip, Object.class);

            long durationMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startTime);
            LOG.debug("Decompressed object: compressed={} bytes, time={} ms", data.length, durationMs);
            return result;
        } catch (IOException e) {
            LOG.error("Decompression failed", e);
            return null;
        }
    }

}
