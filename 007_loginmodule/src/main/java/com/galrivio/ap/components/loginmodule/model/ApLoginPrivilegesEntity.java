/*
 * Read-only JPA mapping of one ap_login_privileges row. It has only getters and no declared
 * constructor, so its fields are filled by JPA from the table.
 */
package com.galrivio.ap.components.loginmodule.model;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A privilege; its name doubles as the granted authority (ACTION_COMPONENT, FULL_ACCESS, ...).
 */
@Entity
@Table(name = "ap_login_privileges")
public class ApLoginPrivilegesEntity {

	/**
	 * No generator is declared, so the id comes from the row itself.
	 */
	@Id
	@Column(name = "id")
	private Long id;

	@Column(name = "name")
	private String name;

	@Column(name = "display_name")
	private String displayName;

	public Long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getDisplayName() {
		return displayName;
	}
}
