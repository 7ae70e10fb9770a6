/*
 * Holds the outcome of a license check as a value object: validity flags, licensee and company
 * details, the expiration as both text and an Instant, allowed and current MAC address sets, a
 * system count, feature JSON objects and product names. The package-private constructor fills
 * every field except isGracePeriodOver and noFile, so instances can only be built from within this
 * package. Afterwards, only id, family, version, productNames and noFile have setters. Getters
 * return the stored references themselves, so callers share the sets, arrays and JSON objects with
 * the instance.
 */
package com.galrivio.ap.components.license;

import java.time.Instant;
import java.util.Arrays;
import java.util.Set;

import org.json.JSONObject;

public class License {

	boolean isValid;
	boolean isExpired;
	/**
	 * Neither the constructor nor any setter here assigns this, so it stays false unless other
	 * code in the package writes the field directly.
	 */
	boolean isGracePeriodOver;
	boolean hasValidKey;
	boolean hasValidPermission;
	String id;
	String family;
	String version;
	String licenseeName;
	String licensedCompanyName;
	String licensedCompanyId;
	String licensedCompanyContactName;
	String[] productNames;
	/**
	 * The text form and the Instant below are passed in separately, and nothing here keeps them in
	 * agreement.
	 */
	String licenseExpirationDate;
	Instant expirationDate;
	/**
	 * Kept apart from the current system's addresses in the next field, so that a caller can
	 * compare the two sets.
	 */
	Set<String> allowedMACAddr;
	Set<String> currSystemMACAddr;
	Integer numberOfSystemsAllowed;
	private JSONObject features;
	/**
	 * Filled from the constructor's mediaServerFeatures parameter and read back through
	 * getMediaServerFeatures.
	 */
	private JSONObject msFeatures;
	private JSONObject type;
	/**
	 * if the noFile flag is having true value then it means there is no License file available
	 */
	Boolean noFile;

	/**
	 * Parameters come in a different order from the field declarations, so arguments must be
	 * matched by position with care. No value is checked for null.
	 */
	License(boolean isValid, boolean isExpired, boolean hasValidKey, boolean hasValidPermission, String licenseeName,
			String licensedCompanyName, String licensedCompanyId, String licensedCompanyContactName,
			String licenseExpirationDate, Instant expirationDate, Set<String> allowedMACAddr,
			Set<String> currSystemMACAddr, Integer numberOfSystemsAllowed, String id, String family, String version,
			JSONObject features, JSONObject mediaServerFeatures, JSONObject type, String[] productNames) {

		this.isValid = isValid;
		this.isExpired = isExpired;
		this.hasValidKey = hasValidKey;
		this.hasValidPermission = hasValidPermission;
		this.licenseeName = licenseeName;
		this.licensedCompanyName = licensedCompanyName;
		this.licensedCompanyId = licensedCompanyId;
		this.licensedCompanyContactName = licensedCompanyContactName;
		this.licenseExpirationDate = licenseExpirationDate;
		this.allowedMACAddr = allowedMACAddr;
		this.currSystemMACAddr = currSystemMACAddr;
		this.numberOfSystemsAllowed = numberOfSystemsAllowed;
		this.id = id;
		this.family = family;
		this.version = version;
		this.features = features;
		this.msFeatures = mediaServerFeatures;
		this.type = type;
		this.productNames = productNames;
		this.expirationDate = expirationDate;

	}

	public boolean isValid() {
		return isValid;
	}

	public boolean isExpired() {
		return isExpired;
	}

	public boolean isGracePeriodOver() {
		return isGracePeriodOver;
	}

	public boolean isHasValidKey() {
		return hasValidKey;
	}

	public boolean isHasValidPermission() {
		return hasValidPermission;
	}

	public String getLicenseeName() {
		return licenseeName;
	}

	public String getLicensedCompanyName() {
		return licensedCompanyName;
	}

	public String getLicensedCompanyId() {
		return licensedCompanyId;
	}

	public String getLicensedCompanyContactName() {
		return licensedCompanyContactName;
	}

	public String getLicenseExpirationDate() {
		return licenseExpirationDate;
	}
	
	public Instant getExpirationDate() {
		return expirationDate;
	}

	/**
	 * Returns the live set, so changes a caller makes to it show up in this license.
	 */
	public Set<String> getAllowedMACAddr() {
		return allowedMACAddr;
	}

	public Set<String> getCurrSystemMACAddr() {
		return currSystemMACAddr;
	}

	public Integer getNumberOfSystemsAllowed() {
		return numberOfSystemsAllowed;
	}

	public JSONObject getFeatures() {
		return features;
	}

	public JSONObject getMediaServerFeatures() {
		return msFeatures;
	}

	public JSONObject getType() {
		return type;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getFamily() {
		return family;
	}

	public void setFamily(String family) {
		this.family = family;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String[] getProductNames() {
		return productNames;
	}

	public void setProductNames(String[] productNames) {
		this.productNames = productNames;
	}

	public Boolean getNoFile() {
		return noFile;
	}

	/**
	 * A Boolean rather than a boolean, so it reads as null until this setter is called, and
	 * toString prints null in that case.
	 */
	public void setNoFile(Boolean noFile) {
		this.noFile = noFile;
	}

	/**
	 * Calls toMap on type and features, so both must be non-null or this throws a
	 * NullPointerException. msFeatures, expirationDate and isGracePeriodOver are left out of the
	 * text.
	 */
	@Override
	public String toString() {
		return "License [isValid=" + isValid + ", isExpired=" + isExpired + ", hasValidKey=" + hasValidKey
				+ ", hasValidPermission=" + hasValidPermission + ", id=" + id + ", family=" + family + ", licenseeName="
				+ licenseeName + ", licensedCompanyName=" + licensedCompanyName + ", licensedCompanyId="
				+ licensedCompanyId + ", licensedCompanyContactName=" + licensedCompanyContactName + ", productNames="
				+ Arrays.toString(productNames) + ", licenseExpirationDate=" + licenseExpirationDate
				+ ", allowedMACAddr=" + allowedMACAddr + ", currSystemMACAddr=" + currSystemMACAddr
				+ ", numberOfSystemsAllowed=" + numberOfSystemsAllowed + ", noFile=" + noFile + "version=" + version
				+ ", type=" + type.toMap() + ", features=" + features.toMap() + "]";
	}
}
