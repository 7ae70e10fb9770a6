/*
 * Read-only JPA mapping of a role row. Its privileges are joined through
 * ap_login_roles_privileges, from role_id to privilege_id.
 */
package com.galrivio.ap.components.loginmodule.model;

import java.util.HashSet;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.Table;

/**
 * A role: a named set of privileges.
 */
@Entity
@Table(name = "ap_login_role")
public class ApLoginRoleEntity {

	@Id
	@Column(name = "id")
	private Long id;

	@Column(name = "name")
	private String name;

	/**
	 * Loaded eagerly with the role, so the privileges can be read after the persistence session
	 * has ended without a further query.
	 */
	@ManyToMany(fetch = FetchType.EAGER)
	@JoinTable(name = "ap_login_roles_privileges", joinColumns = @JoinColumn(name = "role_id"),
			inverseJoinColumns = @JoinColumn(name = "privilege_id"))
	private Set<ApLoginPrivilegesEntity> privileges = new HashSet<>();

	public Long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	/**
	 * Returns the live set, not a copy, so changes to it act on the managed entity.
	 */
	public Set<ApLoginPrivilegesEntity> getPrivileges() {
		return privileges;
	}
}
