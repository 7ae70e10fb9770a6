/*
 * Reads the licence entry for the first product name from a CodeMeter container through
 * CMAPIBridge and copies the outcome into the inherited licence definition fields. readWibuLicense
 * looks up the product code in the product.code map, parses it as a long and asks the bridge for
 * the entry under the configured firm code. It then sets every field from whether an entry came
 * back. When one was found, featuresJson, mediaServerFeaturesJson and typeJson run in that order,
 * because typeJson embeds the objects the other two build.
 */
package com.galrivio.ap.components.license.product;

import com.galrivio.ap.components.license.AWibuProductLicenseDefinition;
import com.galrivio.ap.components.license.configuration.IProductCodeProperties;
import com.galrivio.ap.components.license.exception.LicenseValidationException;
import com.galrivio.ap.components.license.wibu.pojo.CodeMeterBoxEntry;

import java.util.HashSet;
import java.util.Map;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Licence read from a CodeMeter container. The product code is product.code[first product name],
 * the firm code the setting wibu.firm.code. When no container or entry is found the licence is
 * invalid, expired and has no key, no features and no id.
 */
@Component
public class FieldAnalyticsLicense extends AWibuProductLicenseDefinition {

    private static final Logger LOG = LoggerFactory.getLogger(FieldAnalyticsLicense.class);

    @Autowired
    private CMAPIBridge cmApiBridge;

    @Autowired
    private IProductCodeProperties productCodeProperties;

    /**
     * Defaults to 0 when wibu.firm.code is not set.
     */
    @Value("${wibu.firm.code:0}")
    private long firmCode;

    /**
     * Reads the container and fills this definition; never throws.
     */
    public void readWibuLicense() {
        CodeMeterBoxEntry entry = null;
        Map<String, String> codes = productCodeProperties.getCode();
        // A null map and a missing key both leave productCode null, which is logged and leads to
        // the not-found outcome.
        String productCode = codes != null ? codes.get(FieldAnalyticsLicenseConstants.PRODUCT_NAMES.get(0)) : null;
        try {
            if (productCode == null) {
                LOG.error("No product.code set for {}", FieldAnalyticsLicenseConstants.PRODUCT_NAMES.get(0));
            } else {
                // The code is trimmed before parsing, so " 1001 " gives 1001; any other non-number
                // throws NumberFormatException, which is caught below.
                entry = cmApiBridge.getCMLicense(firmCode, Long.parseLong(productCode.trim()));
            }
        } catch (LicenseValidationException | NumberFormatException e) {
            // A bridge refusal and a bad product code are only logged; entry stays null and the
            // method goes on to the not-found outcome instead of throwing.
            LOG.error("Wibu license not read: {}", e.getMessage());
        }
        // Every field below is set from this flag and the entry, so each call fully replaces the
        // result of an earlier read, including a successful one.
        boolean found = entry != null;
        setValid(found);
        setExpired(!found);
        setHasValidKey(found);
        setHasValidPermission(found);
        setLicenseeName(found ? FieldAnalyticsLicenseConstants.LICENSED_NAME : "");
        setLicensedCompanyName(found ? FieldAnalyticsLicenseConstants.LICENSED_COMPANY_NAME : "");
        setLicensedCompanyId("");
        setLicensedCompanyContactName("");
        // The id is null, not empty, when nothing was found.
        setId(found ? FieldAnalyticsLicenseConstants.LICENSE_USER_ID_DEFAULT : null);
        setFamily(found ? FieldAnalyticsLicenseConstants.FIELD_ANALYTICS : "");
        setVersion(FieldAnalyticsLicenseConstants.VERSION);
        setProductNames(found ? FieldAnalyticsLicenseConstants.PRODUCT_NAMES.toArray(new String[0]) : new String[0]);
        setAllowedMACAddr(new HashSet<>());
        setCurrSystemMACAddr(new HashSet<>());
        // The expiration instant stays null both when nothing was found and when the entry carries
        // no expiration time.
        setExpirationDate(found && entry.getEntryexpirationTime() != null ? entry.getEntryexpirationTime().toInstant() : null);
        // With an entry, this is the first ten characters of the instant's ISO-8601 text, that is
        // its yyyy-MM-dd date part. An entry without an expiration time gets
        // ENTRY_EXPIRATION_TIME, and no entry gives an empty string.
        setLicenseExpirationDate(!found ? "" : entry.getEntryexpirationTime() == null
                ? FieldAnalyticsLicenseConstants.ENTRY_EXPIRATION_TIME : entry.getEntryexpirationTime().toInstant().toString().substring(0, 10));
        // A missing licence quantity counts as 0 systems.
        long maxSystem = found && entry.getEntrylicenseQuantity() != null ? entry.getEntrylicenseQuantity() : 0;
        setNumberOfSystemsAllowed((int) maxSystem);
        // All three JSON objects are reset to empty first, so a not-found read never keeps objects
        // from an earlier read.
        setFeatures(new JSONObject());
        setMediaServerFeatures(new JSONObject());
        setType(new JSONObject());
        // typeJson must come last because it reads getFeatures and getMediaServerFeatures, which
        // the two calls before it set.
        if (found) {
            featuresJson(maxSystem);
            mediaServerFeaturesJson();
            typeJson(maxSystem);
        }
    }

    @Override
    protected void typeJson(long maxSystem) {
        // Uses getId and getFamily, so it depends on readWibuLicense having set them first.
        JSONObject type = new JSONObject();
        type.put(FieldAnalyticsLicenseConstants.ID, getId());
        type.put(FieldAnalyticsLicenseConstants.FAMILY, getFamily());
        type.put(FieldAnalyticsLicenseConstants.SYSTEMS, maxSystem);
        type.put(FieldAnalyticsLicenseConstants.FEATURES, getFeatures());
        type.put(FieldAnalyticsLicenseConstants.MEDIASERVERFEATURES, getMediaServerFeatures());
        setType(type);
    }

    @Override
    protected void featuresJson(long maxSystem) {
        JSONObject features = new JSONObject();
        // Only the system count comes from the container; the dashboard and data source limits are
        // fixed constants.
        features.put(FieldAnalyticsLicenseConstants.SYSTEMS, maxSystem);
        features.put(FieldAnalyticsLicenseConstants.MAX_DASH_SHARED, FieldAnalyticsLicenseConstants.MAX_DASH_SHARED_COUNT);
        features.put(FieldAnalyticsLicenseConstants.MAX_DASH_PER_USER, FieldAnalyticsLicenseConstants.MAX_DASH_PER_USER_COUNT);
        features.put(FieldAnalyticsLicenseConstants.DATA_SOURCE_LIMIT, FieldAnalyticsLicenseConstants.DATA_SOURCE_LIMIT_COUNT);
        setFeatures(features);
    }

    @Override
    protected void mediaServerFeaturesJson() {
        // The media device limit is a constant, and the media server feature object is left empty.
        setMediaDevicesLimit(FieldAnalyticsLicenseConstants.MEDIA_SERVER_LIMIT_COUNT);
        setMediaServerFeatures(new JSONObject());
    }
}
