/*
 * Builds the one License object the application relies on, either from the FieldAnalyticsLicense
 * bean or from the license XML file read with LicenseChecker. On the file path, the permission's
 * type string is parsed as JSON and its id, family, version, features and media-server features
 * are copied into License. MAC binding and a 30-day expiry grace are then applied. Feature and
 * type JSON are cached in fields; a read-write lock guards the file-based rebuild,
 * setFeaturesAsJSON and the two map getters. The remaining public methods check a given license
 * string by itself and leave the stored License untouched, though two of them overwrite
 * typeFieldAsJson.
 */
package com.galrivio.ap.components.license;

import com.galrivio.ap.components.license.product.FieldAnalyticsLicense;

import de.sick.appstudio.license.LicenseChecker;
import de.sick.appstudio.license.Permission;

import java.io.File;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.annotation.PostConstruct;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;
import org.springframework.util.ObjectUtils;

@Component
public class APLicense {

    @Autowired
    private Environment env;
    @Autowired(required = false)
    private FieldAnalyticsLicense faLicense;
    private LicenseChecker licenseChecker;
    private License license;
    private static final String ALLOWED_SYSTEMS = "systems";
    private static final String ALLOWED_MACS = "macs";
    private static final String FEATURES = "features";
    private static final String MS_FEATURES = "mediaServerFeatures";
    private static final String FAMILY = "family";
    private static final String ID = "id";
    private static final String VERSION = "version";

    public static final String LICENSE_FILE_LOCATION = "./license/license.xml";
    public static final String LICENSE_FILE_FOLDER = "license";
    public static final String UNLIMITED_VALIDITY = "unlimited";
    /**
     * Type JSON used when no license file exists, with no systems, no allowed MACs and two
     * features. If the file's type string is not valid JSON, this field keeps its previous value,
     * which on the first run is this default.
     */
    private JSONObject typeFieldAsJson = new JSONObject("{id:null , family:null , systems:0 , macs: [], features: {\"FEATURE1\" : true, \"FEATURE2\" : true}}");
    /**
     * Version stored in License when the type JSON has no usable version entry.
     */
    private String DEFAULT_LICENSE_VERSION = "1.3";
    private JSONObject typeJson;
    private JSONObject featuresJson;
    private JSONObject msFeaturesJson;
    /**
     * The write lock is held for the whole file-based rebuild and in setFeaturesAsJSON;
     * getfeaturesAsMap and getTypeAsMap take the read lock, so they never see a half-rebuilt
     * state.
     */
    private final ReadWriteLock readWriteLock = new ReentrantReadWriteLock();
    private final Lock readLock = readWriteLock.readLock();
    private final Lock writeLock = readWriteLock.writeLock();

    public static final Logger LOG = LoggerFactory.getLogger(APLicense.class);

    /**
     * Runs once after injection. On the wibu path the feature caches are filled only when the Wibu
     * license has at least one feature; otherwise they stay null. That path takes no lock.
     */
    @PostConstruct
    public final void initializeLicenseInfo() {
        // containsProperty is checked first, so equalsIgnoreCase never runs on a missing value.
        // Any value other than "true" (ignoring case), or a missing FieldAnalyticsLicense bean,
        // falls back to the XML file.
        if (env.containsProperty("wibu.enabled") && env.getProperty("wibu.enabled").equalsIgnoreCase("true")
                && faLicense != null) {
            initializeWibuLicenseInfo();
            if (license.getFeatures() != null && license.getFeatures().keySet() != null
                    && !license.getFeatures().keySet().isEmpty()) {
                this.featuresJson = license.getFeatures() != null ? new JSONObject(license.getFeatures().toString())
                        : null;
                this.msFeaturesJson = license.getMediaServerFeatures() != null
                        ? new JSONObject(license.getMediaServerFeatures().toString()) : null;
            }
        } else {
            initializeTraditionalLicenseInfo();
        }
    }

    /**
     * Needs faLicense to be non-null. readWibuLicense is called before getLicense, so the stored
     * License is built after that read.
     */
    public final void initializeWibuLicenseInfo() {
        faLicense.readWibuLicense();
        this.license = faLicense.getLicense();
    }

    public final void initializeTraditionalLicenseInfo() {
        writeLock.lock();
        try {
            // A fresh LicenseChecker is made on every rebuild; getLicenseChecker returns the one
            // from the latest run.
            licenseChecker = new LicenseChecker();
            File file = new File(LICENSE_FILE_LOCATION);
            if (file.exists()) {
                licenseChecker.setPermission(file);
                try {
                    // The permission's type field carries the JSON that holds id, family, version,
                    // features, systems and MACs.
                    typeFieldAsJson = new JSONObject(licenseChecker.getPermission().getType());
                } catch (JSONException e) {
                    LOG.error("Malformatted JSON String: {} {}", licenseChecker.getPermission().getType(),
                            e.getMessage());
                    LOG.debug("JSONException: ", e);
                }
            }
            String id = null, family = null, version = null;
            JSONObject features = null, mediaServerFeatures = null;
            if (typeFieldAsJson != null) {
                // Copied through toString so that typeJson stays as parsed here, even when
                // hasValidMacAddress or hasValidIdAndName later replace typeFieldAsJson.
                this.typeJson = new JSONObject(typeFieldAsJson.toString());
                // A key holding JSON null is treated like a missing key. getString throws
                // JSONException if the value is not a string.
                if (typeFieldAsJson.has(ID) && typeFieldAsJson.get(ID) != null
                        && !typeFieldAsJson.get(ID).equals(JSONObject.NULL)) {
                    id = typeFieldAsJson.getString(ID);
                } else {
                    LOG.warn("License ID not present");
                }
                if (typeFieldAsJson.has(FAMILY) && typeFieldAsJson.get(FAMILY) != null
                        && !typeFieldAsJson.get(FAMILY).equals(JSONObject.NULL)) {
                    family = typeFieldAsJson.getString(FAMILY);
                } else {
                    LOG.warn("License Family not present");
                }
                if (typeFieldAsJson.has(VERSION) && typeFieldAsJson.get(VERSION) != null
                        && !typeFieldAsJson.get(VERSION).equals(JSONObject.NULL)) {
                    version = typeFieldAsJson.getString(VERSION);
                } else {
                    LOG.info("License ID not present in license, default version is 1.3");
                    version = DEFAULT_LICENSE_VERSION;
                }
                // getJSONObject throws if the entry exists but is not an object.
                if (typeFieldAsJson.has(FEATURES)) {
                    features = typeFieldAsJson.getJSONObject(FEATURES);
                }
                if (typeFieldAsJson.has(MS_FEATURES)) {
                    mediaServerFeatures = typeFieldAsJson.getJSONObject(MS_FEATURES);
                }
            }
            if (file.exists()) {
                // Arguments follow the License order isValid, isExpired, hasValidKey,
                // hasValidPermission, names, expiry text and instant, allowed MACs, current MACs,
                // systems, id, family, version, features, type, products. isValid starts false and
                // only the MAC match below can set it true.
                license = new License(false, licenseChecker.getPermission().isExpired(),
                        licenseChecker.getPermission().checkKey(), licenseChecker.getPermission().isValid(),
                        licenseChecker.getName(), licenseChecker.getPermission().getCompany(),
                        licenseChecker.getPermission().getCompanyID(), licenseChecker.getPermission().getContact(),
                        licenseChecker.getPermission().getExpiration().toLowerCase(),
                        licenseChecker.getPermission().getExpirationDate(), new HashSet<>(), getSystemMacAddress(), 0,
                        id, family, version, features, mediaServerFeatures, typeJson,
                        licenseChecker.getPermission().getProducts());
            } else {
                String blankString = "";
                // Without a file the license starts expired, with no key, no permission and a null
                // expiry. The expiry check below then finds no "unlimited" text and a null
                // instant, so isValid stays false.
                license = new License(false, true, false, false, blankString, blankString, blankString, blankString,
                        null, null, new HashSet<>(), getSystemMacAddress(), 0, id, blankString, version, features,
                        mediaServerFeatures, new JSONObject(), new String[0]);
            }
            license.setNoFile(!file.exists() ? Boolean.TRUE : Boolean.FALSE);
            // The caches are replaced only when the parsed features are non-empty; otherwise they
            // keep their earlier value, which is null on the first run.
            if (features != null && features.keySet() != null && !features.keySet().isEmpty()) {
                this.featuresJson = license.getFeatures() != null ? new JSONObject(license.getFeatures().toString())
                        : null;
            }
            if (mediaServerFeatures != null && mediaServerFeatures.keySet() != null
                    && !mediaServerFeatures.keySet().isEmpty()) {
                this.msFeaturesJson = license.getMediaServerFeatures() != null
                        ? new JSONObject(license.getMediaServerFeatures().toString()) : null;
            }

            // optInt yields 0 when the value cannot be read as a number.
            if (typeFieldAsJson.has(ALLOWED_SYSTEMS)) {
                license.numberOfSystemsAllowed = typeFieldAsJson.optInt(ALLOWED_SYSTEMS);
            }
            if (typeFieldAsJson.has(ALLOWED_MACS)) {
                // Allowed MACs are normalised to upper case with colons, so "aa-bb-cc-dd-ee-ff" is
                // stored as "AA:BB:CC:DD:EE:FF".
                JSONArray jsonArr = typeFieldAsJson.getJSONArray(ALLOWED_MACS);
                for (int i = 0; i < jsonArr.length(); i++) {
                    license.getAllowedMACAddr().add(jsonArr.getString(i).replaceAll("-", ":").toUpperCase());
                }
            }
            // Warns only for empty strings; a null id or family was already logged above.
            if ((license.getId() != null && license.getId().isEmpty())
                    || (license.getFamily() != null && license.getFamily().isEmpty())) {
                LOG.warn("License ID and Family should not be empty.");
            }
            // The license becomes valid only if LicenseChecker accepts it and at least one local
            // MAC appears in the allowed list. With the default empty list no match is possible.
            if (licenseChecker.isValid()) {
                if (license.getNumberOfSystemsAllowed() >= 0) {
                    // Match system MAC addresses written with '-' as well as with ':'
                    Set<String> systemMacs = license.getCurrSystemMACAddr();
                    Set<String> systemMacsWithColon = new HashSet<>();
                    for (String systemMac : systemMacs) {
                        systemMacsWithColon.add(systemMac.replaceAll("-", ":"));
                    }
                    // The set holds both forms, but the colon form is the one that can equal the
                    // normalised allowed entries.
                    systemMacsWithColon.addAll(systemMacs);

                    for (String myMac : systemMacsWithColon) {
                        if (license.getAllowedMACAddr().contains(myMac.toUpperCase())) {
                            license.isValid = true;
                            break;
                        }
                    }
                }
            }
            // Expired licenses stay usable for a 30 day grace period
            if (!UNLIMITED_VALIDITY.equalsIgnoreCase(license.licenseExpirationDate)) {
                // A license whose expiry text is not "unlimited" but that has no expiry instant is
                // always invalid.
                if (license.getExpirationDate() == null) {
                    license.isValid = false;
                } else {
                    ZonedDateTime current = Instant.now().atZone(ZoneId.of("UTC"));
                    // An expiry 10 days ago leaves the flags as they are. An expiry 31 days ago
                    // falls before now minus 30 days, so the license is marked invalid, expired
                    // and out of grace, even after a MAC match.
                    if (license.getExpirationDate().isBefore(current.minusDays(30).toInstant())) {
                        LOG.warn("License Expired 30 days ago");
                        license.isValid = false;
                        license.isExpired = true;
                        license.isGracePeriodOver = true;
                    }
                }
            }
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * These three getters take no lock and return the cached objects themselves, so callers share
     * them.
     */
    public final JSONObject licenseTypeFieldAsJSON() {
        return this.typeJson;
    }

    public final JSONObject featuresAsJSON() {
        return this.featuresJson;
    }

    public final JSONObject msFeaturesAsJSON() {
        return this.msFeaturesJson;
    }

    /**
     * Replaces the features cache used by featuresAsJSON and getfeaturesAsMap; msFeaturesJson is
     * left as it is.
     */
    public final void setFeaturesAsJSON(JSONObject jsonObject) {
        writeLock.lock();
        try {
            this.featuresJson = jsonObject;
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Returns null when no features are cached; otherwise toMap builds a new map from the JSON.
     */
    public final Map<String, Object> getfeaturesAsMap() {
        readLock.lock();
        Map<String, Object> featuresMap = null;
        try {
            featuresMap = featuresJson != null ? featuresJson.toMap() : null;
        } finally {
            readLock.unlock();
        }

        return featuresMap;
    }

    /**
     * Reads the type JSON of the current License. On the no-file path this is an empty JSONObject,
     * which gives an empty map.
     */
    public final Map<String, Object> getTypeAsMap() {
        readLock.lock();
        Map<String, Object> typeMap = null;
        try {
            typeMap = getLicense().getType() != null ? getLicense().getType().toMap() : null;
        } finally {
            readLock.unlock();
        }

        return typeMap;
    }

    /**
     * Needs a valid key, a valid permission and a license that has not expired, all three. It does
     * not use the stored License or the MAC binding.
     */
    public static boolean isLicenseValid(String licenseString) {
        Permission permission = new Permission(licenseString);
        return (permission.checkKey() && permission.isValid() && !permission.isExpired());
    }

    /**
     * Lists the hardware addresses of the local network interfaces as upper-case hex pairs joined
     * by '-', for example "0A-1B-2C-3D-4E-5F". If a SocketException occurs, the addresses gathered
     * before it are returned.
     */
    public Set<String> getSystemMacAddress() {
        Set<String> macs = new HashSet<>();
        try {
            Enumeration<NetworkInterface> networks = NetworkInterface.getNetworkInterfaces();
            while (networks.hasMoreElements()) {
                NetworkInterface network = networks.nextElement();
                // Interfaces without a hardware address return null and are skipped.
                byte[] mac = network.getHardwareAddress();
                if (mac != null) {
                    StringBuilder sb = new StringBuilder();
                    for (int i = 0; i < mac.length; i++) {
                        // %02X prints a negative byte as unsigned, so 0xAB appears as "AB", not as
                        // a sign-extended value.
                        sb.append(String.format("%02X%s", mac[i], (i < mac.length - 1) ? "-" : ""));

                    }
                    // Only 6-byte addresses are kept; longer or shorter hardware addresses are
                    // dropped.
                    if (sb.toString().split("-").length == 6) {
                        macs.add(sb.toString());
                    }
                }
            }
        } catch (SocketException e) {
            LOG.error("Error while getting current system's MAC addresses. {} {} ", e.getMessage(), e);
            LOG.debug("Exception: ", e);
        }
        LOG.info("System MAC addresses: {}", macs);
        return macs;
    }

    /**
     * Returns true when the type JSON has no "macs" entry, or when any listed MAC matches this
     * machine. An empty "macs" array returns false. It overwrites the shared typeFieldAsJson with
     * this license's type.
     */
    public boolean hasValidMacAddress(String licenseString) {
        Permission permission = new Permission(licenseString);
        int macAddressMatched = 0;
        String type = permission.getType();
        typeFieldAsJson = new JSONObject(type);
        if (typeFieldAsJson.has(ALLOWED_MACS)) {
            JSONArray jsonArr = typeFieldAsJson.getJSONArray(ALLOWED_MACS);

            // Match system MAC addresses written with '-' as well as with ':'
            Set<String> systemMacs = getSystemMacAddress();
            Set<String> systemMacsWithColon = new HashSet<>();
            for (String systemMac : systemMacs) {
                systemMacsWithColon.add(systemMac.replaceAll("-", ":"));
            }
            systemMacsWithColon.addAll(systemMacs);

            for (int i = 0; i < jsonArr.length(); i++) {
                // Each allowed entry gets the same '-' to ':' and upper-case normalisation as in
                // the file-based rebuild before the lookup.
                if (systemMacsWithColon.contains(jsonArr.getString(i).replaceAll("-", ":").toUpperCase())) {
                    macAddressMatched++;
                    break;
                }
            }
            if (macAddressMatched == 0) {
                // not matched with any MAC address
                return false;
            } else {
                // matched with any MAC address
                return true;
            }
        }
        return true;
    }

    /**
     * True only when the first full name and the type's id are both non-empty. It overwrites
     * typeFieldAsJson, and getString throws if id is not a string.
     */
    public boolean hasValidIdAndName(String licenseString) {
        Permission permission = new Permission(licenseString);
        String type = permission.getType();
        typeFieldAsJson = new JSONObject(type);
        String[] names = permission.getFullNames();
        String name = "";
        String id = "";
        if (names != null && names.length > 0) {
            name = names[0];
        }
        if (typeFieldAsJson.has(ID)) {
            id = typeFieldAsJson.getString(ID);
        }
        return !(ObjectUtils.isEmpty(name) || ObjectUtils.isEmpty(id));
    }

    /**
     * Still null if only the wibu path has run, since only the file-based rebuild assigns it.
     */
    @Deprecated
    public final LicenseChecker getLicenseChecker() {
        return licenseChecker;
    }

    public final License getLicense() {
        return license;
    }

    /**
     * Both setters change the shared License directly, without the lock; they fail if no License
     * has been built yet.
     */
    public final void setLicenseValid(boolean status) {
        license.isValid = status;
    }

    public final void setLicenseExpire(boolean status) {
        license.isExpired = status;
    }

    /**
     * Checks that count-like entries in a license string are plain non-negative integers. For
     * example, "12" passes while "-1" and "1.5" fail. A features object is required; media-server
     * features are read only when DD_MEDIA_SERVER is true.
     */
    public boolean hasValidFeatureValues(String license) {
        Permission permission = new Permission(license);
        String type = permission.getType();
        JSONObject typeJson = new JSONObject(type);
        JSONObject feature = typeJson.getJSONObject(FEATURES);
        JSONObject msFeatures = feature.has("DD_MEDIA_SERVER") && feature.getBoolean("DD_MEDIA_SERVER")
                ? typeJson.getJSONObject(MS_FEATURES) : null;
        boolean isValid = true;

        if (typeJson.has(ALLOWED_SYSTEMS) && !StringUtils.isNumeric(typeJson.get(ALLOWED_SYSTEMS).toString())) {
            isValid = false;
        }
        // sub-system counts must be numeric and add up to the number of systems
        if (typeJson.has(ALLOWED_SYSTEMS) && typeJson.has("system-setup")) {
            JSONObject subFeature = typeJson.getJSONObject("system-setup");
            if (subFeature.has("active-active")
                    && !StringUtils.isNumeric(subFeature.get("active-active").toString())) {
                isValid = false;
            }
            if (subFeature.has("active-passive")
                    && !StringUtils.isNumeric(subFeature.get("active-passive").toString())) {
                isValid = false;
            }
            if (subFeature.has("non-redundant")
                    && !StringUtils.isNumeric(subFeature.get("non-redundant").toString())) {
                isValid = false;
            }
            // Runs only if every earlier check passed. For example, 10 systems with active-active
            // 4, active-passive 3 and non-redundant 3 keeps the result true, while a sum of 9
            // makes it false.
            if (isValid && (((int) typeJson.get(ALLOWED_SYSTEMS) != (int) subFeature.get("active-active")
                    + (int) subFeature.get("active-passive") + (int) subFeature.get("non-redundant")))) {
                isValid = false;
            }
        }
        // The same numeric rule applies when the systems count sits inside features, not only at
        // the top level.
        if (feature.has(ALLOWED_SYSTEMS) && !StringUtils.isNumeric(feature.get(ALLOWED_SYSTEMS).toString())) {
            isValid = false;
        }
        if (feature.has("MAX_DASH_SHARED") && !StringUtils.isNumeric(feature.get("MAX_DASH_SHARED").toString())) {
            isValid = false;
        }
        if (feature.has("MAX_DASH_PER_USR") && !StringUtils.isNumeric(feature.get("MAX_DASH_PER_USR").toString())) {
            isValid = false;
        }

        // Media-server user limits are checked only when DD_MEDIA_SERVER enabled them above.
        if (msFeatures != null) {
            if (msFeatures.has("MAX_IPCAM_USERS")
                    && !StringUtils.isNumeric(msFeatures.get("MAX_IPCAM_USERS").toString())) {
                isValid = false;
            }
            if (msFeatures.has("MAX_ICR_USERS") && !StringUtils.isNumeric(msFeatures.get("MAX_ICR_USERS").toString())) {
                isValid = false;
            }
            if (msFeatures.has("MAX_LECTOR_USERS")
                    && !StringUtils.isNumeric(msFeatures.get("MAX_LECTOR_USERS").toString())) {
                isValid = false;
            }
            if (msFeatures.has("MAX_OTHER_FTP_USERS")
                    && !StringUtils.isNumeric(msFeatures.get("MAX_OTHER_FTP_USERS").toString())) {
                isValid = false;
            }
            if (msFeatures.has("MAX_INSPECTORP_USERS")
                    && !StringUtils.isNumeric(msFeatures.get("MAX_INSPECTORP_USERS").toString())) {
                isValid = false;
            }
        }

        return isValid;
    }
}
