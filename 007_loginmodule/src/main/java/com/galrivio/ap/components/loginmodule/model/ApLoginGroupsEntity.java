/*
 * JPA entity for a row of ap_login_groups, linked to its roles through the join table
 * ap_login_groups_roles. It offers getters only, and its equality and hash code rest solely on the
 * id.
 */
package com.galrivio.ap.components.loginmodule.model;

import java.util.HashSet;
import java.util.Objects;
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
 * A user group: users get the privileges of the roles of their groups.
 */
@Entity
@Table(name = "ap_login_groups")
public class ApLoginGroupsEntity {

	@Id
	@Column(name = "id")
	private Long id;

	@Column(name = "name")
	private String name;

	@Column(name = "display_name")
	private String displayName;

	/**
	 * Roles load eagerly with the group, so getRoles works after the session has closed; the set
	 * starts empty rather than null.
	 */
	@ManyToMany(fetch = FetchType.EAGER)
	@JoinTable(name = "ap_login_groups_roles", joinColumns = @JoinColumn(name = "group_id"),
			inverseJoinColumns = @JoinColumn(name = "role_id"))
	private Set<ApLoginRoleEntity> roles = new HashSet<>();

	public Long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getDisplayName() {
		return displayName;
	}

	public Set<ApLoginRoleEntity> getRoles() {
		return roles;
	}

	@Override
	public boolean equals(Object o) {
		// Groups are equal when their ids match; two groups whose ids are both null also compare
		// equal through Objects.equals.
		return o instanceof ApLoginGroupsEntity && Objects.equals(id, ((ApLoginGroupsEntity) o).id);
	}

	@Override
	public int hashCode() {
		// Matches equals by hashing only the id, giving 0 when it is null.
		return Objects.hashCode(id);
	}
}
