/*
 * Holds the license-derived permission flags for adding, editing and deleting facilities, facility
 * groups and regions, and for editing global and personal preference settings. Every flag is a
 * Boolean wrapper with plain accessors and no defaults or checks, so a flag nobody set reads as
 * null rather than false.
 */
package com.galrivio.ap.components.license.dto;

/**
 * Callers that use a getter directly in a condition unbox the value, which throws
 * NullPointerException for any flag left unset, so null must be checked or defaulted first.
 */
public class LicenseConfigurationDTO {

	// facility
	private Boolean canAddFacility;
	private Boolean canEditFacility;
	private Boolean canDeleteFacility;

	// facility_group
	private Boolean canAddFacilityGroup;
	private Boolean canEditFacilityGroup;
	private Boolean canDeleteFacilityGroup;

	// region
	private Boolean canAddRegion;
	private Boolean canEditRegion;
	private Boolean canDeleteRegion;

	// global & my preference
	private Boolean canEditGlobalSetting;
	/**
	 * Like the other flags this starts as null; only an explicit setter call gives it a value.
	 */
	private Boolean canEditMyPreferenceSetting;

	public Boolean getCanAddFacility() {
		return canAddFacility;
	}

	public void setCanAddFacility(Boolean canAddFacility) {
		this.canAddFacility = canAddFacility;
	}

	public Boolean getCanEditFacility() {
		return canEditFacility;
	}

	public void setCanEditFacility(Boolean canEditFacility) {
		this.canEditFacility = canEditFacility;
	}

	public Boolean getCanDeleteFacility() {
		return canDeleteFacility;
	}

	public void setCanDeleteFacility(Boolean canDeleteFacility) {
		this.canDeleteFacility = canDeleteFacility;
	}

	public Boolean getCanAddFacilityGroup() {
		return canAddFacilityGroup;
	}

	public void setCanAddFacilityGroup(Boolean canAddFacilityGroup) {
		this.canAddFacilityGroup = canAddFacilityGroup;
	}

	public Boolean getCanEditFacilityGroup() {
		return canEditFacilityGroup;
	}

	public void setCanEditFacilityGroup(Boolean canEditFacilityGroup) {
		this.canEditFacilityGroup = canEditFacilityGroup;
	}

	public Boolean getCanDeleteFacilityGroup() {
		return canDeleteFacilityGroup;
	}

	public void setCanDeleteFacilityGroup(Boolean canDeleteFacilityGroup) {
		this.canDeleteFacilityGroup = canDeleteFacilityGroup;
	}

	public Boolean getCanAddRegion() {
		return canAddRegion;
	}

	public void setCanAddRegion(Boolean canAddRegion) {
		this.canAddRegion = canAddRegion;
	}

	public Boolean getCanEditRegion() {
		return canEditRegion;
	}

	public void setCanEditRegion(Boolean canEditRegion) {
		this.canEditRegion = canEditRegion;
	}

	public Boolean getCanDeleteRegion() {
		return canDeleteRegion;
	}

	public void setCanDeleteRegion(Boolean canDeleteRegion) {
		this.canDeleteRegion = canDeleteRegion;
	}

	public Boolean getCanEditGlobalSetting() {
		return canEditGlobalSetting;
	}

	public void setCanEditGlobalSetting(Boolean canEditGlobalSetting) {
		this.canEditGlobalSetting = canEditGlobalSetting;
	}

	public Boolean getCanEditMyPreferenceSetting() {
		return canEditMyPreferenceSetting;
	}

	public void setCanEditMyPreferenceSetting(Boolean canEditMyPreferenceSetting) {
		this.canEditMyPreferenceSetting = canEditMyPreferenceSetting;
	}

}
