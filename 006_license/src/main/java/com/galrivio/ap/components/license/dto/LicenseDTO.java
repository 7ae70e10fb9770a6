/*
 * Carries the result of a license check together with licensee details, expiry, MAC address sets,
 * system count, product identity and free-form type and feature maps. All state lives in
 * independent fields with direct getters and setters; nothing here derives one field from another
 * or checks consistency. Collections, maps and the array are stored and returned as the same
 * references the caller passed, so later changes to them show through this object. Defaults differ
 * by field: primitives start false, daysToExpire at -1, maxNumberOfDashboardsAllowed at 0, and all
 * other object fields at null.
 */
package com.galrivio.ap.components.license.dto;

import java.time.Instant;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;

public class LicenseDTO {

	/**
	 * The accessors are named isValid/setValid, so bean-based tools see this property as "valid",
	 * not "isValid"; the same holds for isExpired.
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
	 * The expiry is held twice, as text and as an Instant, and the two setters are separate, so a
	 * caller that updates one must update the other itself.
	 */
	private String licenseExpirationDate;
	private Instant expirationDate;
	/**
	 * -1 stays until setDaysToExpire is called, so a negative value means no day count was
	 * assigned.
	 */
	private long daysToExpire = -1;

	private Set<String> allowedMACAddr;
	private Set<String> currSystemMACAddr;

	/**
	 * Boxed, so an unset limit is null and must be checked before arithmetic or comparison.
	 */
	private Integer numberOfSystemsAllowed;

	private String id;
	private String family;
	private String version;

	/**
	 * The getter returns this same array, so editing its elements changes the DTO's contents.
	 */
	private String[] productNames;
	private Map<String, Object> type;
	private Map<String, Object> features;
	private Boolean noFile;
	/**
	 * Unlike the other boxed fields this starts at 0, so an unset limit reads as zero dashboards,
	 * not null.
	 */
	private Integer maxNumberOfDashboardsAllowed = 0;

	public boolean isValid() {
		return isValid;
	}

	public void setValid(boolean isValid) {
		this.isValid = isValid;
	}

	public boolean isExpired() {
		return isExpired;
	}

	public void setExpired(boolean isExpired) {
		this.isExpired = isExpired;
	}

	public boolean isHasValidKey() {
		return hasValidKey;
	}

	public void setHasValidKey(boolean hasValidKey) {
		this.hasValidKey = hasValidKey;
	}

	public boolean isHasValidPermission() {
		return hasValidPermission;
	}

	public void setHasValidPermission(boolean hasValidPermission) {
		this.hasValidPermission = hasValidPermission;
	}

	public String getLicenseeName() {
		return licenseeName;
	}

	public void setLicenseeName(String licenseeName) {
		this.licenseeName = licenseeName;
	}

	public String getLicensedCompanyName() {
		return licensedCompanyName;
	}

	public void setLicensedCompanyName(String licensedCompanyName) {
		this.licensedCompanyName = licensedCompanyName;
	}

	public String getLicensedCompanyId() {
		return licensedCompanyId;
	}

	public void setLicensedCompanyId(String licensedCompanyId) {
		this.licensedCompanyId = licensedCompanyId;
	}

	public String getLicensedCompanyContactName() {
		return licensedCompanyContactName;
	}

	public void setLicensedCompanyContactName(String licensedCompanyContactName) {
		this.licensedCompanyContactName = licensedCompanyContactName;
	}

	public String getLicenseExpirationDate() {
		return licenseExpirationDate;
	}

	public void setLicenseExpirationDate(String licenseExpirationDate) {
		this.licenseExpirationDate = licenseExpirationDate;
	}

	public Instant getExpirationDate() {
		return expirationDate;
	}

	public void setExpirationDate(Instant expirationDate) {
		this.expirationDate = expirationDate;
	}

	public Set<String> getAllowedMACAddr() {
		return allowedMACAddr;
	}

	public void setAllowedMACAddr(Set<String> allowedMACAddr) {
		this.allowedMACAddr = allowedMACAddr;
	}

	public Set<String> getCurrSystemMACAddr() {
		return currSystemMACAddr;
	}

	public void setCurrSystemMACAddr(Set<String> currSystemMACAddr) {
		this.currSystemMACAddr = currSystemMACAddr;
	}

	public Integer getNumberOfSystemsAllowed() {
		return numberOfSystemsAllowed;
	}

	public void setNumberOfSystemsAllowed(Integer numberOfSystemsAllowed) {
		this.numberOfSystemsAllowed = numberOfSystemsAllowed;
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

	public String[] getProductNames() {
		return productNames;
	}

	public void setProductNames(String[] productNames) {
		this.productNames = productNames;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public Map<String, Object> getFeatures() {
		return features;
	}

	public void setFeatures(Map<String, Object> featuresJson) {
		this.features = featuresJson;
	}

	public Map<String, Object> getType() {
		return type;
	}

	public void setType(Map<String, Object> typeJson) {
		this.type = typeJson;
	}

	public Boolean getNoFile() {
		return noFile;
	}

	public void setNoFile(Boolean noFile) {
		this.noFile = noFile;
	}

	public long getDaysToExpire() {
		return daysToExpire;
	}

	public void setDaysToExpire(long daysToExpire) {
		this.daysToExpire = daysToExpire;
	}

	public Integer getMaxNumberOfDashboardsAllowed() {
		return maxNumberOfDashboardsAllowed;
	}

	public void setMaxNumberOfDashboardsAllowed(Integer maxNumberOfDashboardsAllowed) {
		this.maxNumberOfDashboardsAllowed = maxNumberOfDashboardsAllowed;
	}
	

	@Override
	public String toString() {
		// Built by string concatenation, so null fields print as "null"; Arrays.toString prints
		// the product names' contents rather than the array's identity. expirationDate and
		// maxNumberOfDashboardsAllowed are not included.
		return "LicenseDTO [isValid=" + isValid + ", isExpired=" + isExpired + ", hasValidKey=" + hasValidKey
				+ ", hasValidPermission=" + hasValidPermission + ", licenseeName=" + licenseeName
				+ ", licensedCompanyName=" + licensedCompanyName + ", licensedCompanyId=" + licensedCompanyId
				+ ", licensedCompanyContactName=" + licensedCompanyContactName + ", licenseExpirationDate="
				+ licenseExpirationDate + ", allowedMACAddr=" + allowedMACAddr + ", currSystemMACAddr="
				+ currSystemMACAddr + ", type=" + type + ", numberOfSystemsAllowed=" + numberOfSystemsAllowed
				+ ", version=" + version + ", id=" + id + ", family=" + family + ", productNames="
				+ Arrays.toString(productNames) + ", noFile=" + noFile + ", daysToExpire=" + daysToExpire+", features=" + features +"]";
	}

}
