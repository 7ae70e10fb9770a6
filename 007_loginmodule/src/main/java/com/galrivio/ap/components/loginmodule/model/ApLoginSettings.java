/*
 * JPA mapping of one key/value row of ap_login_settings. setting_key is the column that
 * IApLoginSettingsRepository.getSettingByKey matches on.
 */
package com.galrivio.ap.components.loginmodule.model;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A login module setting: a key and its value.
 */
@Entity
@Table(name = "ap_login_settings")
public class ApLoginSettings {

	@Id
	@Column(name = "id")
	private Long id;

	@Column(name = "setting_key")
	private String settingKey;

	@Column(name = "setting_value")
	private String settingValue;

	/**
	 * No-argument constructor JPA needs to build instances from rows.
	 */
	public ApLoginSettings() {
	}

	/**
	 * Leaves id null, since the class declares no generator and no id setter.
	 */
	public ApLoginSettings(String key, String value) {
		this.settingKey = key;
		this.settingValue = value;
	}

	public String getKey() {
		return settingKey;
	}

	public void setKey(String key) {
		this.settingKey = key;
	}

	public String getValue() {
		return settingValue;
	}

	public void setValue(String value) {
		this.settingValue = value;
	}
}
