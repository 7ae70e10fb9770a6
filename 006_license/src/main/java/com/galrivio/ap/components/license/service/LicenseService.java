/*
 * Manages the installed license file and the service-wide state built from it, and passes feature
 * and validity queries to ILicenseFeatureService. Uploading a license decodes a Base64 payload,
 * validates it, backs up ./license/license.xml under a time-stamped name, writes the new file and
 * then reloads. Undoing deletes the current file and moves the most recently modified file in the
 * license folder back into its place. A reload runs the feature-service refresh and
 * LicenseValidationService.verifyLicense under one lock and, on success, rebuilds the fair
 * semaphore that caps concurrent downloads. getLicenseFeatures takes the same lock, so feature
 * reads wait while a reload is running.
 */
package com.galrivio.ap.components.license.service;

import com.galrivio.ap.components.license.configuration.IProductCodeProperties;
import com.galrivio.ap.components.license.dto.LicenseDTO;
import com.galrivio.ap.components.license.exception.LicenseParameterValidationException;
import com.galrivio.ap.components.license.exception.LicenseValidationException;
import com.galrivio.ap.fileutils.APFileUtils;
import com.galrivio.ap.global.exception.BaseException;
import com.galrivio.ap.global.exception.ResourceNotFoundException;
import com.galrivio.ap.globalformat.core.APDateTimeFormatter;
import com.galrivio.ap.globalformat.model.TimeFormatEnum;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.ParseException;
import java.util.Base64;
import java.util.Date;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Semaphore;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.annotation.PostConstruct;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Service;
import org.springframework.util.ObjectUtils;
import org.springframework.util.StringUtils;

/**
 * Responsible for delegating invocations to the licence's API.
 */
@Service
public class LicenseService implements ILicenseService {

    private static final Logger LOG = LoggerFactory.getLogger(LicenseService.class);

    @Autowired
    private ILicenseFeatureService licenseFeatureService;
    /**
     * Optional hook. It stays null until setPostProcessor is called, and while it is null a reload
     * skips publishing.
     */
    private ILicensePostProcessor postProcessor;
    /**
     * Message key thrown whenever the feature service rejects the decoded license content. The
     * original reason is only logged.
     */
    private static final String INVALID_LICENSE = "InvalidLicenseMSg";

    @Autowired
    private LicenseValidationService licenseValidationService;

    /**
     * Created by initDownloadLock with one permit per allowed download, and replaced with a new
     * instance after each successful reload.
     */
    private Semaphore concurrentDownloadSemaphore;

    @Autowired
    IProductCodeProperties productCodesPropertiesMap;

    @Autowired
    private Environment env;

    /**
     * Maps a product code to its download limit as a string, and is an empty map when the property
     * is absent. Values go through Integer.parseInt, so a non-numeric entry makes initDownloadLock
     * throw NumberFormatException.
     */
    @Value("#{${defaultConcurrentDownloadLimit: {}}}")
    private Map<String, String> DEFAULT_CONCURRENT_DOWNLOAD_LIMIT_VALUES;

    private final static int defaultConcurrentDownloadValue = 3;
    private static final String LICENSE_DATE_PATTERN = "MMMM dd, yyyy";
    private static final String LICENSE_EXPIRE_DATE_PATTERN = "yyyy-MM-dd";

    /**
     * Must be reentrant, because refreshApLicnese holds it while initDownloadLock calls
     * getLicenseFeatures, which locks it again.
     */
    private final Lock lock = new ReentrantLock();

    /**
     * Picks the limit by precedence: the default of 3, then the product-code map entry, then the
     * license feature MAXIMUM_CONCURRENT_DOWNLOAD, each overriding the previous one. For example,
     * with a map entry of "5" and a feature value of 2 the semaphore gets 2 permits, and without
     * the feature it gets 5. With no features the default of 3 stays. The method runs once after
     * construction and again after every successful reload.
     */
    @Override
    @PostConstruct
    public void initDownloadLock() {

        String productCode = getProductCode();
        JSONObject features = this.getLicenseFeatures();
        int maximumConCurrentDownloadLimit = defaultConcurrentDownloadValue;
        if (features != null && !ObjectUtils.isEmpty(features)) {
            if (productCode != null && !ObjectUtils.isEmpty(DEFAULT_CONCURRENT_DOWNLOAD_LIMIT_VALUES)) {
                maximumConCurrentDownloadLimit = DEFAULT_CONCURRENT_DOWNLOAD_LIMIT_VALUES.containsKey(productCode)
                        ? Integer.parseInt(DEFAULT_CONCURRENT_DOWNLOAD_LIMIT_VALUES.get(productCode))
                        : maximumConCurrentDownloadLimit;
            }
            // The license's own value wins over the per-product default whenever the feature key
            // is present.
            maximumConCurrentDownloadLimit = this.getLicenseFeatures().has("MAXIMUM_CONCURRENT_DOWNLOAD")
                    ? this.getLicenseFeatures().getInt("MAXIMUM_CONCURRENT_DOWNLOAD")
                    : maximumConCurrentDownloadLimit;
        }
        // The true argument makes the semaphore fair.
        concurrentDownloadSemaphore = new Semaphore(maximumConCurrentDownloadLimit, true);
    }

    /**
     * returns instance
     *
     * @return
     */
    @Override
    public LicenseDTO getLicenseInstance() {
        return licenseFeatureService.getLicenseInstance();
    }

    /**
     * adds new License
     *
     * @param licenseString license file contents
     * @param locale ui locale to use in reporting error
     */
    @Override
    public void addNewLicense(String licenseString, String locale) throws BaseException {
        // Decoding and validation come before any file work, so a rejected upload leaves the
        // current license.xml untouched.
        String outPutString = processLicenseInfo(licenseString);

        validateLicense(outPutString, locale);

        String licenseFileLocation = "./license/license.xml";

        File oldLicenseFile = new File(licenseFileLocation);
        if (oldLicenseFile.exists()) {
            // The formatted time is inserted before the last '.', which is the one in ".xml", not
            // the leading "./". The backup therefore becomes "./license/license<time>.xml" and
            // stays an xml file that undoLicenseChanges can count.
            String renamedFileLocation = new StringBuilder(licenseFileLocation).insert(licenseFileLocation.lastIndexOf('.'),
                    APDateTimeFormatter.formatDateTimeToString(new Date(), TimeFormatEnum.SHORT_TIME_FORMAT)).toString();
            File renamedFile = new File(renamedFileLocation);
            try {
                FileUtils.moveFile(oldLicenseFile, renamedFile);
            } catch (IOException e) {
                if (LOG.isErrorEnabled()) {
                    LOG.error("Could not back up the current license.xml file", e);
                }
                throw new LicenseValidationException("LICENSE_BACKUP_FAILD_MSG");
            }
        }
        // Creates the folder for a first install. The backup step above has nothing to move in
        // that case.
        Path folder = Paths.get("license");
        if (Files.notExists(folder)) {
            try {
                Files.createDirectory(folder);
            } catch (IOException e) {
                LOG.error(e.getMessage(), e);
                throw new ResourceNotFoundException("CREATE_LICENSE_FOLDER_FAILD_MSG");
            }
        }
        try (PrintWriter writer = new PrintWriter("./license/license.xml", "UTF-8");) {
            writer.print(outPutString);
        } catch (Exception e) {
            if (LOG.isErrorEnabled()) {
                LOG.error("Could not write the new license file", e);
            }
            // On a write failure the most recently modified file in the folder is moved back to
            // license.xml before the error is thrown.
            restoreOldLicenseFile();
            throw new LicenseValidationException("LICENSE_FILE_WRITING_ERROR");
        }
        // Only a successful reload is followed by the expiry and validity check, which throws
        // LICENSE_INVALID_MSG. When the reload returns false, the new file stays in place and no
        // exception is raised.
        if (refreshApLicnese()) {
            this.isLicenseValid();
        }
    }

    @Override
    public boolean toggleLicenseService(boolean isWibuEnabled) throws IOException {
        // Sets the flag as a system property for LicenseValidationService to read through the
        // Environment, persists it for later runs, and returns the result of the reload that
        // applies it.
        System.setProperty("wibu.enabled", String.valueOf(isWibuEnabled));
        storeWibuProperty(isWibuEnabled);
        return refreshApLicnese();

    }

    private void storeWibuProperty(boolean isWibuEnabled) throws IOException {
        Properties props = new Properties();
        // The wibu.file.name property must be set, because a null path makes the File constructor
        // throw NullPointerException.
        File wibuFile = new File(env.getProperty("wibu.file.name"));
        // Does nothing if the file exists. The store below truncates the file, so only the
        // wibu.enabled key survives.
        wibuFile.createNewFile();
        props.setProperty("wibu.enabled", String.valueOf(isWibuEnabled));
        try (FileOutputStream out = new FileOutputStream(wibuFile)) {
            props.store(out, null);
        }
    }

    /**
     * Turns any rejection from the feature service into the generic INVALID_LICENSE key. The
     * message is logged at error level and the stack trace at trace level.
     */
    private void validateLicense(String outPutString, String locale) throws LicenseValidationException {
        try {
            licenseFeatureService.validateLicense(outPutString, locale);
        } catch (LicenseValidationException ex) {
            LOG.error(ex.getMessage());
            LOG.trace(ex.getMessage(), ex);
            throw new LicenseValidationException(INVALID_LICENSE);
        }
    }

    private static void restoreOldLicenseFile() throws LicenseValidationException {
        // Takes the newest file in the license folder as chosen by APFileUtils, and throws a
        // restore failure when none is found.
        File mostRecentLicenseFile = APFileUtils.getLastFileModified("license");
        if (mostRecentLicenseFile == null) {
            throw new LicenseValidationException("LICENSE_FILE_RESTORE_FAIL_MSG");
        }

        File destFile = new File("./license/license.xml");
        try {
            // Commons IO moveFile refuses an existing destination, so callers must make sure
            // license.xml is gone or was never written.
            FileUtils.moveFile(mostRecentLicenseFile, destFile);
        } catch (IOException ioe) {
            if (LOG.isErrorEnabled()) {
                LOG.error("Could not restore the from the most recent file {}", mostRecentLicenseFile.getName(), ioe);
            }
            throw new LicenseValidationException("RESTORE_LICENSE_FILE_ERROR", mostRecentLicenseFile.getName());
        }
    }

    /**
     * Accepts data-URL style input by dropping everything up to and including the last comma.
     * Without a comma, lastIndexOf returns -1 and substring(0) decodes the whole string.
     */
    private static String processLicenseInfo(String encodedLicenseString) throws BaseException {
        if(StringUtils.isEmpty(encodedLicenseString)) {
            throw new LicenseParameterValidationException("FILE_CONTENT_NULL_ERROR");
        }
        try {
            // Malformed Base64 makes the decoder throw IllegalArgumentException, which is reported
            // as FILE_DECODE_ERROR.
            final byte[] decodedByteArray = Base64.getDecoder().decode(encodedLicenseString.substring(encodedLicenseString.lastIndexOf(',')+1));
            return new String(decodedByteArray, StandardCharsets.UTF_8);
        } catch (Exception e) {
            if (LOG.isErrorEnabled()) {
                LOG.error("cannot decode the file content using BASE 64 decoder", e);
            }
            throw new LicenseParameterValidationException("FILE_DECODE_ERROR");
        }
    }

    /**
     * reloads license's instance
     */
    @Override
    public boolean refreshApLicnese() {
        // Serialises reloads with each other and with feature reads, so a caller never sees
        // half-refreshed features.
        lock.lock();
        try {
            // The && short-circuits, so verifyLicense runs only if the feature service refreshed
            // successfully.
            boolean licenseStatus = licenseFeatureService.refreshApLicnese() && licenseValidationService.verifyLicense();
            if (licenseStatus) {
                initDownloadLock();
            }
            // Publishing runs whatever the status was. Its failure is logged and never changes the
            // returned value.
            if (postProcessor != null) {
                try {
                    postProcessor.publishLicense();
                } catch (LicenseValidationException e) {
                    if (LOG.isErrorEnabled()) {
                        LOG.error("Liscensce Post-processor threw an error {}", e.getMessage());
                    }
                }
            }
            return licenseStatus;
        } finally {
            lock.unlock();
        }
    }

    /**
     * checks valid license's instance
     *
     * @return
     */
    @Override
    public boolean isValid() {
        return licenseFeatureService.isValid();
    }

    /**
     * checks if license's instance is expired
     *
     * @return
     */
    @Override
    public boolean isExpired() {
        return licenseFeatureService.isExpired();
    }

    /**
     * get number of system allowed
     *
     * @return
     */
    @Override
    public int getNumberOfSystemAllowed() {
        return licenseFeatureService.getNumberOfSystemAllowed();
    }

    /**
     * removes newly uploaded license and activate old license file.
     */
    @Override
    public void undoLicenseChanges() throws BaseException {
        // A single xml file means only the active license exists and there is no backup to
        // restore.
        if(FileUtils.listFiles(new File("license"), new String[] { "xml" }, false).size() == 1) {
            throw new LicenseValidationException("PREVIOUS_LICENSE_FILE_NOT_FOUND");
        }
        try {
            Path path = Paths.get("./license/license.xml");
            // The current file must be deleted first, so that the restore picks a backup as the
            // newest file and its move finds no existing destination.
            Files.delete(path);
        } catch (IOException ex) {
            LOG.error(ex.getMessage());
            LOG.trace(ex.getMessage(), ex);
            throw new LicenseValidationException("OLD_LICENSE_RESTORE_ERROR");
        }
        restoreOldLicenseFile();
        // The reload status is not checked here.
        refreshApLicnese();
    }

    @Override
    public void isLicenseValid() throws LicenseValidationException {
        // Signals failure by throwing rather than by a return value.
        if (isExpired() || !isValid()) {
            throw new LicenseValidationException("LICENSE_INVALID_MSG");
        }
    }

    @Override
    public JSONObject getLicenseFeatures() {
        // Waits while a reload holds the lock, so the features returned belong to one complete
        // load.
        lock.lock();
        try {
            return licenseFeatureService.getLicenseFeatures();
        } finally {
            lock.unlock();
        }
    }

    @Override
    public JSONObject getMediaServerLicenseFeatures() {
        return licenseFeatureService.getMsLicenseFeatures();
    }

    @Override
    public void setLicenseVersion(String version) {
        licenseFeatureService.setLicenseVersion(version);
    }

    @Override
    public void setLicenseFeatures(JSONObject featuresJson) {
        licenseFeatureService.setLicenseFeatures(featuresJson);
    }

    @Override
    public boolean hasFeature(String feature) {
        return licenseFeatureService.hasFeature(feature);
    }

    @Override
    public boolean hasMediaServerFeature(String msFeature) {
        return licenseFeatureService.hasMediaServerFeature(msFeature);
    }

    @Override
    public boolean hasSubFeature(String features, String... feature) {
        return licenseFeatureService.hasSubFeature(features, feature);
    }

    @Override
    public void setPostProcessor(ILicensePostProcessor postProcessor) {
        this.postProcessor = postProcessor;
    }

    @Override
    public boolean acquireDownloadLock() {
        // Non-blocking, and returns false when all permits are taken. A caller should call
        // releaseDownloadLock only after a true result, because release always adds a permit.
        return concurrentDownloadSemaphore.tryAcquire();
    }

    @Override
    public void releaseDownloadLock() {
        concurrentDownloadSemaphore.release();
    }

    private String getProductCode() {

        // Uses the first product name only, mapped through productCodesPropertiesMap. The result
        // is null when there is no license, no product names, or no mapping.
        String[] productNames = getLicenseInstance() != null ? getLicenseInstance().getProductNames() : null;
        if (productNames != null && !ObjectUtils.isEmpty(productNames)) {
            Map<String, String> productCodes = productCodesPropertiesMap.getCode();
            return productCodes.get(productNames[0]);
        }
        return null;
    }

    @Override
    public void setLicenseInvalid() {
        this.licenseFeatureService.setInvalidLicense();

    }

    @Override
    public LicenseDTO getLicenseInfo(String locale) {
        LicenseDTO license = this.getLicenseInstance();
        try {
            // Skips a missing DTO, an empty date and the "unlimited" marker, which has no date to
            // convert.
            if (!ObjectUtils.isEmpty(license) && !ObjectUtils.isEmpty(license.getLicenseExpirationDate())
                    && !"unlimited".equalsIgnoreCase(license.getLicenseExpirationDate())) {
                // Rewrites the date from yyyy-MM-dd to the locale's "MMMM dd, yyyy" form. On a
                // ParseException the error is logged and the DTO is returned with the date
                // unchanged.
                license.setLicenseExpirationDate(APDateTimeFormatter.convertTime(license.getLicenseExpirationDate(),
                        LICENSE_EXPIRE_DATE_PATTERN, LICENSE_DATE_PATTERN, locale));
            }
        } catch (ParseException e) {
            LOG.error(e.getLocalizedMessage());
        }
        return license;
    }

	@Override
	public JSONObject getTypeJsonByTypeName(String typename) {
		JSONObject types = licenseFeatureService.getTypeJson();
		if (types != null) {
			// org.json's get throws JSONException for an unknown type name, and the cast fails if
			// the entry is not an object. The method returns null only when the feature service
			// has no type JSON.
			types = (JSONObject) types.get(typename);
		}
		return types;
	}

}
