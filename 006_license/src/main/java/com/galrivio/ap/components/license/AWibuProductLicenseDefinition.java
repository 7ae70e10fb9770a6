/*
 * Holds license attributes that product-specific subclasses fill through protected setters and
 * three abstract JSON hooks. getLicense then packs them into a License. The media-device limit and
 * the licensed ICR, Lector and IP camera maxima are kept here but are neither passed to License
 * nor shown by toString, which prints every other field. Fields that were never set reach License
 * as null, false or zero.
 */
package com.galrivio.ap.components.license;

import java.time.Instant;
import java.util.Arrays;
import java.util.Set;

import org.json.JSONObject;

public abstract class AWibuProductLicenseDefinition {
    /**
     * These four flags become License's first four constructor arguments, in this order, and stay
     * false until a setter changes them.
     */
    private boolean isValid;
    private boolean isExpired;
    private boolean hasValidKey;
    private boolean hasValidPermission;

    private String licenseeName;
    private String licensedCompanyName;
    private String licensedCompanyId;
    private String licensedCompanyContactName;

    /**
     * The text form of the expiry, which APLicense compares with "unlimited"; expirationDate holds
     * the instant used for the grace-period comparison.
     */
    private String licenseExpirationDate;
    private Instant expirationDate;
    /**
     * Null until set, and passed to License as they are.
     */
    private Set<String> allowedMACAddr;
    private Set<String> currSystemMACAddr;
    /**
     * Boxed, so it stays null when never set, unlike the long limits below, which default to 0.
     */
    private Integer numberOfSystemsAllowed;
    private String id;
    private String family;
    private String version;
    private JSONObject features;
    private JSONObject mediaServerFeatures;
    private JSONObject type;
    private String[] productNames;
    /**
     * These limits exist only in this class; getLicense does not carry them into License.
     */
    private long mediaDevicesLimit;
    private long licensedMaxIcr;
    private long licensedMaxLector;
    private long licensedMaxIpCams;

    /**
     * Builds a new License from the current field values on each call, so later setter calls
     * affect only Licenses built after them.
     */
    public License getLicense() {
        License license = new License(this.isValid, this.isExpired, this.hasValidKey, this.hasValidPermission,
                this.licenseeName, this.licensedCompanyName, this.licensedCompanyId, this.licensedCompanyContactName,
                this.licenseExpirationDate,
                this.expirationDate, this.allowedMACAddr, this.currSystemMACAddr, this.numberOfSystemsAllowed, this.id,
                this.family,
                this.version, this.features, this.mediaServerFeatures, this.type, this.productNames);
        return license;
    }

    /**
     * Subclass hooks that take a system count. The base class never calls them, so the subclass
     * decides when they run and which fields they fill.
     */
    protected abstract void typeJson(long maxSystem);

    protected abstract void featuresJson(long maxSystem);

    protected abstract void mediaServerFeaturesJson();

    protected boolean isValid() {
        return isValid;
    }

    protected void setValid(boolean isValid) {
        this.isValid = isValid;
    }

    protected boolean isExpired() {
        return isExpired;
    }

    protected void setExpired(boolean isExpired) {
        this.isExpired = isExpired;
    }

    protected boolean isHasValidKey() {
        return hasValidKey;
    }

    protected void setHasValidKey(boolean hasValidKey) {
        this.hasValidKey = hasValidKey;
    }

    protected boolean isHasValidPermission() {
        return hasValidPermission;
    }

    protected void setHasValidPermission(boolean hasValidPermission) {
        this.hasValidPermission = hasValidPermission;
    }

    protected String getLicenseeName() {
        return licenseeName;
    }

    protected void setLicenseeName(String licenseeName) {
        this.licenseeName = licenseeName;
    }

    protected String getLicensedCompanyName() {
        return licensedCompanyName;
    }

    protected void setLicensedCompanyName(String licensedCompanyName) {
        this.licensedCompanyName = licensedCompanyName;
    }

    protected String getLicensedCompanyId() {
        return licensedCompanyId;
    }

    protected void setLicensedCompanyId(String licensedCompanyId) {
        this.licensedCompanyId = licensedCompanyId;
    }

    protected String getLicensedCompanyContactName() {
        return licensedCompanyContactName;
    }

    protected void setLicensedCompanyContactName(String licensedCompanyContactName) {
        this.licensedCompanyContactName = licensedCompanyContactName;
    }

    protected String getLicenseExpirationDate() {
        return licenseExpirationDate;
    }

    protected void setLicenseExpirationDate(String licenseExpirationDate) {
        this.licenseExpirationDate = licenseExpirationDate;
    }

    protected Instant getExpirationDate() {
        return expirationDate;
    }

    protected void setExpirationDate(Instant expirationDate) {
        this.expirationDate = expirationDate;
    }

    protected Set<String> getAllowedMACAddr() {
        return allowedMACAddr;
    }

    protected void setAllowedMACAddr(Set<String> allowedMACAddr) {
        this.allowedMACAddr = allowedMACAddr;
    }

    protected Set<String> getCurrSystemMACAddr() {
        return currSystemMACAddr;
    }

    protected void setCurrSystemMACAddr(Set<String> currSystemMACAddr) {
        this.currSystemMACAddr = currSystemMACAddr;
    }

    protected Integer getNumberOfSystemsAllowed() {
        return numberOfSystemsAllowed;
    }

    protected void setNumberOfSystemsAllowed(Integer numberOfSystemsAllowed) {
        this.numberOfSystemsAllowed = numberOfSystemsAllowed;
    }

    protected String getId() {
        return id;
    }

    protected void setId(String id) {
        this.id = id;
    }

    protected String getFamily() {
        return family;
    }

    protected void setFamily(String family) {
        this.family = family;
    }

    protected String getVersion() {
        return version;
    }

    protected void setVersion(String version) {
        this.version = version;
    }

    protected JSONObject getFeatures() {
        return features;
    }

    protected void setFeatures(JSONObject features) {
        this.features = features;
    }

    protected JSONObject getType() {
        return type;
    }

    protected void setType(JSONObject type) {
        this.type = type;
    }

    protected String[] getProductNames() {
        return productNames;
    }

    protected void setProductNames(String[] productNames) {
        this.productNames = productNames;
    }

    /**
     * The media-server features and device-limit accessors are public, while the other accessors
     * are protected and reachable only from subclasses and this package.
     */
    public JSONObject getMediaServerFeatures() {
        return mediaServerFeatures;
    }

    public void setMediaServerFeatures(JSONObject mediaServerFeatures) {
        this.mediaServerFeatures = mediaServerFeatures;
    }

    public long getMediaDevicesLimit() {
        return mediaDevicesLimit;
    }

    public void setMediaDevicesLimit(long mediaDevicesLimit) {
        this.mediaDevicesLimit = mediaDevicesLimit;
    }

    protected long getLicensedMaxIcr() {
        return licensedMaxIcr;
    }

    protected void setLicensedMaxIcr(long licensedMaxIcr) {
        this.licensedMaxIcr = licensedMaxIcr;
    }

    protected long getLicensedMaxLector() {
        return licensedMaxLector;
    }

    protected void setLicensedMaxLector(long licensedMaxLector) {
        this.licensedMaxLector = licensedMaxLector;
    }

    protected long getLicensedMaxIpCams() {
        return licensedMaxIpCams;
    }

    protected void setLicensedMaxIpCams(long licensedMaxIpCams) {
        this.licensedMaxIpCams = licensedMaxIpCams;
    }

    /**
     * Meant for logging; productNames is expanded with Arrays.toString so that names appear
     * instead of an array reference.
     */
    @Override
    public String toString() {
        return "AWibuProductLicenseDefinition [isValid=" + isValid + ", isExpired=" + isExpired + ", hasValidKey="
                + hasValidKey + ", hasValidPermission=" + hasValidPermission + ", licenseeName=" + licenseeName
                + ", licensedCompanyName=" + licensedCompanyName + ", licensedCompanyId=" + licensedCompanyId
                + ", licensedCompanyContactName=" + licensedCompanyContactName + ", licenseExpirationDate="
                + licenseExpirationDate + ", expirationDate=" + expirationDate + ", allowedMACAddr=" + allowedMACAddr
                + ", currSystemMACAddr=" + currSystemMACAddr + ", numberOfSystemsAllowed=" + numberOfSystemsAllowed
                + ", id=" + id + ", family=" + family + ", version=" + version + ", features=" + features
                + ", mediaServerFeatures=" + mediaServerFeatures + ", type=" + type + ", productNames="
                + Arrays.toString(productNames) + "]";
    }
}
