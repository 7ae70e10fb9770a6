/*
 * Reads a license from a CodeMeter container through the CodeMeter Java API and reduces it to one
 * CodeMeterBoxEntry. getCMLicense opens an access handle for a firm code and product code, fetches
 * the box contents, and merges every entry with the wanted product code that has no expiry or
 * expires in the future. The handle is released in a finally block with up to five attempts, and
 * each exit path logs how long the whole read took. As a Spring component with a protected entry
 * method, it is reached from the same package or from subclasses.
 */
package com.galrivio.ap.components.license.product;

import com.galrivio.ap.components.license.exception.LicenseValidationException;
import com.galrivio.ap.components.license.wibu.pojo.CodeMeterBoxEntry;
import com.wibu.CodeMeter.CodeMeter;

import java.time.Instant;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class CMAPIBridge {

    private static final Logger LOG = LoggerFactory.getLogger(CMAPIBridge.class);

    /**
     *
     * Bridge between the Java application and the wibu codemeter driver. Allows the
     * Java application to read the firmcode and product code from the codemeter
     * license chip on the machine
     *
     * @param firmcode    vendor code for licence
     * @param productCode product code for licence
     * @return codemeter license entry if found, otherwise null
     * @throws LicenseValidationException if license is not found
     */
    protected CodeMeterBoxEntry getCMLicense(long firmcode, long productCode) throws LicenseValidationException {
        // Taken before access so the logged latency also covers the access call and failure exits.
        Instant start = Instant.now();
        CodeMeterBoxEntry result = null;

        CodeMeter.CMCREDENTIAL cmCred = new CodeMeter.CMCREDENTIAL();
        CodeMeter.CMACCESS2 cmAcc = new CodeMeter.CMACCESS2();
        cmAcc.credential = cmCred;
        cmAcc.ctrl |= 0L;
        cmAcc.firmCode = firmcode;
        cmAcc.productCode = productCode;
        long hcmse = CodeMeter.cmAccess2(0, cmAcc);
        // A zero handle means access failed; there is nothing to release yet, so it throws before
        // the try/finally.
        if (hcmse == 0) {
            logWibuLatency(start, Instant.now());
            throw new LicenseValidationException(
                    "Wibu CodeMeter License not found for firmcode " + firmcode + " and product code " + productCode);
        }

        // The returned count res bounds the loop, so a zero or negative count skips it and the
        // method returns null.
        CodeMeter.CMBOXENTRY2[] pcmBoxEntry = new CodeMeter.CMBOXENTRY2[100];
        CodeMeter.CMBOXINFO cmBoxInfo = new CodeMeter.CMBOXINFO();
        long flCtrl = 4097L;
        int res;
        res = CodeMeter.cmGetBoxContents2(hcmse, flCtrl, firmcode, cmBoxInfo, pcmBoxEntry);
        try {
            for (int i = 0; i < res; ++i) {
                if (pcmBoxEntry[i].productCode == productCode
                        && (isNoExpirationTime(pcmBoxEntry[i].expirationTime) || pcmBoxEntry[i].expirationTime.toJavaDate().after(new Date()))) {
                    // The first match becomes the result, and a null quantity is normalised to 0
                    // so later additions can unbox it.
                    if (result == null) {
                        result = new CodeMeterBoxEntry(pcmBoxEntry[i]);
                        result.setEntrylicenseQuantity(result.getEntrylicenseQuantity() == null ? 0 : result.getEntrylicenseQuantity());
                    } else {
                        // Later matches add their quantity, but any entry with quantity 0 or less
                        // resets the total to 0: quantities 5, then 3, then 0 give 5, 8, 0. The
                        // expiry is overwritten with the later entry's date.
                        result.setEntrylicenseQuantity(pcmBoxEntry[i].licenseQuantity > 0
                                ? result.getEntrylicenseQuantity() + pcmBoxEntry[i].licenseQuantity : 0);
                        result.setEntryexpirationTime((pcmBoxEntry[i].expirationTime != null ? pcmBoxEntry[i].expirationTime.toJavaDate() : null));
                    }
                    // if no expiration then set expiration time to null
                    if (isNoExpirationTime(pcmBoxEntry[i].expirationTime))
                        result.setEntryexpirationTime(null);
                }
            }
        } catch (Exception e) {
            // Any exception in the loop, such as one from an unfilled array slot or date
            // conversion, is wrapped into LicenseValidationException; the finally block still
            // releases the handle.
            logWibuLatency(start, Instant.now());
            throw new LicenseValidationException("Unexpected Exception encountered while accessing Wibu CodeMeter License not found for firmcode " + firmcode + " and product code " + productCode + ". Exception " + e.getMessage());
        } finally {
            // try to clean wibu cm resources
            int retries = 5;
            // Runs on both success and exception, stops at the first successful release, and after
            // five failures gives up without throwing.
            for (int i = 1; i <= retries; i++) {
                if (releaseCMRTHandle(hcmse, i, retries))
                    break;
                LOG.warn("Retrying to release CM RT Handle {} and will retry for {} times more upon failure", hcmse, retries - i);
            }
        }

        // The result may be null when no entry matched; the caller must handle that.
        logWibuLatency(start, Instant.now());
        return result;
    }

    /**
     * Over 45000 ms and under 60000 ms logs a warning in whole seconds, so 50000 ms gives "50
     * seconds". 60000 ms or more logs an error. Anything else, including exactly 45000 ms, logs
     * info in milliseconds.
     */
    private void logWibuLatency(Instant start, Instant end) {
        long latency = end.toEpochMilli() - start.toEpochMilli();

        if (latency > 45000 && latency < 60000) {
            LOG.warn("Reading Wibu CM RT License took {} seconds", latency / 1000);
        } else if (latency >= 60000) {
            LOG.error("Reading Wibu CM RT License took {} seconds. ", latency / 1000);
        } else {
            LOG.info("Reading Wibu CM RT License took {} milliseconds. ", latency);
        }
    }

    /**
     * A nonzero return from cmRelease counts as success; zero is logged and reported as false so
     * the caller retries.
     */
    private boolean releaseCMRTHandle(long hcmse, int retryCount, int totalRetries) {
        int release;
        release = CodeMeter.cmRelease(hcmse);
        if (0 != release) {
            LOG.debug("Successfully Released CM RT Handle {} in {} tries.", hcmse, retryCount);
            return true;
        } else {
            LOG.error("Failed to released COM RT Handle {} retrying {}/{}", hcmse, retryCount, totalRetries);
        }
        return false;
    }
    
    /**
     * An expiry counts as absent only when all six time fields are zero; any nonzero field makes
     * it a real date that is compared against now.
     */
    private boolean isNoExpirationTime(CodeMeter.CMTIME time) {
        return time.day == 0 && time.hours == 0 && time.month == 0 && time.seconds == 0 && time.secondsSince01_01_2000 == 0 && time.year == 0;
    }
}
