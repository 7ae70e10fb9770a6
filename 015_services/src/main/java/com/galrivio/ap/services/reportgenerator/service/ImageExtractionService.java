/*
 * Queues image file names parsed from media URLs, downloads them in batches from each remote
 * endpoint, and stores them, compressed when large, in a local directory for later reads.
 * addImageUrl records missing names per endpoint in IMAGES_BY_END_POINT. startExtractionAsync
 * registers one extraction per request id in EXTRACTION_TASKS; its root task drains the queue into
 * batches, POSTs each batch on its own thread pool, and unpacks the returned ZIPs into the
 * directory. startAndWaitForExtraction wraps this with a counter gate
 * (tryStartReport/finishReport) and blocks until it ends, while a scheduled job reruns the shared
 * "system-batching" extraction. REPORT_PROGRESS_MAP holds per-request counters read by
 * getReportProgress, and getImageForUI and loadImageFromLocalDirectory serve cached files with
 * remote fallbacks.
 */
package com.galrivio.ap.services.reportgenerator.service;

import com.galrivio.ap.services.reportgenerator.builder.ExtractionContext;
import com.galrivio.ap.services.reportgenerator.builder.MediaEndpoint;
import com.galrivio.ap.services.reportgenerator.builder.ReportRequestProgress;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.FileTime;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestOperations;
import org.springframework.web.client.RestTemplate;

@Service
public class ImageExtractionService {

    private static final Logger LOGGER = LoggerFactory.getLogger(ImageExtractionService.class);
    /**
     * Set through the autowired setter; when it stays null, getRestClient builds a fresh
     * RestTemplate on every call instead.
     */
    private RestOperations restClient;
    /**
     * Request id shared by the scheduled job, processImageBatchForUI and getImageForUI;
     * startExtractionAsync drops a finished context for this id only, so the shared batch can run
     * again.
     */
    private static final String IMAGE_BATCH_EXECUTION_FOR_UI = "system-batching";
    /**
     * Payloads below 204800 bytes are stored exactly as received; at or above it compressImage
     * decodes and re-encodes them as JPEG.
     */
    private static final int MIN_COMPRESSION_SIZE_BYTES = 200 * 1024; //200Kb
    /**
     * Pixel budget for decodeAndResizeImage; larger images are read with source subsampling so the
     * decoded image stays near this size.
     */
    private static final int MAX_TOTAL_PIXELS = 1_200_000;

    /**
     * Relative default, so the directory resolves against the process working directory; every
     * path in this service is built from this value.
     */
    @Value("${report.images.dir:report-images}")
    public String reportImagesDir;

    /**
     * Batch size for bulk POSTs; with the default 100, 250 queued names for one endpoint become
     * three requests of 100, 100 and 50 names.
     */
    @Value("${report.images.max-files-per-request:100}")
    private int maxFilesPerRequest;

    /**
     * Upper bound on runningCount in tryStartReport; with the default 1, a second distinct request
     * id is refused while another holds the slot.
     */
    @Value("${report.images.max-parallel-extractions:1}")
    private int maxParallelExtractions;

    /**
     * Sizes both msApiExecutor and each extraction's own child pool, so it bounds concurrent bulk
     * POSTs per extraction and concurrent single-image fetches.
     */
    @Value("${report.images.max-ms-bulk-api-calls:10}")
    private int maxParallelMSApiCalls;

    /**
     * Gates the scheduled batch job and the queue-and-wait step in getImageForUI; when false,
     * getImageForUI goes from local files straight to the remote fetch.
     */
    @Value("${enable.bulk-api-processing:false}")
    private boolean enableBulkApiProcessing;

    /**
     * Gates only the final remote fetch in loadImageFromLocalDirectory.
     */
    @Value("${enable.fallback-image-api:false}")
    private boolean enableFallbackImageApi;

    @Autowired
    private void setRestClient(RestOperations restClient) {
        this.restClient = restClient;
    }

    /**
     * Returning a new RestTemplate here lets the service work when no RestOperations bean was
     * injected.
     */
    private RestOperations getRestClient() {
        return (restClient == null) ? new RestTemplate() : restClient;
    }

    /**
     * One context per request id, holding the root future and the child executor. Entries stay
     * after completion until cancelExtractionTask or cleanup removes them, except that the batch
     * id's finished entry is replaced on its next start; while an entry exists,
     * startExtractionAsync for that id starts nothing new.
     */
    private final ConcurrentMap<String, ExtractionContext> EXTRACTION_TASKS = new ConcurrentHashMap<>();

    /**
     * RUNNING_REPORTS and runningCount move together: runningCount is raised only when an id is
     * added and lowered only when finishReport removes one.
     */
    private final Set<String> RUNNING_REPORTS = ConcurrentHashMap.newKeySet();
    private final AtomicInteger runningCount = new AtomicInteger(0);

    /**
     * Pending thumbnail names per endpoint; the values are concurrent key sets, so request threads
     * can add names while an extraction removes whole entries.
     */
    private final Map<MediaEndpoint, Set<String>> IMAGES_BY_END_POINT = new ConcurrentHashMap<>();
    /**
     * Progress per request id; getReportProgress creates entries lazily, and extractImages
     * replaces an entry only if one already exists.
     */
    private final ConcurrentMap<String, ReportRequestProgress> REPORT_PROGRESS_MAP = new ConcurrentHashMap<>();
    /**
     * Root extraction tasks run here, so at most ten extractions execute at once and further ones
     * wait in the pool's queue.
     */
    private final ExecutorService imageExtractionExecutor = Executors.newFixedThreadPool(10);

    /**
     * Created in init once maxParallelMSApiCalls is validated; only callMSApi submits to it, which
     * bounds concurrent single-image GETs.
     */
    private ExecutorService msApiExecutor;

    @PostConstruct
    public void init() {
        // Runs after property injection; a zero or negative limit would make tryStartReport refuse
        // every request, so it is reset to 1 with an error log.
        if (maxParallelExtractions <= 0) {
            LOGGER.error(
                    "report.images.max-parallel-extractions must be > 0, but was {}",
                    maxParallelExtractions
            );
            maxParallelExtractions = 1;
        }

        if (maxParallelMSApiCalls <= 0) {
            LOGGER.error(
                    "report.images.max-ms-bulk-api-calls must be > 0, but was {}",
                    maxParallelMSApiCalls
            );
            // Resetting to 10 matters because Executors.newFixedThreadPool throws
            // IllegalArgumentException for a size of zero or less, both here and in
            // startExtractionAsync.
            maxParallelMSApiCalls = 10;
        }

        msApiExecutor = Executors.newFixedThreadPool(maxParallelMSApiCalls);
    }

    /**
     * Returns the internal image-by-endpoint map.
     * <p>
     * The returned map is backed directly by the service state and must not be modified.
     * <p>
     * Primarily intended for inspection, debugging, or monitoring purposes.
     *
     * @return the mapping of {@link MediaEndpoint} to their associated image filenames
     */
    public Map<MediaEndpoint, Set<String>> getImageFilenamesByEndpoint() {
        return IMAGES_BY_END_POINT;
    }

    /**
     * Returns all image filenames associated with the specified endpoint.
     * <p>
     * If the endpoint does not exist in the internal mapping, an empty immutable
     * set is returned to avoid {@code null} handling by the caller.
     *
     * @param endpoint  the media endpoint whose image filenames are requested
     * @return set of image filenames for the given endpoint, or an empty set if none exist
     */
    public Set<String> getImageFilenames(MediaEndpoint endpoint) {
        // Returns the live set from the map, not a copy, so the caller sees names added or drained
        // afterwards.
        return IMAGES_BY_END_POINT.getOrDefault(endpoint, Set.of());
    }

    /**
     * Removes and returns all image filenames associated with the specified endpoint.
     * <p>
     * This operation is atomic with respect to the endpoint entry: the endpoint
     * is removed from the internal map and its associated filenames are returned.
     * If the endpoint does not exist or the endpoint is {@code null}, an empty
     * immutable set is returned.
     * <p>
     * The method is thread-safe.
     *
     * @param endpoint  media endpoint whose associated filenames must be removed
     * @return the set of image filenames that were associated with the
     *         endpoint, or an empty set if no entry existed
     */
    public Set<String> removeByEndpoint(MediaEndpoint endpoint) {
        // ConcurrentHashMap rejects null keys with a NullPointerException, hence the early empty
        // result.
        if (endpoint == null) return Set.of();
        Set<String> removed = IMAGES_BY_END_POINT.remove(endpoint);
        return removed != null ? removed : Set.of();
    }

    /**
     * Clears all image filename entries from the internal image-by-endpoint mapping.
     *
     * <p>After this method completes, the map will contain no endpoint keys and
     * no associated filenames.
     *
     * <p>This operation is thread-safe.
     */
    public void clear() {
        IMAGES_BY_END_POINT.clear();
    }

    /**
     * Checks whether the given {@code requestId} already has an active extraction
     * context, indicating that a previous extraction was started for this request.
     *
     * @param requestId the request identifier to check
     * @return {@code true} if an extraction context exists for the request,
     *         {@code false} otherwise
     */
    public boolean isRevisedSearch(String requestId) {
        // Stays true after an extraction finishes, because contexts are kept until
        // cancelExtractionTask or cleanup removes them.
        return EXTRACTION_TASKS.containsKey(requestId);
    }

    /**
     * Reserves a slot with a compare-and-set loop: read the count, give up if it has reached
     * maxParallelExtractions, otherwise try to raise it by one and retry if another thread changed
     * it first. With a limit of 2 and two threads both reading 1, one CAS 1→2 wins and the other
     * rereads 2 and returns false.
     */
    public boolean tryStartReport(String requestId) {
        if (StringUtils.isBlank(requestId)) {
            return false;
        }

        // If it's a revised request for an already running report, allow it
        if (RUNNING_REPORTS.contains(requestId)) {
            // An id that already holds a slot is let through without raising the count, so
            // finishReport later releases exactly one slot for it.
            return true;
        }

        // Check against max limit
        int current;
        do {
            current = runningCount.get();
            if (current >= maxParallelExtractions) {
                return false;
            }
        } while (!runningCount.compareAndSet(current, current + 1));

        // The id is added only after the count was raised, so finishReport finds it and gives the
        // slot back.
        RUNNING_REPORTS.add(requestId);
        return true;
    }

    public void finishReport(String requestId) {
        // Decrements only when the id was actually present, so repeated calls or calls for ids
        // that never got a slot cannot push the count below the real number of holders.
        if (RUNNING_REPORTS.remove(requestId)) {
            runningCount.decrementAndGet();
        }
    }

    @PreDestroy
    public void shutdown() {
        // shutdown lets queued and running tasks finish and does not wait for them; per-extraction
        // child pools are shut down by their own completion handlers.
        imageExtractionExecutor.shutdown();
        msApiExecutor.shutdown();
    }

    /**
     * fixedDelay counts two seconds from the end of each run; since startExtractionAsync returns
     * at once and starts nothing while the batch context is unfinished, this polls the queue
     * roughly every two seconds.
     */
    @Scheduled(fixedDelay = 2000)
    public void runBatchImageExtraction() {
        if (!enableBulkApiProcessing) {
            return;
        }

        try {
            startExtractionAsync(IMAGE_BATCH_EXECUTION_FOR_UI);
        } catch (Exception ex) {
            LOGGER.error("Scheduled image extraction failed", ex);
        }
    }

    public void addImageUrl(String imageUrl) {
        if (StringUtils.isBlank(imageUrl)) {
            return;
        }
        // Parse the actual MS service url to various components like protocol, IP, Port, username and imageFileName
        final String[] pathParts = parseMediaUrl(imageUrl);
        final String protocol = pathParts[0];   //Protocol
        final String ip = pathParts[1];         //IP
        final String port = pathParts[2];       //Port
        final String username = pathParts[3];   //username
        final String fileName = pathParts[4];   //thumbnail imageFileName

        final Path imageFilePath = Paths.get(reportImagesDir, fileName);
        // Example: for "pic_3.jpg" this is "pic.jpg"; if either file already exists locally,
        // nothing is queued.
        final Path fullImageFilePath = Paths.get(reportImagesDir, extractFullImageFileName(fileName));

        if (!Files.isRegularFile(imageFilePath) && !Files.isRegularFile(fullImageFilePath)) {
            MediaEndpoint endpoint = new MediaEndpoint(protocol, ip, port, username);
            // computeIfAbsent creates the set atomically for a new endpoint, and the set ignores a
            // name that is already queued.
            IMAGES_BY_END_POINT
                    .computeIfAbsent(endpoint, k -> ConcurrentHashMap.newKeySet())
                    .add(fileName);
        }
    }

    public void removeImageUrl(String imageUrl) {
        if (StringUtils.isBlank(imageUrl)) {
            return;
        }

        // Unlike addImageUrl, parse failures here are caught and logged, so removal of a malformed
        // URL is a logged no-op.
        try {
            String[] pathParts = parseMediaUrl(imageUrl);

            String protocol = pathParts[0];
            String ip = pathParts[1];
            String port = pathParts[2];
            String username = pathParts[3];
            String fileName = pathParts[4];

            MediaEndpoint endpoint = new MediaEndpoint(protocol, ip, port, username);
            Set<String> fileSet = IMAGES_BY_END_POINT.get(endpoint);

            if (fileSet == null || fileSet.isEmpty()) {
                return;
            }

            fileSet.remove(fileName);
            // Both the given name and its full-image variant (trailing "_3" dropped) are removed
            // from the endpoint's set.
            fileSet.remove(extractFullImageFileName(fileName));

            // Clean empty endpoint entry
            if (fileSet.isEmpty()) {
                // The two-argument remove deletes the entry only while it still maps to this same
                // set, so a set that another thread put in its place is left alone.
                IMAGES_BY_END_POINT.remove(endpoint, fileSet);
            }

        } catch (Exception ex) {
            LOGGER.error("Failed to remove imageUrl from queue. url={}", imageUrl, ex);
        }
    }

    public void startExtractionAsync(final String requestId) {
        if (IMAGE_BATCH_EXECUTION_FOR_UI.equals(requestId)) {
            // For the shared batch id only, a finished context is mapped to null, which removes
            // it, so the computeIfAbsent below starts a new run; an unfinished one is kept and
            // nothing new starts.
            EXTRACTION_TASKS.computeIfPresent(requestId, (id, c) -> c.getRootFuture().isDone() ? null : c);
        }

        // computeIfAbsent makes the start atomic per id: concurrent callers with the same id share
        // one context and one root task.
        EXTRACTION_TASKS.computeIfAbsent(requestId, id -> {
            LOGGER.info("Starting image extraction asynchronously. requestId={}", id);

            // Each extraction gets its own pool for bulk POSTs; it is stored in the context so
            // cancelExtractionTask can call shutdownNow on it.
            ExecutorService childExecutor =
                    Executors.newFixedThreadPool(maxParallelMSApiCalls);

            CompletableFuture<Void> rootFuture =
                    CompletableFuture.runAsync(() -> {
                                try {
                                    extractImages(
                                            id,
                                            childExecutor
                                    );
                                } catch (CancellationException ex) {
                                    LOGGER.info("Extraction cancelled. requestId={}", id);
                                    // Rethrowing completes the root future exceptionally, so
                                    // waitForExtractionIfRunning sees the failure through join.
                                    throw ex;
                                } catch (Exception ex) {
                                    LOGGER.error("Image extraction failed. requestId={}", id, ex);
                                    throw ex;
                                }
                            },
                            imageExtractionExecutor
                    ).whenComplete((r, ex) -> {
                        if (ex == null) {
                            LOGGER.info("Image extraction completed. requestId={}", id);
                        }
                        // Runs on success and failure alike, so the child pool is always shut
                        // down; executeBulkImageRequests has already called shutdown on it, and
                        // shutdownNow then also interrupts any worker still running.
                        childExecutor.shutdownNow();
                    });

            return new ExtractionContext(rootFuture, childExecutor);
        });
    }


    public void waitForExtractionIfRunning(String requestId) {

        ExtractionContext context = EXTRACTION_TASKS.get(requestId);

        if (context == null) {
            LOGGER.debug("No extraction context found. requestId={}", requestId);
            return;
        }

        CompletableFuture<Void> rootFuture = context.getRootFuture();

        if (rootFuture == null) {
            LOGGER.debug("Root future missing. requestId={}", requestId);
            return;
        }

        // Fast-path: already finished
        if (rootFuture.isDone() && !rootFuture.isCompletedExceptionally()) {
            LOGGER.debug("Image extraction already completed. requestId={}", requestId);
            return;
        }

        try {
            LOGGER.info("Waiting for image extraction to complete. requestId={}", requestId);
            rootFuture.join();
        } catch (CancellationException ex) {
            // A cancelled extraction is logged and the method returns normally, so the caller goes
            // on as if waiting had ended.
            LOGGER.warn("Image extraction was cancelled. requestId={}", requestId);

        } catch (CompletionException ex) {
            // Unwraps the CompletionException so the caller sees the extraction's own exception as
            // the cause.
            throw new IllegalStateException(
                    "Image extraction failed for requestId=" + requestId, ex.getCause());

        } catch (Exception ex) {
            // Other exceptions are logged and swallowed, so only extraction failures reach the
            // caller.
            LOGGER.error("Unexpected error while waiting for extraction. requestId={}", requestId, ex);
        }
    }


    /**
     * Runs one extraction with a concurrency slot and blocks until it ends. For a non-batch id
     * whose context remains from an earlier run, startExtractionAsync starts nothing and the wait
     * returns on the finished future.
     */
    public void startAndWaitForExtraction(String requestId) {

        if (requestId == null || requestId.isBlank()) {
            throw new IllegalArgumentException(
                    "requestId must not be null or blank");
        }

        /*
         Try to acquire a slot in the concurrency gate; without one the extraction does not start.
         The slot is released once the extraction is over.
        */
        if (!tryStartReport(requestId)) {
            throw new IllegalStateException(
                    "Too many parallel image extractions, requestId=" + requestId);
        }

        try {
            // Start image extraction asynchronously
            startExtractionAsync(requestId);

            // Block until extraction completes, fails, or is cancelled
            waitForExtractionIfRunning(requestId);
        } finally {
            // The finally block releases the slot whether waiting returned, threw
            // IllegalStateException or was interrupted by another exception.
            finishReport(requestId);
        }
    }

    /**
     * Cancels any running extraction for the given request
     * and cleans up all associated resources.
     *
     * <p>Safe to call multiple times.</p>
     */
    public void cancelAndCleanupExtraction(String requestId) {
        // Releases the slot first, then stops and unregisters the extraction, then drops its
        // progress; each step does nothing when its state is already gone, so repeated calls are
        // harmless.
        finishReport(requestId);
        cancelExtractionTask(requestId);
        REPORT_PROGRESS_MAP.remove(requestId);
    }

    private void cancelExtractionTask(String requestId) {
        if (StringUtils.isBlank(requestId)) {
            return;
        }

        ExtractionContext context = EXTRACTION_TASKS.get(requestId);

        if (context == null) {
            LOGGER.debug("No extraction context found to cancel. requestId={}", requestId);
            return;
        }

        try {
            // 1️⃣ Stop execution first (interrupts threads / queues)
            ExecutorService executor = context.getExecutor();
            if (executor != null && !executor.isShutdown()) {

                // shutdownNow interrupts workers running bulk POSTs and returns queued tasks that
                // will never start.
                List<Runnable> droppedTasks = executor.shutdownNow();

                LOGGER.debug("Executor shutdownNow invoked. requestId={}, droppedTasks={}",
                        requestId, droppedTasks.size());
            }

            // 2️⃣ Cancel child futures (stops new work early)
            List<CompletableFuture<Void>> childFutures = context.getChildFutures();

            if (childFutures != null) {
                for (CompletableFuture<Void> child : childFutures) {
                    if (child != null && !child.isDone()) {
                        // For a CompletableFuture, cancel completes the future with a
                        // CancellationException; the true argument does not interrupt a running
                        // thread, which is why shutdownNow runs first.
                        child.cancel(true);
                    }
                }
            }

            // 3️⃣ Cancel root future (aggregates state)
            CompletableFuture<Void> rootFuture = context.getRootFuture();

            boolean cancelled = false;

            if (rootFuture != null && !rootFuture.isDone()) {
                // cancel returns false if the future completed in the meantime, which decides the
                // log message below.
                cancelled = rootFuture.cancel(true);
            }

            if (cancelled) {
                LOGGER.info("Image extraction cancelled successfully. requestId={}", requestId);
            } else {
                LOGGER.info("Image extraction already completed or stopping. requestId={}", requestId);
            }

        } catch (Exception ex) {
            LOGGER.error("Error while cancelling extraction. requestId={}", requestId, ex);

        } finally {
            // 4️⃣ Always remove context to free memory
            EXTRACTION_TASKS.remove(requestId);
        }
    }

    /**
     * Only unregisters the context; a running extraction keeps going and its completion handler
     * still shuts its pool, but it can no longer be waited on or cancelled by id.
     */
    public void cleanup(String requestId) {
        // Remove extraction task for this requestId
        ExtractionContext extractionContext = EXTRACTION_TASKS.remove(requestId);
        if (extractionContext != null) {
            LOGGER.debug("Cleaned extraction task entry. requestId={}", requestId);
        }
    }

    /**
     * Returns a percentage for polling. With images, it reports whatever the stored counters give,
     * or 100 once complete. Without images it advances on every call: for totalRecord 40 the entry
     * starts at 20 completed, each call adds max(1, 40 / 10) = 4, and the count is clamped at 40.
     */
    public Float getReportProgress(String requestId, Boolean includeImages, int totalRecord) {
        float result = 0F;
        boolean withImages = Boolean.TRUE.equals(includeImages);
        if (StringUtils.isBlank(requestId)) {
            // A blank id yields 0 without creating an entry.
            return result;
        }

        // The first poll fixes the entry's total and starting count; later calls reuse it with
        // whatever totalRecord they pass, unless extractImages has replaced it.
        ReportRequestProgress progress = REPORT_PROGRESS_MAP.computeIfAbsent(
                requestId,
                id -> {
                    if (!withImages && totalRecord > 0) {
                        // Start Without images at 50%
                        return new ReportRequestProgress(
                                totalRecord,
                                new AtomicInteger(totalRecord / 2)
                        );
                    }
                    return new ReportRequestProgress(
                            totalRecord,
                            new AtomicInteger(0)
                    );
                }
        );

        if (withImages) {
            // Normal image report progress
            if (progress.isCompleted()) {
                result = 100f;
            } else {
                float value = progress.getReportProgress();
                result = (value == 0) ? 0f : value;
            }

        } else if (progress != null) {
            float current = progress.getReportProgress();
            if (current < 100f) {
                // Small totals still move: totalRecord 5 gives 5 / 10 = 0, raised to 1.
                int increment = Math.max(1, totalRecord / 10);
                int updated = progress.addToCompleted(increment);
                if (updated > totalRecord) {
                    // The clamp keeps the completed count from passing the total, so the reported
                    // value does not go beyond what the total allows.
                    progress.completedRequests().set(totalRecord);
                }
            }

            result = progress.getReportProgress();
        }
        return result;

    }

    public void extractImages(String requestId, ExecutorService executor) {

        if (Thread.currentThread().isInterrupted() && executor == null) {
            LOGGER.info("Extraction interrupted before execution. requestId={}", requestId);
            return;
        }
        // Creates the directory or throws IllegalStateException, which fails the root future and
        // reaches a waiting caller as the cause.
        Path reportImageDirectory = createReportImageDirectory();

        List<BulkImageRequestDto> bulkRequests = new ArrayList<>();
        if (reportImageDirectory.toFile().exists()) {
            // Drains every endpoint's queue, not only names queued under this request id, so
            // whichever extraction runs next takes all names queued so far.
            extractBulkImageRequests(bulkRequests);
            // Initialize progress tracker for this requestId
            int totalRequest = bulkRequests.size();
            // Progress is reset only if a poller already created an entry; the total is then the
            // number of batches, not images, and with no batches it becomes 85 completed out of
            // 100.
            if (REPORT_PROGRESS_MAP.containsKey(requestId)) {
                if (totalRequest > 0) {
                    REPORT_PROGRESS_MAP.put(requestId,
                            new ReportRequestProgress(
                                    totalRequest,
                                    new AtomicInteger(0)
                            )
                    );
                } else {
                    // No image download needed
                    REPORT_PROGRESS_MAP.put(requestId,
                            new ReportRequestProgress(
                                    100,
                                    new AtomicInteger(85)
                            )
                    );
                }
            }
            // Called even for an empty list; executeBulkImageRequests returns at once in that
            // case.
            executeBulkImageRequests(requestId, bulkRequests, reportImageDirectory, executor);
        }
    }

    private void extractBulkImageRequests(List<BulkImageRequestDto> bulkRequests) {

        // Iterating keySet while removing entries is allowed for ConcurrentHashMap; each entry is
        // taken atomically, so names added after the removal land in a new set for the next run.
        for (MediaEndpoint endpoint : IMAGES_BY_END_POINT.keySet()) {
            // This removes and returns a snapshot safely
            Set<String> filesSet = removeByEndpoint(endpoint);

            if (filesSet == null || filesSet.isEmpty()) {
                continue;
            }

            String bulkApiUrl = endpoint.bulkMediaUrl();
            List<String> files = new ArrayList<>(filesSet);

            // Splits the names into chunks of maxFilesPerRequest; 205 names with a limit of 100
            // give index ranges 0–100, 100–200 and 200–205.
            for (int i = 0; i < files.size(); i += maxFilesPerRequest) {
                int end = Math.min(i + maxFilesPerRequest, files.size());
                List<String> batch = files.subList(i, end);

                // subList is a view over files, so List.copyOf gives each request its own
                // unmodifiable list.
                bulkRequests.add(new BulkImageRequestDto(bulkApiUrl, List.copyOf(batch)));
            }
        }
    }

    private void executeBulkImageRequests(String requestId, List<BulkImageRequestDto> bulkRequests,
                                          Path reportImageDirectory, ExecutorService executor) {

        if (bulkRequests == null || bulkRequests.isEmpty()) {
            LOGGER.info("No bulk image requests to process");
            return;
        }

        LOGGER.info("Starting bulk image download. Total requests={}, parallelism={}",
                bulkRequests.size(), maxParallelMSApiCalls);

        try {

            // One future per batch on the extraction's own executor; whenComplete counts the batch
            // toward progress whether it succeeded or failed.
            List<CompletableFuture<Void>> futures = bulkRequests.stream()
                    .map(request ->
                            CompletableFuture
                                    // Execute image download on dynamically passed executor
                                    .runAsync(() -> executeSingleBulkRequest(request, reportImageDirectory), executor)

                                    // Once this bulk request completes (success or failure),
                                    // update progress using increment
                                    .whenComplete((r, ex) -> updateReportProgress(requestId, request, ex)))
                    .toList();

            //block current thread until all background bulk image tasks complete
            CompletableFuture
                    .allOf(futures.toArray(new CompletableFuture[0]))
                    .join();

        } finally {
            // After this the executor accepts no new tasks, so a context's pool serves a single
            // run; each new extraction builds its own.
            executor.shutdown();
        }

        LOGGER.info("Completed bulk image download processing");
    }

    private void updateReportProgress(String requestId, BulkImageRequestDto request, Throwable ex) {
        ReportRequestProgress progress = REPORT_PROGRESS_MAP.get(requestId);
        if (progress != null) {
            // One increment per batch regardless of outcome, so the completed count can reach the
            // total set in extractImages; without a progress entry nothing is counted.
            progress.incrementCompleted();
        }

        if (ex != null) {
            LOGGER.error(
                    "Bulk image request failed. requestId={}, url={}",
                    requestId,
                    request.getUrl()
            );
        }
    }

    /**
     * POSTs a JSON body listing the file names and expects the images back as a ZIP, which
     * handleSuccessResponse unpacks into the directory.
     */
    private void executeSingleBulkRequest(BulkImageRequestDto request, Path reportImageDirectory) {
        final String url = request.getUrl();
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.setAccept(List.of(MediaType.APPLICATION_OCTET_STREAM));

        try {
            // The payload has the shape {"files":[{"name":"a.jpg"},{"name":"b.jpg"}]}.
            HttpEntity<Map<String, Object>> httpEntity = new HttpEntity<>(request.toPayload(), headers);

            ResponseEntity<byte[]> response = getRestClient()
                    .exchange(url, HttpMethod.POST, httpEntity, byte[].class);

            handleSuccessResponse(response, url, reportImageDirectory);

        } catch (HttpClientErrorException.NotFound ex) {
            // Fallback only for 404

            LOGGER.warn(
                    "Thumbnail bulk API failed with 404. Retrying with full images. url={}",
                    url);

            try {
                HttpEntity<Map<String, Object>> retryEntity = new HttpEntity<>(toFullImagePayload(request.getFileNames()), headers);

                ResponseEntity<byte[]> retryResponse = getRestClient()
                        .exchange(url, HttpMethod.POST, retryEntity, byte[].class);

                handleSuccessResponse(retryResponse, url, reportImageDirectory);

            } catch (RestClientException retryEx) {
                LOGGER.error("Bulk image retry failed. url={}", url, retryEx);
            }

        } catch (RestClientException ex) {
            LOGGER.error("Error calling bulk image API. url={}", url);

        } catch (Exception ex) {
            LOGGER.error("Unexpected error during bulk image processing. url={}", url, ex);
        }
    }

    private void handleSuccessResponse(ResponseEntity<byte[]> response, String url, Path reportImageDirectory) {

        // Handles non-2xx statuses that the rest client returns as a response instead of throwing.
        if (!response.getStatusCode().is2xxSuccessful()) {
            LOGGER.error("Bulk image API failed. url={}, status={}", url, response.getStatusCode());
            return;
        }

        byte[] zipBytes = response.getBody();

        if (zipBytes == null || zipBytes.length == 0) {
            LOGGER.warn("Bulk image API returned empty response. url={}", url);
            return;
        }

        LOGGER.debug("Bulk image API success. url={}, zipSize={} bytes", url, zipBytes.length);

        processZip(zipBytes, reportImageDirectory);
    }

    /**
     * Writes the ZIP bytes to a temporary file so ZipFile can read it, then stores each file entry
     * in the target directory after passing it through compressImage; existing files with the same
     * name are overwritten.
     */
    private void processZip(byte[] zipBytes, Path reportImageDirectory) {

        if (zipBytes == null || zipBytes.length == 0) {
            LOGGER.warn("ZIP processing skipped: empty ZIP content");
            return;
        }

        if (reportImageDirectory == null) {
            throw new IllegalArgumentException("reportImageDirectory must not be null");
        }

        /*
         * Normalize target directory to absolute path.
         * This ensures consistent path resolution for the Zip Slip check below.
         */
        Path targetDir = reportImageDirectory.toAbsolutePath();

        LOGGER.info("Starting ZIP extraction. targetDir={}, zipSize={} bytes", targetDir, zipBytes.length);

        Path tempZip = null;

        try {
            // Ensure base directory exists
            Files.createDirectories(targetDir);

            // Create temp file
            tempZip = Files.createTempFile("bulk-images-", ".zip");
            // createTempFile has just made an empty file, so truncating and writing leaves exactly
            // the ZIP bytes.
            Files.write(tempZip, zipBytes, StandardOpenOption.TRUNCATE_EXISTING);

            try (ZipFile zipFile = new ZipFile(tempZip.toFile())) {

                Enumeration<? extends ZipEntry> entries = zipFile.entries();

                while (entries.hasMoreElements()) {
                    ZipEntry entry = entries.nextElement();

                    // Skip directory entries
                    if (entry.isDirectory()) {
                        continue;
                    }

                    /*
                     * Zip Slip protection:
                     * Resolve → Normalize → Validate against target directory
                     */
                    Path targetFile = targetDir.resolve(entry.getName()).normalize();
                    // Example: an entry named "../x.jpg" normalizes to a path beside the
                    // directory, fails startsWith and is skipped while the other entries continue.
                    if (!targetFile.startsWith(targetDir)) {
                        LOGGER.error(
                                "ZIP entry blocked due to invalid path traversal: {}",
                                entry.getName()
                        );
                        continue;
                    }

                    // Ensure parent directories exist
                    Files.createDirectories(targetFile.getParent());

                    // Read the entry, compress it and write it to the target file
                    try (InputStream is = zipFile.getInputStream(entry);
                         OutputStream os = Files.newOutputStream(
                                 targetFile,
                                 StandardOpenOption.CREATE,
                                 StandardOpenOption.TRUNCATE_EXISTING
                         )) {
                        // Each entry is read fully into memory; compressImage hands back the
                        // original bytes for small entries or when decoding fails, so such entries
                        // are still written unchanged.
                        byte[] compressedBytes = compressImage(is.readAllBytes(), entry.getName());
                        os.write(compressedBytes);
                    }
                    LOGGER.debug("Extracted image: {}", targetFile.getFileName());
                }
            }

            LOGGER.info("ZIP extraction completed successfully");

        } catch (IOException e) {
            LOGGER.error("Failed to extract ZIP content to directory={}", targetDir, e);
        } finally {
            /*
             * Always delete temp ZIP to avoid storage leaks,
             * even on exceptions.
             */
            if (tempZip != null) {
                try {
                    // The temporary ZIP is deleted on success and failure alike; a failed delete
                    // is only logged.
                    Files.deleteIfExists(tempZip);
                } catch (IOException e) {
                    LOGGER.warn("Failed to delete temp ZIP file: {}", tempZip);
                }
            }
        }
    }

    /**
     * Returns the absolute directory, creating it with any missing parents; an existing directory
     * is not an error.
     */
    private Path createReportImageDirectory() {
        try {
            Path reportDir = Paths.get(reportImagesDir).toAbsolutePath();
            Files.createDirectories(reportDir);
            return reportDir;
        } catch (IOException e) {
            throw new IllegalStateException("Failed to create report image directory: " + reportImagesDir, e);
        }
    }


    /**
     * Deletes regular files directly inside the image directory whose last-modified time is at or
     * before the cutoff; a file modified exactly at the cutoff instant is deleted too.
     * Subdirectories are neither entered nor removed.
     */
    public void deleteImagesCreatedOnOrBefore(Date createdOn) {

        if (createdOn == null) {
            throw new IllegalArgumentException("createdOn must not be null");
        }

        Path imageDir = Paths.get(reportImagesDir).toAbsolutePath();

        if (!Files.exists(imageDir) || !Files.isDirectory(imageDir)) {
            LOGGER.warn("Report images directory does not exist. path={}", imageDir);
            return;
        }

        Instant cutoffInstant = createdOn.toInstant();

        try (DirectoryStream<Path> stream = Files.newDirectoryStream(imageDir)) {

            for (Path file : stream) {

                if (!Files.isRegularFile(file)) {
                    continue;
                }

                try {
                    FileTime lastModifiedTime = Files.getLastModifiedTime(file);

                    // !isAfter makes the cutoff inclusive: times equal to or earlier than it
                    // qualify.
                    if (!lastModifiedTime.toInstant().isAfter(cutoffInstant)) {
                        Files.deleteIfExists(file);
                        LOGGER.debug("Deleted image file. path={}, lastModified={}", file.getFileName(), lastModifiedTime);
                    }

                } catch (IOException ex) {
                    // A failure on one file is logged and the loop continues with the next.
                    LOGGER.error("Failed to delete image file. path={}", file.getFileName(), ex);
                }
            }

        } catch (IOException ex) {
            LOGGER.error("Failed to scan report images directory. path={}", imageDir, ex);
        }
    }

    /**
     * Queues every URL, then runs the shared batch extraction and blocks until it ends. A
     * malformed URL makes addImageUrl throw, which stops the loop; names queued before it stay for
     * the next scheduled run. When the gate is full, startAndWaitForExtraction throws
     * IllegalStateException.
     */
    public void processImageBatchForUI(final List<String> imageUrls) {
        if (imageUrls == null || imageUrls.isEmpty()) {
            LOGGER.debug("Image batch processing skipped: empty imageUrls");
            return;
        }

        // Iterate over the supplied imageUrls, parse them and save them in the internal images queue
        for (String imageUrl : imageUrls) {
            // Add image queue to process
            addImageUrl(imageUrl);
        }
        // Download the images, compress them and saved them in the configured local directory
        startAndWaitForExtraction(IMAGE_BATCH_EXECUTION_FOR_UI);
    }

    /**
     * Tries the cached thumbnail, then the cached full image; with bulk processing on, it queues
     * the URL, waits up to 10 seconds for a running batch and rechecks the thumbnail; it then
     * falls back to a direct remote fetch, which also caches the result.
     */
    public byte[] getImageForUI(String imageUrl) {
        if (StringUtils.isBlank(imageUrl)) {
            return new byte[0];
        }

        // Parse the actual MS service url to various components like protocol, IP, Port, username and imageFileName
        final String[] pathParts = parseMediaUrl(imageUrl);
        final Path imageFilePath = Paths.get(reportImagesDir, pathParts[4]);

        // Returns the image from the local directory, if found
        byte[] imageBytes = readImageFromLocal(imageFilePath);
        if (imageBytes.length > 0) {
            return imageBytes;
        }
        final Path fullImageFilePath = Paths.get(reportImagesDir, extractFullImageFileName(pathParts[4]));

        // Returns the full-image from the local directory, if found
        imageBytes = readImageFromLocal(fullImageFilePath);
        if (imageBytes.length > 0) {
            return imageBytes;
        }

        if (enableBulkApiProcessing) {
            addImageUrl(imageUrl);
            // Only a batch that is already registered is waited on; the queued name is downloaded
            // by whichever batch drains the queue after the add, which may be the next scheduled
            // run.
            ExtractionContext batchContext = EXTRACTION_TASKS.get(IMAGE_BATCH_EXECUTION_FOR_UI);
            CompletableFuture<Void> future =
                    batchContext != null ? batchContext.getRootFuture() : null;

            if (future != null && !future.isDone()) {
                try {
                    future.get(
                            10,
                            TimeUnit.SECONDS
                    );
                } catch (Exception ex) {
                    LOGGER.debug("Image extraction not completed in time");
                }
            }
            imageBytes = readImageFromLocal(imageFilePath);
            if (imageBytes.length > 0) {
                return imageBytes;
            }
        }

        // Image file not found in local directory, fetch from MS service
        LOGGER.warn(
                "Image not available locally. Fetching from MS. url={}",
                imageUrl
        );

        // Returns the compressed bytes that were cached, or an empty array if the fetch failed.
        return fetchImageFromRemote(imageUrl);
    }

    /**
     * Loads an image from the local report images directory if it exists.
     * <p>
     * This method acts as a local-cache lookup layer.
     * </p>
     *
     * Fallback Chain:
     * 1. Try Thumbnail Image
     * 2. Try Full Image (Thumb_3 -> High Res)
     * 3. If the fallback image API is enabled, fetch the thumbnail from remote and store locally.
     * @param thumbImage Thumbnail image URL
     * @param fullImage  Full image URL
     * @return image bytes, or empty array if not found
     */
    public byte[] loadImageFromLocalDirectory(String thumbImage, String fullImage) {
        byte[] imageBytes = new byte[0];

        final Path imageDirectoryPath = Paths.get(reportImagesDir).toAbsolutePath();

        if(StringUtils.isNotBlank(thumbImage)) {
            String thumbImageFile = parseMediaUrl(thumbImage)[4];
            // The file name is the URL's last path segment, so it has no slash; a segment such as
            // ".." normalizes to the parent directory and is rejected by the startsWith check.
            Path thumbPath = imageDirectoryPath.resolve(thumbImageFile).normalize();
            // Path traversal protection
            if (!thumbPath.startsWith(imageDirectoryPath)) {
                LOGGER.warn("Blocked invalid thumbnail path traversal: {}", thumbPath);
            } else {
                // Returns thumbnail image from local directory, if found
                imageBytes = readImageFromLocal(thumbPath);
                if (imageBytes.length > 0) {
                    return imageBytes;
                }
            }
        }

        if(StringUtils.isNotBlank(fullImage)) {
            String fullImageFile = parseMediaUrl(fullImage)[4];
            Path fullPath = imageDirectoryPath.resolve(fullImageFile).normalize();

            if (!fullPath.startsWith(imageDirectoryPath)) {
                LOGGER.warn("Blocked invalid full-image path traversal: {}", fullPath);
            } else {
                // Returns the full-image from the local directory, if found
                imageBytes = readImageFromLocal(fullPath);
                if (imageBytes.length > 0) {
                    return imageBytes;
                }
            }
        }

        LOGGER.debug(
                "Image not found locally. thumbUrl={}, fullUrl={}, dir={}",
                thumbImage,
                fullImage,
                imageDirectoryPath
        );
        // Only the thumbnail URL is fetched remotely, and fetchImageFromRemote also caches the
        // result in the directory.
        if(enableFallbackImageApi && StringUtils.isNotBlank(thumbImage)) {
            imageBytes = fetchImageFromRemote(thumbImage);
            if (imageBytes != null && imageBytes.length > 0) {
                return imageBytes;
            }
        }
        // Here imageBytes is always empty: either nothing was read, or the remote fetch returned
        // an empty array.
        return imageBytes;
    }

    /**
     * Returns an empty array for a missing path, a directory or an unreadable file, so callers
     * test length instead of null.
     */
    private byte[] readImageFromLocal(Path imageFilePath) {
        if (Files.isRegularFile(imageFilePath)) {
            try {
                return Files.readAllBytes(imageFilePath);
            } catch (IOException e) {
                LOGGER.error("Failed to read local image file: {}", imageFilePath, e);
            }
        }
        return new byte[0];
    }

    /**
     * Fetches through callMSApi, which returns an empty-bodied response rather than throwing, then
     * compresses and caches the image under its last path segment. The compressed bytes are
     * returned, so the caller gets the same bytes as the cache.
     */
    private byte[] fetchImageFromRemote(String imageUrl) {

        try {
            // Fetch image from MS Service
            ResponseEntity<byte[]> response = callMSApi(imageUrl, HttpMethod.GET, null);

            if (!response.getStatusCode().is2xxSuccessful()) {
                LOGGER.warn(
                        "MS image fetch failed. url={}, status={}",
                        imageUrl,
                        response.getStatusCode()
                );
                return new byte[0];
            }

            byte[] imageBytes = response.getBody();
            if (imageBytes == null || imageBytes.length == 0) {
                LOGGER.warn("MS returned empty image. url={}", imageUrl);
                return new byte[0];
            }

            // Extract filename to store locally
            String fileName = parseMediaUrl(imageUrl)[4];

            Path baseDir = Paths.get(reportImagesDir).toAbsolutePath();
            Files.createDirectories(baseDir);

            Path targetFile = baseDir.resolve(fileName).normalize();
            if (!targetFile.startsWith(baseDir)) {
                LOGGER.warn(
                        "Blocked image write due to invalid path traversal. url={}, resolvedPath={}",
                        imageUrl,
                        targetFile
                );
                // When the name would escape the directory, the downloaded bytes are still
                // returned, but uncompressed and not cached.
                return imageBytes;
            }

            byte[] compressedImage = compressImage(imageBytes, fileName);

            // Store locally
            Files.write(
                    targetFile,
                    compressedImage,
                    StandardOpenOption.CREATE,
                    StandardOpenOption.TRUNCATE_EXISTING
            );

            LOGGER.debug(
                    "Fetched and cached image from MS. file={}, size={} bytes",
                    targetFile.getFileName(),
                    compressedImage.length
            );

            return compressedImage;

        } catch (Exception ex) {
            LOGGER.error(
                    "Failed to fetch/store image from MS. url={}",
                    imageUrl,
                    ex
            );
            return new byte[0];
        }
    }

    /**
     * Splits a media URL into scheme, host, port, second-to-last path segment and last path
     * segment. Example: port 8080 with path "/media/user1/pic_3.jpg" yields {scheme, host, "8080",
     * "user1", "pic_3.jpg"}. Every problem is reported as IllegalArgumentException.
     */
    public String[] parseMediaUrl(String imageUrl) {

        if (imageUrl == null || imageUrl.isBlank()) {
            throw new IllegalArgumentException("imageUrl must not be null or blank");
        }

        // Only spaces are encoded; any other character that URI syntax forbids makes URI.create
        // throw IllegalArgumentException.
        URI uri = URI.create(imageUrl.replace(" ", "%20"));

        String protocol = uri.getScheme();
        if (protocol == null || protocol.isBlank()) {
            throw new IllegalArgumentException("Invalid media URL (missing protocol): " + imageUrl);
        }

        String ip = uri.getHost();
        if (ip == null || ip.isBlank()) {
            throw new IllegalArgumentException("Invalid media URL (missing host): " + imageUrl);
        }

        // getPort returns -1 when the URL has no explicit port, so URLs relying on the scheme's
        // default port are rejected.
        int port = uri.getPort();
        if (port == -1) {
            throw new IllegalArgumentException("Invalid media URL (missing port): " + imageUrl);
        }

        String[] pathParts = uri.getPath().split("/");
        // A path "/x" splits into ["", "x"], passes this check and then fails the blank-segment
        // check below; an empty path splits into [""] and fails here.
        if (pathParts.length < 2) {
            throw new IllegalArgumentException("Invalid media URL (invalid path): " + imageUrl);
        }

        String username = pathParts[pathParts.length - 2];
        String fileName = pathParts[pathParts.length - 1];

        if (username.isBlank() || fileName.isBlank()) {
            throw new IllegalArgumentException("Invalid media URL (empty path segment): " + imageUrl);
        }

        return new String[]{
                protocol,
                ip,
                String.valueOf(port),
                username,
                fileName
        };
    }

    /**
     * Runs the exchange on msApiExecutor and blocks on get, so at most maxParallelMSApiCalls such
     * requests run at once across all callers. Every failure is turned into a response with an
     * empty body, so callers only check status and body length.
     */
    private ResponseEntity<byte[]> callMSApi(final String url,
                                             final HttpMethod httpMethod,
                                             final HttpEntity<?> httpEntity) {

        // Passing a URI rather than a String keeps the template from encoding the URL again;
        // spaces are encoded as in parseMediaUrl.
        URI uri = URI.create(url.replace(" ", "%20"));

        try {
            return msApiExecutor.submit(() ->
                            getRestClient().exchange(uri, httpMethod, httpEntity, byte[].class))
                    .get();

        } catch (HttpStatusCodeException ex) {
            LOGGER.error("MS API call failed. status={} url={}",
                            ex.getStatusCode(),
                            url
                    );
            return ResponseEntity
                    .status(ex.getStatusCode())
                    .body(new byte[0]);
        } catch (Exception ex) {
            LOGGER.error("MS API call failed. url={}", url);
            return ResponseEntity
                    .status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new byte[0]);
        }
    }

    private byte[] compressImage(byte[] imageBytes, String fileName) {
        // Example: a 150 KiB (153600-byte) payload is returned unchanged; empty or null input also
        // passes straight through.
        if (ObjectUtils.isEmpty(imageBytes) || (imageBytes.length < MIN_COMPRESSION_SIZE_BYTES)) {
            return imageBytes;
        }

        try {
            BufferedImage resizedImage = decodeAndResizeImage(imageBytes);
            // Quality is chosen from the original size; a 2.5 MiB file (2560 KiB) gets 0.40.
            float quality = getInitialQuality(imageBytes.length);
            byte[] compressedBytes = compress(resizedImage, quality);
            LOGGER.debug("Compressed image file name: {} . originalSize={} bytes, compressedSize={} bytes",
                    fileName, imageBytes.length, compressedBytes.length);
            return compressedBytes;
        } catch (Exception e) {
            LOGGER.error("Exception occurred while down sampling image file name: {} . imageSize={} bytes",
                    fileName, imageBytes.length, e);
        }
        return imageBytes;
    }

    private BufferedImage decodeAndResizeImage(byte[] imageBytes) {
        try (ImageInputStream iis = ImageIO.createImageInputStream(new ByteArrayInputStream(imageBytes))) {

            Iterator<ImageReader> readers = ImageIO.getImageReaders(iis);
            if (!readers.hasNext()) {
                throw new IOException("No ImageReader found");
            }

            ImageReader reader = readers.next();
            // seekForwardOnly and ignoreMetadata are both true; only the first image is read,
            // which is enough for width, height and pixels.
            reader.setInput(iis, true, true);

            int width = reader.getWidth(0);
            int height = reader.getHeight(0);
            long totalPixels = (long) width * height;

            ImageReadParam param = reader.getDefaultReadParam();

            if (totalPixels > MAX_TOTAL_PIXELS) {
                double scale = Math.sqrt((double) MAX_TOTAL_PIXELS / totalPixels);

                // Example: 4000x3000 is 12,000,000 pixels, scale = sqrt(0.1) ≈ 0.316, 1/scale ≈
                // 3.16, floored to 3; keeping every third pixel gives 1334x1000, about 1.33
                // million pixels, slightly above the budget because of the floor.
                int subsample = Math.max(1, (int) Math.floor(1.0 / scale));
                param.setSourceSubsampling(subsample, subsample, 0, 0);
            }

            BufferedImage img = reader.read(0, param);
            reader.dispose();
            return img;
        } catch (Exception ex) {
            throw new RuntimeException("Exception occurred while decode and resizing image.", ex);
        }
    }

    private float getInitialQuality(long imageBytesSize) {
        // Integer division: 1,024,000 bytes is 1000 KiB and gets 0.55, while 1,025,024 bytes is
        // 1001 KiB and gets 0.40.
        long kb = imageBytesSize / 1024;
        float quality;
        if (kb < 200) {
            quality = 1.0f;
        } else if (kb <= 1000) {
            quality = 0.55f;
        } else if (kb <= 3000) {
            quality = 0.40f;
        } else if (kb <= 6000) {
            quality = 0.35f;
        } else {
            quality = 0.30f;
        }
        return quality;
    }

    private byte[] compress(BufferedImage image, float quality) {

        try {

            // Ensure JPEG-compatible image
            if (image.getColorModel().hasAlpha()) {
                // The JPEG writer cannot encode an alpha channel, so the image is drawn onto an
                // opaque RGB image; a new TYPE_INT_RGB image starts black, so transparent areas
                // end up black.
                BufferedImage rgbImage = new BufferedImage(
                        image.getWidth(),
                        image.getHeight(),
                        BufferedImage.TYPE_INT_RGB
                );

                Graphics2D g = rgbImage.createGraphics();
                g.drawImage(image, 0, 0, null);
                g.dispose();

                image = rgbImage;
            }

            try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                 ImageOutputStream ios = ImageIO.createImageOutputStream(outputStream)) {

                // next() throws NoSuchElementException if no JPEG writer is registered; the catch
                // below wraps that like any other failure.
                ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();

                ImageWriteParam param = writer.getDefaultWriteParam();
                // MODE_EXPLICIT is needed for setCompressionQuality to take effect; otherwise the
                // writer's default quality is used.
                param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
                param.setCompressionQuality(quality);
                param.setProgressiveMode(ImageWriteParam.MODE_DEFAULT);
                writer.setOutput(ios);
                writer.write(null, new IIOImage(image, null, null), param);
                writer.dispose();
                return outputStream.toByteArray();
            }
        } catch (Exception e) {
            throw new RuntimeException("Exception occurred while compressing image.", e);
        }
    }

    /**
     * Maps a thumbnail name to its full-image name by dropping a trailing "_3" before the last
     * extension: "pic_3.jpg" becomes "pic.jpg". Names without "_3", with no dot ("pic_3") or with
     * a leading dot only (".hidden") are returned unchanged; null returns null.
     */
    public String extractFullImageFileName(String fileName) {
        if (fileName == null) {
            return null;
        }

        final int dotIndex = fileName.lastIndexOf('.');
        if (dotIndex <= 0) {
            return fileName;
        }

        final String nameWithoutExt = fileName.substring(0, dotIndex);
        final String extension = fileName.substring(dotIndex);

        if (nameWithoutExt.endsWith("_3")) {
            return nameWithoutExt.substring(0, nameWithoutExt.length() - 2)
                    + extension;
        }


        return fileName;
    }

    /**
     * Same {"files":[{"name":...}]} shape as toPayload, with every name mapped through
     * extractFullImageFileName for the 404 retry.
     */
    private Map<String, Object> toFullImagePayload(List<String> fileNames) {
        return Map.of(
                "files",
                fileNames.stream()
                        .map(this::extractFullImageFileName)
                        .map(f -> Map.of("name", f))
                        .toList()
        );
    }

    /**
     * Pairs one bulk endpoint URL with one batch of file names; extractBulkImageRequests passes an
     * unmodifiable copy, so the batch cannot change after creation.
     */
    private static class BulkImageRequestDto {

        private final String url;
        private final List<String> fileNames;

        BulkImageRequestDto(String url, List<String> fileNames) {
            this.url = url;
            this.fileNames = fileNames;
        }

        public String getUrl() {
            return url;
        }

        public List<String> getFileNames() {
            return fileNames;
        }

        /**
         * Map.of and toList give an unmodifiable map and list; the rest client serializes them to
         * JSON because the request declares application/json.
         */
        public Map<String, Object> toPayload() {
            return Map.of(
                    "files",
                    fileNames.stream()
                            .map(f -> Map.of("name", f))
                            .toList()
            );
        }
    }

}
